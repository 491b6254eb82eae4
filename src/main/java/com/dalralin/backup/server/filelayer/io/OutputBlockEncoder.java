/*
 * Encodes blocks for storage. writeBlock checksums each block, then, depending on the compression
 * and cipher flags, deflates it, encrypts it or does both, before handing the transformed
 * descriptor to the superclass writer.
 */
package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.DataBlock;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoKey;

public class OutputBlockEncoder extends BlockCodec implements BlockBuffer2 {
	public OutputBlockEncoder(int blockSize, int blockCount, int compressionMode, int compressionLevel, int mode,
			CryptoKey cryptoKey) throws ServerException, InvalidArgumentException {
		super(blockSize, blockCount, compressionMode, compressionLevel, mode, cryptoKey, false);
	}

	@Override
	public int writeBlock(DataBlock block) throws FileLayerException, BufferFullException,
			BlockFailedChecksumException {
		// The checksum is taken before any transform, over the original bytes.
		computeChecksum(block);

		// Deflating runs before encryption, because ciphertext would not compress; the decoder
		// undoes the steps in the reverse order.
		if ((this.mode2 == 1) && (this.mode == 1)) {
			return deflateEncrypt(block);
		}
		if (this.mode2 == 1) {
			return deflateOnly(block);
		}
		if (this.mode == 1) {
			return encryptOnly(block);
		}
		return super.writeBlock(block);
	}

	private int deflateEncrypt(DataBlock block) throws FileLayerException, BufferFullException {
		deflateBlock(block, this.primaryBlock);

		encryptBlock(this.primaryBlock, this.tempBlock);

		// The caller's descriptor is overwritten with the last stage's fields, so super.writeBlock
		// stores the encoded bytes and the caller's block ends up describing them.
		this.tempBlock.copyFrom(block);

		return super.writeBlock(block);
	}

	private int deflateOnly(DataBlock block) throws FileLayerException, BufferFullException {
		deflateBlock(block, this.primaryBlock);

		this.primaryBlock.copyFrom(block);

		return super.writeBlock(block);
	}

	private int encryptOnly(DataBlock block) throws FileLayerException, BufferFullException {
		encryptBlock(block, this.tempBlock);

		this.tempBlock.copyFrom(block);

		return super.writeBlock(block);
	}
}
