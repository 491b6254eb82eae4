package com.dalralin.backup.server.task.test;

import com.dalralin.util.ChecksumDigest;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoKey;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.log4j.Logger;

/*
 * Takes the checksum of each block of a file. When the hash file does not
 * exist yet the sums are written to it; when it does, the file's sums are
 * checked against it. With a key that has a MAC key, each sum is keyed with it.
 */
public class HashTest extends TestTask {
	private static Logger log = Logger.getLogger(HashTest.class.getName());

	private int blockSize;
	private File hashFile;
	private File file;
	private CryptoKey key;

	public HashTest(int blockSize, File hashFile, File directory, String name, CryptoKey key) {
		this.blockSize = blockSize;
		this.hashFile = hashFile;
		this.file = new File(directory, name);
		this.key = key;
	}

	@Override
	public void execute() throws ServerException {
		boolean verify = hashFile.exists();
		InputStream in = null;
		DataInputStream sumsIn = null;
		DataOutputStream sumsOut = null;
		try {
			in = new FileInputStream(file);
			if (verify) {
				sumsIn = new DataInputStream(new FileInputStream(hashFile));
			} else {
				sumsOut = new DataOutputStream(new FileOutputStream(hashFile));
			}
			ChecksumDigest digest = new ChecksumDigest();
			byte[] block = new byte[blockSize];
			long blocks = 0;
			int n;
			while ((n = readBlock(in, block)) > 0) {
				digest.reset();
				if (key != null && key.getMacKey() != null) {
					digest.update(key.getMacKey());
				}
				digest.update(block, 0, n);
				byte[] sum = digest.digest();
				if (verify) {
					byte[] stored = new byte[sum.length];
					try {
						sumsIn.readFully(stored);
					} catch (EOFException e) {
						throw new ServerException(file + " has more blocks than " + hashFile);
					}
					if (!Arrays.equals(sum, stored)) {
						throw new ServerException("Block " + blocks + " of " + file + " does not match " + hashFile);
					}
				} else {
					sumsOut.write(sum);
				}
				blocks++;
			}
			if (verify && sumsIn.read() != -1) {
				throw new ServerException(file + " has fewer blocks than " + hashFile);
			}
			log.info((verify ? "Verified " : "Hashed ") + blocks + " blocks of " + file);
		} catch (IOException e) {
			throw new ServerException(e);
		} finally {
			close(in);
			close(sumsIn);
			close(sumsOut);
		}
	}

	private static int readBlock(InputStream in, byte[] block) throws IOException {
		int total = 0;
		int n;
		while (total < block.length && (n = in.read(block, total, block.length - total)) > 0) {
			total += n;
		}
		return total;
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				log.warn(e.getMessage());
			}
		}
	}
}
