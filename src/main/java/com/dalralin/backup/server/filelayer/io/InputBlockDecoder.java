/*
 * Decodes stored blocks back into plain data. A block is handed in through decode, then attach
 * undoes the encoder's pipeline in reverse order, decrypting before inflating, and leaves the
 * input descriptor pointing at the result. prepare empties the staging arrays; without it, each
 * block's output is appended after the previous one until the space runs out.
 */
package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.BlockNotFoundException;
import com.dalralin.backup.server.filelayer.DataBlock;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoKey;

import org.apache.log4j.Logger;

public class InputBlockDecoder extends BlockCodec implements BlockCursor {
	private static Logger log = Logger.getLogger(InputBlockDecoder.class.getName());
	private static final String debugPrefix;
	static {
		debugPrefix = decode("");
	}

	// The message text is stored XOR-masked with a five character key.
	private static String decode(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 16;
				break;
			case 1:
				key = 40;
				break;
			case 2:
				key = 87;
				break;
			case 3:
				key = 38;
				break;
			default:
				key = 45;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public InputBlockDecoder(int blockSize, int blockCount, int compressionMode, int mode, CryptoKey cryptoKey)
			throws ServerException, InvalidArgumentException {
		// The compression level only matters for deflating, which a decoder does not do outside
		// debug mode. The true argument fixes the decoding direction.
		super(blockSize, blockCount, compressionMode, 0, mode, cryptoKey, true);
	}

	@Override
	public void attach(DataBlock input) throws FileLayerException, BlockNotFoundException, BlockFailedChecksumException {
		boolean debug = DataBlock.debug;

		super.attach(input);

		stages: {
			// The compressed flag is whatever the encoder recorded. A block that did not shrink
			// when deflated is therefore only decrypted.
			if ((input.compressed) && (this.mode == 1)) {
				decryptAndInflate(input);
				if (!debug) {
					break stages;
				}
			}
			if (input.compressed) {
				inflateOnly(input);
				if (!debug) {
					break stages;
				}
			}
			if (this.mode == 1) {
				decryptOnly(input);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug(debugPrefix + input.toString());
		}
	}

	private void decryptOnly(DataBlock input) throws FileLayerException, BlockNotFoundException,
			BlockFailedChecksumException {
		decryptBlock(input, this.tempBlock);
		// Copying tempBlock's fields into input makes the caller's descriptor point at the
		// plaintext in the second buffer.
		this.tempBlock.copyFrom(input);
	}

	private void inflateOnly(DataBlock input) throws FileLayerException, BlockNotFoundException,
			BlockFailedChecksumException {
		inflateBlock(input, this.primaryBlock);
		this.primaryBlock.copyFrom(input);
	}

	private void decryptAndInflate(DataBlock input) throws FileLayerException, BlockNotFoundException,
			BlockFailedChecksumException {
		decryptBlock(input, this.tempBlock);
		// Inflating reads the decrypted bytes from tempBlock, since the encoder deflated before it
		// encrypted. The final result in primaryBlock is then copied back into input.
		inflateBlock(this.tempBlock, this.primaryBlock);

		this.primaryBlock.copyFrom(input);
	}
	/**
	 * @return The array the stored blocks are read into before they are decoded.
	 */
	public byte[] getKeyData() {
		return getBytes();
	}

	/**
	 * Empty the decoder for the next block.
	 */
	public void prepare() {
		// Zeroing both staging positions makes the next block's output start at the beginning of
		// each array.
		reset();
	}

	/**
	 * Take a stored block, to be decoded by attach.
	 */
	public int decode(DataBlock block) throws FileLayerException, BufferFullException {
		return writeBlock(block);
	}
}
