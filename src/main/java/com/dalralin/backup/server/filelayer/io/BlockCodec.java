/*
 * Provides the shared compression and encryption machinery for block encoders and decoders. Each
 * instance works in one direction, fixed at construction, and rejects calls meant for the other
 * direction. Each transform reads a DataBlock descriptor and repoints the output descriptor into a
 * staging array, appending at a running position. Between reset calls, the deflate or inflate
 * stage can therefore hold up to blockCount outputs of blockSize bytes, and the cipher stage as
 * many padded ones. Subclasses chain the transforms through the scratch blocks: deflate then
 * encrypt when writing, and decrypt then inflate when reading.
 */
package com.dalralin.backup.server.filelayer.io;

import com.jcraft.jzlib.ZStream;
import com.dalralin.backup.server.filelayer.DataBlock;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.net.ProtocolConstants;
import com.dalralin.backup.server.web.screens.ScreenSupport;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CipherUtil;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoKey;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.crypto.Cipher;

import org.apache.log4j.Logger;

abstract public class BlockCodec extends BlockBuffer {
	private static Logger log = Logger.getLogger(BlockCodec.class.getName());
	/**
	 * Message texts for the error paths below, indexed by position and filled once by the static
	 * block.
	 */
	private static final String[] strings;
	static {
		String[] tmp = new String[24];
		int i = -1;
		tmp[++i] = decode("");
		tmp[++i] = decode("");
		tmp[++i] = decode("");
		tmp[++i] = decode("");
		tmp[++i] = decode("");
		tmp[++i] = decode("");
		tmp[++i] = decode("");
		tmp[++i] = decode("");
		tmp[++i] = decode("");
		tmp[++i] = decode("");
		tmp[++i] = decode("");
		tmp[++i] = decode("");
		tmp[++i] = decode("");
		tmp[++i] = decode("");
		tmp[++i] = decode("");
		tmp[++i] = decode("");
		tmp[++i] = decode("");
		tmp[++i] = decode("");
		tmp[++i] = decode("");
		tmp[++i] = decode("");
		tmp[++i] = decode("");
		tmp[++i] = decode("");
		tmp[++i] = decode("");
		tmp[++i] = decode("");
		strings = tmp;
	}

