package com.dalralin.backup.server.filelayer.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.filelayer.DataBlock;
import com.dalralin.util.crypto.CryptoKey;

import java.util.Arrays;

import org.junit.Test;

/**
 * A block written through the encoder (checksum, deflate, encrypt) and read
 * back through the decoder.
 */
public class BlockCodecTest
{
	private static final int BLOCK_SIZE = 4096;

	private static byte[] sample()
	{
		byte[] plain = new byte[BLOCK_SIZE];
		for (int i = 0; i < plain.length; i++)
			plain[i] = (byte) ("disk safe block ".charAt(i % 16) + i / 512);
		return plain;
	}

	private static DataBlock encode(OutputBlockEncoder encoder, byte[] plain)
		throws Exception
	{
		DataBlock in = new DataBlock();
		in.setData(plain);
		in.length = plain.length;
		in.number = 42;
		encoder.writeBlock(in);
		DataBlock stored = new DataBlock();
		encoder.attach(stored);
		return stored;
	}

	private static DataBlock decode(InputBlockDecoder decoder, DataBlock stored)
		throws Exception
	{
		decoder.writeBlock(stored);
		DataBlock out = new DataBlock();
		decoder.attach(out);
		return out;
	}

	@Test
	public void compressedEncryptedBlockReadsBack()
		throws Exception
	{
		CryptoKey key = new CryptoKey(CryptoKey.TYPE_AES, 0);
		byte[] plain = sample();
		OutputBlockEncoder encoder = new OutputBlockEncoder(BLOCK_SIZE, 2, 1, 6, 1, key);
		DataBlock stored = encode(encoder, plain);

		assertTrue(stored.compressed);
		assertTrue(stored.length < plain.length);
		byte[] storedBytes = Arrays.copyOfRange(stored.bytes, stored.offset, stored.offset + stored.length);
		assertTrue(storedBytes.length % 16 == 0);

		InputBlockDecoder decoder = new InputBlockDecoder(BLOCK_SIZE, 2, 1, 1, key);
		DataBlock out = decode(decoder, stored);
		assertEquals(42, out.number);
		assertArrayEquals(plain, Arrays.copyOfRange(out.bytes, out.offset, out.offset + out.length));
		decoder.verifyChecksum(out);
	}

	@Test
	public void plainBlockKeepsItsBytesAndChecksumCatchesChange()
		throws Exception
	{
		byte[] plain = sample();
		OutputBlockEncoder encoder = new OutputBlockEncoder(BLOCK_SIZE, 1, 0, 6, 0, null);
		DataBlock stored = encode(encoder, plain);
		assertEquals(false, stored.compressed);

		InputBlockDecoder decoder = new InputBlockDecoder(BLOCK_SIZE, 1, 0, 0, null);
		DataBlock out = decode(decoder, stored);
		decoder.verifyChecksum(out);

		out.bytes[out.offset + 100] ^= 1;
		try
		{
			decoder.verifyChecksum(out);
			fail("a changed block passed the checksum");
		}
		catch (BlockFailedChecksumException expected)
		{
		}
	}

	@Test
	public void blockEncryptedWithAnotherKeyDoesNotDecode()
		throws Exception
	{
		byte[] plain = sample();
		OutputBlockEncoder encoder = new OutputBlockEncoder(BLOCK_SIZE, 1, 0, 6, 1, new CryptoKey(CryptoKey.TYPE_AES, 0));
		DataBlock stored = encode(encoder, plain);
		InputBlockDecoder decoder = new InputBlockDecoder(BLOCK_SIZE, 1, 0, 1, new CryptoKey(CryptoKey.TYPE_AES, 0));
		try
		{
			DataBlock out = decode(decoder, stored);
			assertTrue(!Arrays.equals(plain, Arrays.copyOfRange(out.bytes, out.offset, out.offset + out.length)));
		}
		catch (com.dalralin.backup.server.filelayer.FileLayerException expected)
		{
		}
	}
}
