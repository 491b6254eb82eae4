/*
 * Reads and writes a whole key-pair file kept under fileName in an archive set's storage
 * directory, through a BackingFile that the constructor opens and installs as the layer's
 * backingFile. loadKeyPair opens the file, reads every byte from position 0, passes them with the
 * passphrase to CipherUtil.decodeKeyPair, then closes the file. save and the dirty-field hooks do
 * nothing. The constructor also shares static state with PrivateKeyFile, flipping its countEnabled
 * flag whenever ScreenState.readCount is non-zero.
 */
package com.dalralin.backup.server.filelayer.keyfile;

import com.dalralin.backup.server.filelayer.FileLayer;
import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.cache3.PartitionFileLayer;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.web.screens.resource.ScreenState;
import com.dalralin.util.crypto.CipherUtil;
import com.dalralin.util.crypto.CryptoException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.KeyPair;

public class KeyPairFile extends FileLayer {

	private BackingFile fileLayer = null;
	private File file = null;
	
	public static String fileName;
    private final static String storeName;

	static {
		storeName = decode(toChars(""));
		fileName = decode(toChars(""));
	}

	public KeyPairFile(Set archiveSet) throws FileLayerException{
		// Captured before the file is opened, so the flip below inverts the flag value seen on
		// entry.
		boolean counting = PrivateKeyFile.countEnabled;
		file = new File(PartitionFileLayer.getStorageDirectory(
				archiveSet.getHost(), archiveSet, archiveSet.getStorageDisk(), true), fileName);
		fileLayer = new BackingFile(file, storeName, false);

		backingFile = fileLayer;

		// Toggles the counting flag once reads have been counted
		if (ScreenState.readCount != 0) {
			PrivateKeyFile.countEnabled = !counting;
		}
	}

	@Override
	public void save() throws FileLayerException{
	}

	@Override
	protected int readDirtyField() throws FileLayerException {
		return 0;
	}
	
	@Override
	protected void updateDirtyField() throws FileLayerException {
	}

	public void write(byte[] key) throws IOException {
		
        ByteBuffer b = ByteBuffer.wrap(key);
        writeBuffer(b, 0);
	}
	public byte[] readBytes() throws IOException{
		// The whole file is read into one array whose length is the file size cast to int.
		int len = (int)this.backingFile.size();
        byte[] ret = new byte[len];
        ByteBuffer b = ByteBuffer.wrap(ret);
        this.readBuffer(b, 0);
        return ret;
	}
	public void close() {
		if(this.fileLayer != null) this.fileLayer.close();
	}
	
	public static KeyPair loadKeyPair(Set set,char[] passStr) throws FileLayerException, IOException, CryptoException {
		KeyPairFile kf = new KeyPairFile(set);
		byte[] bytes = kf.readBytes();
		KeyPair key = CipherUtil.decodeKeyPair(bytes, passStr);
		kf.close();
		return key;
	}

	// Masks a single-character string before decoding; longer strings pass through
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		int length;
		// The body runs once: a one-char array falls through because its length is not 0, and any
		// other length returns unmasked.
		do {
			length = chars.length;
			if (length != 1) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0x47;
		return chars;
	}

	// Reverses the XOR mask applied to string constants
	private static String decode(char[] chars) {
		int i = 0;
		while (i < chars.length) {
			int key;
			// The key cycles every five chars; index 7, for example, uses 7 % 5 = 2, so key 77.
			switch (i % 5) {
			case 0:
				key = 93;
				break;
			case 1:
				key = 39;
				break;
			case 2:
				key = 77;
				break;
			case 3:
				key = 37;
				break;
			default:
				key = 71;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		return new String(chars).intern();
	}
}
