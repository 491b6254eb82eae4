/*
 * Runs a chunked parallel copy as a test: execute creates the destination empty, starts the
 * workers, joins them all and only then rethrows a failure or logs success. Each worker has its
 * own file handles and cipher and writes ranges no other worker touches. The source is the file
 * tempDirectory, the destination is testName under file.
 */
package com.dalralin.backup.server.task.test;

import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CipherUtil;
import com.dalralin.util.crypto.CryptoKey;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import javax.crypto.Cipher;

import org.apache.log4j.Logger;

/*
 * Copies a file in chunks of id bytes with retries threads, thread i taking
 * chunks i, i + retries, ... With a key each chunk is encrypted on its own,
 * so chunk c lies at c times the encrypted size of a full chunk.
 */
public class EncryptedFileTest extends TestTask {

	private static Logger log = Logger.getLogger(EncryptedFileTest.class.getName());

	private int id;
	private int testInLevelID;
	private File tempDirectory;
	private File file;
	private String testName;
	private int buffer;
	private int retries;
	private int timeout;
	private CryptoKey key;

	
	public EncryptedFileTest(int id, int testInLevelID, File tempDirectory, File file, String testName, int buffer, int retries,int timeout, CryptoKey secretKey) {
		this.id = id;
		this.testInLevelID = testInLevelID;
		this.tempDirectory = tempDirectory;
		this.file = file;
		this.testName = testName;
		this.buffer = buffer;
		this.retries = retries;
		this.timeout = timeout;
		this.key = secretKey;
	}

	
	@Override
	public void execute() throws ServerException {
		final File dst = new File(file, testName);
		final int threads = Math.max(1, retries);
		// Each failing worker stores its exception here; if several fail, the one stored last is
		// rethrown.
		final Exception[] failure = new Exception[1];
		Thread[] workers = new Thread[threads];
		try {
			// Starting empty keeps bytes of an earlier, longer copy from staying past the new end,
			// since workers only seek and write.
			new FileOutputStream(dst).close();
			for (int i = 0; i < threads; i++) {
				final int first = i;
				workers[i] = new Thread() {
					public void run() {
						try {
							copyChunks(first, threads, dst);
						} catch (Exception e) {
							failure[0] = e;
						}
					}
				};
				workers[i].start();
			}
			for (int i = 0; i < threads; i++) {
				workers[i].join();
			}
		} catch (Exception e) {
			throw new ServerException(e);
		}
		if (failure[0] != null) {
			throw new ServerException(failure[0]);
		}
		log.info("Copied " + tempDirectory + " to " + dst + (key == null ? "" : " encrypted") + " with " + threads + " threads");
	}

	private void copyChunks(int first, int step, File dst) throws Exception {
		Cipher cipher = (key == null) ? null : CipherUtil.createCipher(key, true);
		// With a key the slot is the cipher's output size for a full chunk: if that is 1008 for id
		// 1000, chunk 3 starts at 3024.
		long outChunk = (cipher == null) ? id : cipher.getOutputSize(id);
		byte[] chunk = new byte[id];
		RandomAccessFile in = new RandomAccessFile(tempDirectory, "r");
		RandomAccessFile out = new RandomAccessFile(dst, "rw");
		try {
			long length = in.length();
			// Length 2500, id 1000, two workers: worker 0 copies chunks 0 and 2, the last only 500
			// bytes, and worker 1 copies chunk 1.
			for (long c = first; c * id < length; c += step) {
				int n = (int) Math.min(id, length - c * id);
				in.seek(c * id);
				in.readFully(chunk, 0, n);
				out.seek(c * outChunk);
				if (cipher == null) {
					out.write(chunk, 0, n);
				} else {
					out.write(cipher.doFinal(chunk, 0, n));
				}
			}
		} finally {
			in.close();
			out.close();
		}
	}

}