	// Message texts are stored XOR-masked with a five character key.
	private static String decode(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 108;
				break;
			case 1:
				key = 33;
				break;
			case 2:
				key = 76;
				break;
			case 3:
				key = 25;
				break;
			default:
				key = 27;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Scratch descriptors are reused for every block instead of being allocated. Interleaving two
	 * blocks on one codec would overwrite the intermediate results held here.
	 */
	protected DataBlock primaryBlock;
	protected DataBlock tempBlock;
	protected DataBlock spareBlock;

	protected Cipher cipher;
	protected ZStream zStream;
	protected Inflater inflater;

	/**
	 * Staging area for deflate and inflate output. bufferPos is the next free byte and only grows
	 * until reset, so earlier outputs stay valid while later blocks are appended.
	 */
	protected byte[] buffer;
	protected ByteBuffer bufferView;
	protected int bufferPos;

	/**
	 * Staging area for cipher output, allocated only when mode is 1. Each slot is cipherBufferSize
	 * bytes, so a block plus its padding fits.
	 */
	protected byte[] secondBuffer;
	protected ByteBuffer secondBufferView;
	protected int secondBufferPos;

	protected int cipherBufferSize;

	/**
	 * Compression flag: the encoder deflates only when it equals 1.
	 */
	protected int mode2;
	protected int compressionLevel;

	protected CryptoKey cipherParams;

	/**
	 * Direction flag: true builds inflate and decrypt state, false builds deflate and encrypt
	 * state.
	 */
	protected boolean decoding;

	public BlockCodec(int blockSize, int blockCount, int compressionMode, int compressionLevel, int mode,
			CryptoKey cryptoKey, boolean decoding) throws ServerException, InvalidArgumentException {
		super(blockSize, blockCount, mode);

		this.decoding = decoding;
		this.mode2 = compressionMode;

		this.compressionLevel = compressionLevel;
		// Both flags are validated before any buffer or cipher is created, so a bad argument fails
		// the constructor without allocating anything.
		ProtocolConstants.checkFlag(this.mode2);

		this.cipherParams = cryptoKey;
		ProtocolConstants.checkFlagMatches(this.mode, this.cipherParams);

		// Cipher output can exceed the plain length by padding. For example, a 4096-byte block
		// gets 4096 bytes plus whatever padding CipherUtil reports for one block.
		this.cipherBufferSize = (this.blockSize + CipherUtil.getPaddingSize(1));

		// init runs last because it sizes its arrays from blockSize and blockCount, which the
		// superclass sets, and it reads the direction and mode fields set above.
		init();
	}

	private void init() throws ServerException {
		this.zStream = new ZStream();

		if (this.decoding) {
			// The stream is reinitialized after every block, so this call only prepares it for the
			// first block.
			checkZStatus(this.zStream.inflateInit());

			if (DataBlock.debug) {
				checkZStatus(this.zStream.deflateInit(this.compressionLevel));
			}
		} else {
			checkZStatus(this.zStream.deflateInit(this.compressionLevel));
		}

		// The JDK Inflater serves the decode path; it is reset for each block rather than
		// recreated.
		this.inflater = new Inflater();

		// Example: blockSize 4096 and blockCount 8 give a 32768-byte staging array, enough for
		// eight full-size outputs before a reset.
		this.buffer = new byte[this.blockSize * this.blockCount];
		this.bufferView = ByteBuffer.wrap(this.buffer);
		this.bufferPos = 0;

		if (this.mode == 1) {
			this.secondBuffer = new byte[this.cipherBufferSize * this.blockCount];
			this.secondBufferView = ByteBuffer.wrap(this.secondBuffer);
			this.secondBufferPos = 0;
			try {
				// The second argument selects encryption for encoders and decryption for decoders.
				// The checked CryptoException is wrapped, so callers see only ServerException.
				this.cipher = CipherUtil.createCipher(this.cipherParams, !this.decoding);
			} catch (CryptoException e) {
				throw new ServerException(e);
			}
		}

		this.primaryBlock = new DataBlock();
		this.tempBlock = new DataBlock();
		this.spareBlock = new DataBlock();
	}

	/**
	 * Any nonzero jzlib status counts as failure, and the library's own message is included when
	 * it set one.
	 */
	protected void checkZStatus(int status) throws FileLayerException {
		if (status != 0)
			if (this.zStream.msg != null)
				throw new FileLayerException(strings[16] + this.zStream.msg + strings[5]);
			else
				throw new FileLayerException(strings[17]);
	}

	protected void deflateBlock(DataBlock input, DataBlock output) throws FileLayerException {
		boolean debug = DataBlock.debug;

		if (this.decoding) {
			throw new FileLayerException(strings[6]);
		}

		// Output starts as a copy of input, so when compression does not pay off it still
		// describes the original uncompressed bytes.
		input.copyFrom(output);

		// Output is limited to the unused tail of the staging array, so compressing cannot
		// overwrite earlier blocks' results.
		int available = this.buffer.length - this.bufferPos;

		this.zStream.next_in = input.bytes;
		this.zStream.next_in_index = input.offset;
		this.zStream.avail_in = input.length;

		this.zStream.next_out = this.buffer;
		this.zStream.next_out_index = this.bufferPos;
		this.zStream.avail_out = available;

		// flush mode 4 finishes the stream; status 1 means the stream ended cleanly
		int status = this.zStream.deflate(4);

		int produced = available - this.zStream.avail_out;
		// Any status other than stream end, including running out of output space, is logged and
		// thrown. The message collects the status-specific texts and zlib's own message.
		if (status != 1) {
			StringBuffer message = new StringBuffer();
			describe: {
				if (status == -2) {
					message.append(strings[1]);
					if (!debug) {
						break describe;
					}
					ScreenSupport.Stats.counter++;
				}
				if (status == -5) {
					message.append(strings[0]);
					if (debug)
						message.append(strings[3]).append("");
				} else {
					message.append(strings[3]).append("");
				}
			}
			if (this.zStream.msg != null) {
				message.append(strings[2]).append(this.zStream.msg).append(strings[5]);
				if (debug)
					message.append("");
			} else {
				message.append("");
			}

			log.error(strings[4] + message.toString());
			throw new FileLayerException(message.toString());
		}

		// keep the uncompressed data unless deflating actually made it smaller
		if (produced < input.length) {
			// Example: a 4096-byte input that deflates to 1200 bytes marks output compressed,
			// points it at buffer from bufferPos for 1200 bytes, and advances bufferPos by 1200. A
			// result of 4096 bytes or more uses no buffer space, and the raw data is stored
			// instead.
			output.compressed = true;
			output.bytes = this.buffer;
			output.byteBuffer = this.bufferView;
			output.offset = this.bufferPos;
			output.length = produced;

			this.bufferPos += output.length;
		}
		// Reinitializing makes each block a self-contained zlib stream. This lets the decoder
		// inflate any single block with a freshly reset Inflater.
		checkZStatus(this.zStream.deflateInit(this.compressionLevel));
	}

	protected void inflateBlock(DataBlock input, DataBlock output) throws FileLayerException {
		if (!this.decoding) {
			throw new FileLayerException(strings[19]);
		}

		inflateWithJdk(input, output);
	}

	private void inflateWithJdk(DataBlock input, DataBlock output) throws FileLayerException {
		input.copyFrom(output);

		int available = this.buffer.length - this.bufferPos;

		// Resetting discards the previous block's stream state, matching the per-block streams the
		// encoder produces.
		this.inflater.reset();
		this.inflater.setInput(input.bytes, input.offset, input.length);
		try {
			// Inflating writes into the unused tail of the staging array, and the returned byte
			// count becomes the output length.
			int decompressedSize = this.inflater.inflate(this.buffer, this.bufferPos, available);

			// The output is marked uncompressed so later stages treat it as final data.
			output.compressed = false;
			output.bytes = this.buffer;
			output.byteBuffer = this.bufferView;
			output.offset = this.bufferPos;
			output.length = decompressedSize;

			this.bufferPos += output.length;
		} catch (DataFormatException e) {
			// Malformed compressed input surfaces as FileLayerException with the cause attached.
			throw new FileLayerException(strings[18], e);
		}
	}

	private void inflateWithZlib(DataBlock input, DataBlock output) throws FileLayerException {
		boolean debug = DataBlock.debug;

		input.copyFrom(output);

		int available = this.buffer.length - this.bufferPos;

		this.zStream.next_in = input.bytes;
		this.zStream.next_in_index = input.offset;
		this.zStream.avail_in = input.length;

		this.zStream.next_out = this.buffer;
		this.zStream.next_out_index = this.bufferPos;
		this.zStream.avail_out = available;

		int status = this.zStream.inflate(4);

		int produced = available - this.zStream.avail_out;
		if (status != 1) {
			StringBuffer message = new StringBuffer();
			describe: {
				if (status == -2) {
					message.append(strings[9]).append("");
					if (!debug) {
						break describe;
					}
				}
				if (status == -3) {
					message.append(strings[7]).append("");
					if (!debug) {
						break describe;
					}
				}
				if (status == -4) {
					message.append("").append(strings[12]);
					if (!debug) {
						break describe;
					}
				}
				if (status == -5) {
					message.append(strings[15] + this.buffer.length + strings[11] + this.bufferPos + strings[13]
							+ available + strings[10] + produced + "");
					if (debug) {
						message.append(strings[14]);
					}
				} else {
					message.append(strings[14]).append("");
				}
			}
			if (this.zStream.msg != null) {
				message.append(strings[2]).append(this.zStream.msg).append(strings[5]);
				if (debug)
					message.append("");
			} else {
				message.append("");
			}

			log.error(strings[8] + message.toString());
			throw new FileLayerException(message.toString());
		}

		output.compressed = false;
		output.bytes = this.buffer;
		output.byteBuffer = this.bufferView;
		output.offset = this.bufferPos;
		output.length = produced;

		this.bufferPos += output.length;

		checkZStatus(this.zStream.inflateInit());
	}

	protected void encryptBlock(DataBlock input, DataBlock output) throws FileLayerException {
		if (this.decoding) {
			throw new FileLayerException(strings[22]);
		}

		input.copyFrom(output);

		try {
			// doFinal processes the whole block at once and leaves the cipher ready for the next
			// call, so each block is encrypted independently. Output goes to the next free
			// position of the second buffer.
			int written = this.cipher.doFinal(input.bytes, input.offset, input.length, this.secondBuffer,
					this.secondBufferPos);

			output.bytes = this.secondBuffer;
			output.offset = this.secondBufferPos;
			output.byteBuffer = this.secondBufferView;
			output.length = written;
			// The compressed flag passes through encryption, so the decoder still knows to inflate
			// after decrypting.
			output.compressed = input.compressed;
			this.secondBufferPos += output.length;
		} catch (GeneralSecurityException e) {
			log.error(strings[23], e);
			throw new FileLayerException(strings[23], e);
		}
	}

	protected void decryptBlock(DataBlock input, DataBlock output) throws FileLayerException {
		if (!this.decoding) {
			throw new FileLayerException(strings[21]);
		}

		input.copyFrom(output);
		try {
			// The output length comes from doFinal rather than from the input length, because
			// decryption can remove padding.
			int written = this.cipher.doFinal(input.bytes, input.offset, input.length, this.secondBuffer,
					this.secondBufferPos);

			output.bytes = this.secondBuffer;
			output.offset = this.secondBufferPos;
			output.byteBuffer = this.secondBufferView;
			output.length = written;
			output.compressed = input.compressed;
			this.secondBufferPos += output.length;
		} catch (GeneralSecurityException e) {
			log.error(strings[20], e);
			throw new FileLayerException(strings[20], e);
		}
	}

	@Override
	public void reset2() {
		// Unlike reset, this rewinds the views to their start without zeroing bufferPos or
		// secondBufferPos. The second view exists only in cipher mode, hence the null check.
		super.reset2();

		if (this.secondBufferView != null)
			this.secondBufferView.rewind();
		this.bufferView.rewind();
	}

	@Override
	public void reset() {
		super.reset();

		if (this.secondBufferView != null) {
			this.secondBufferPos = 0;
			this.secondBufferView.clear();
		}
		// Zeroing the positions makes new outputs overwrite the staging arrays from the start, so
		// descriptors handed out before the reset no longer describe their data.
		this.bufferPos = 0;
		this.bufferView.clear();
	}

	@Override
	public void release() {
		super.release();

		if (this.zStream != null) {
			// free releases the jzlib stream state, and every buffer reference is then dropped.
			// Because init is not rerun, the codec cannot be used after release.
			this.zStream.free();
			this.zStream = null;
		}
		if (this.cipher != null) {
			this.cipher = null;
		}
		if (this.buffer != null) {
			this.buffer = null;
		}
		if (this.bufferView != null) {
			this.bufferView = null;
		}
		if (this.secondBuffer != null) {
			this.secondBuffer = null;
		}
		if (this.secondBufferView != null)
			this.secondBufferView = null;
	}
}
