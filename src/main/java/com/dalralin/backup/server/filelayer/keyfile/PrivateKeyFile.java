/*
 * Reads a private-key record from a file under fileName in an archive set's storage directory: a
 * magic value at byte 0, a header read at byte 4 that supplies an unsigned 16-bit data length, and
 * the key data from byte 6. readKey checks the magic against the static magic, then reads exactly
 * that many data bytes. loadPrivateKey pairs those bytes with the private key that KeyPairFile
 * decodes using the passphrase, and wraps both in a CryptoKey. A successful read adds one to
 * ScreenState.readCount when countEnabled is set, and KeyPairFile's constructor flips that flag.
 */
package com.dalralin.backup.server.filelayer.keyfile;

import com.dalralin.backup.server.filelayer.FileLayer;
import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.cache3.PartitionFileLayer;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.web.screens.resource.ScreenState;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.UtilException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoKey;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.KeyPair;

import org.apache.log4j.Logger;

public class PrivateKeyFile extends FileLayer {
	private static Logger logger;
	public static long magic;
	protected static final long offsetMagic = 0L;
	protected static final long offsetLength = 4L;
	protected static final long offsetData = 6L;
	private BackingFile fileLayer = null;
	private File file = null;

	public static String fileName;
	/**
	 * Read once at the start of readKey, so a flip made during a read affects only later reads.
	 */
	public static boolean countEnabled = false;
	private static final String[] decoded;

	/**
	 * Uses a caller-supplied layer and leaves fileLayer null, so close on such an instance does
	 * nothing.
	 */
	public PrivateKeyFile(BackingFile fileLayer) throws FileLayerException {
		super(fileLayer);
	}

	public PrivateKeyFile(Set archiveSet) throws FileLayerException {
		file = new File(PartitionFileLayer.getStorageDirectory(
				archiveSet.getHost(), archiveSet, archiveSet.getStorageDisk(),
				true), fileName);
		fileLayer = new BackingFile(file, decoded[0], false);
		backingFile = fileLayer;
	}

	public void write(byte[] key) throws IOException {

		ByteBuffer b = ByteBuffer.wrap(key);
		writeBuffer(b, 0);
	}

	public byte[] readBytes() throws IOException {
		int len = (int) this.backingFile.size();
		byte[] ret = new byte[len];
		ByteBuffer b = ByteBuffer.wrap(ret);
		readBuffer(b, 0);
		return ret;
	}

	public byte[] readKey() throws FileLayerException {
		boolean doCount = countEnabled;
		byte[] result;
		try {
			long reportedMagic = readLongAt(offsetMagic);
			checkMagic(magic, reportedMagic);

			readBuffer(header, offsetLength);
			// The length is an unsigned short, so the key data is 0 to 65535 bytes; a length of 32
			// reads bytes 6 to 37.
			int dataSize = ByteUtil.readUnsignedShort(lengthBytes, 0);

			result = new byte[dataSize];
			ByteBuffer buf = ByteBuffer.wrap(result);
			readBuffer(buf, offsetData);
		} catch (IOException e) {
			throw new FileLayerException(decoded[2] + e.getMessage());
		} catch (UtilException e) {
			throw new FileLayerException(decoded[1] + e.getMessage());
		}
		// Reached only after every read has succeeded; any failure has already thrown, so it is
		// not counted.
		if (doCount) {
			ScreenState.readCount += 1;
		}
		return result;
	}

	public void close() {
		if (fileLayer != null) fileLayer.close();
	}

	@Override
	protected int readDirtyField() throws FileLayerException {
		return 0;
	}

	@Override
	protected void updateDirtyField() throws FileLayerException {
	}

	@Override
	public void save() throws FileLayerException {
	}

	public static CryptoKey loadPrivateKey(Set set, char[] passStr)
			throws IOException, FileLayerException, CryptoException {
		// Order matters: readKey runs before KeyPairFile's constructor can flip countEnabled, so a
		// flip affects the next call, not this one.
		PrivateKeyFile kf = new PrivateKeyFile(set);
		byte[] keyBytes = kf.readKey();
		kf.close();
		KeyPair kp = KeyPairFile.loadKeyPair(set, passStr);
		// Wraps the full keyBytes array, from offset 0 through its length, together with the
		// decoded private key.
		return new CryptoKey(kp.getPrivate(), keyBytes, 0, keyBytes.length);
	}

	// Masks a single-character string before decoding; longer strings pass through
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length != 1) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0x63;
		return chars;
	}

	// Reverses the XOR mask applied to string constants
	private static String decode(char[] chars) {
		int i = 0;
		while (i < chars.length) {
			int key;
			switch (i % 5) {
			case 0:
				key = 65;
				break;
			case 1:
				key = 89;
				break;
			case 2:
				key = 41;
				break;
			case 3:
				key = 78;
				break;
			default:
				key = 99;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		return new String(chars).intern();
	}

	static {
		String[] strings = new String[3];
		for (int index = 0; index < strings.length; index++) {
			strings[index] = decode(toChars(""));
		}
		decoded = strings;
		logger = Logger.getLogger(PrivateKeyFile.class.getName());
		magic = 3857638374L;
		fileName = decode(toChars(""));
	}
}
