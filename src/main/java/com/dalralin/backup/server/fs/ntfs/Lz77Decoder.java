/*
 * Expands chunked compressed input into the output array until at least length bytes are written;
 * each chunk is either copied raw or decoded as literals and back-references.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.ByteCodec;

public class Lz77Decoder {
	private ByteCodec reader;
	private byte[] input;
	private byte[] output;
	private int inPos;
	private int outPos;

	public Lz77Decoder(ByteCodec codec, byte[] input, byte[] output) {
		this.reader = codec;
		this.input = input;
		this.output = output;
	}

	public void decompress(int length) {
		this.outPos = 0;
		this.inPos = 0;
		while (outPos < length) {
			int chunkLength = reader.readUInt16(input, inPos);
			// The low 12 bits give the chunk's byte count minus one, and bit 15 marks it
			// compressed; header 0xB005 means 6 compressed bytes.
			int size = (chunkLength & 4095);
			int isCompressed = (chunkLength & 32768);
			inPos += 2;
			if (isCompressed != 0) {
				decodeChunk(inPos, (inPos + (size + 1)));
			} else {
				copyRaw((inPos), (inPos + (size + 1)));
			}
			inPos += (size + 1);
		}

	}

	private void decodeChunk(int start, int end) {
		int index = start;
		int i = 0;
		int b = 0;
		int mark_index = outPos;
		while (index < end) {
			// Every eighth token is preceded by a flag byte whose bits, lowest first, select a
			// literal or a two-byte reference.
			if ((i & 7) == 0) {
				b = input[index++];
			}
			if ((b & 1) == 0) {
				output[outPos++] = input[index++];
			} else {
				int val = reader.readUInt16(input, index);
				index += 2;
				copyReference(mark_index, val);
			}
			b = b >> 1;
			i++;
		}
	}

	private void copyRaw(int start, int end) {
		int index = start;
		while (index < end && outPos < output.length) {
			output[outPos++] = input[index];
			index++;
		}
	}

	private void copyReference(int start, int val) {
		int shift = 12;
		// How val splits into offset and length depends on the distance from the chunk start. At
		// 100 bytes, i starts at 99 and halves three times to 12, so offset = val >> 9 and length
		// = (val & 511) + 3.
		int i = (outPos - start - 1);
		int mask = 4095;
		for(;i >= 16;){
			shift--;
			mask = (mask >> 1);
			i = (i >> 1);
		}
		int offset = ((val & 65535) >> shift);
		int length = ((val & mask) + 3);
		for (int q = 0; q < length; q++) {
			output[outPos] = output[(outPos - offset - 1)];
			outPos++;
		}
		
	}
}
