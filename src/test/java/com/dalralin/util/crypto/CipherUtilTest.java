package com.dalralin.util.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;

import javax.crypto.Cipher;

import org.junit.BeforeClass;
import org.junit.Test;

public class CipherUtilTest
{
	private static KeyPair pair;

	@BeforeClass
	public static void makeKeyPair()
		throws CryptoException
	{
		pair = CipherUtil.generateKeyPair(1024);
	}

	@Test
	public void keyPairTextRoundTrip()
		throws CryptoException
	{
		KeyPair decoded = CipherUtil.decodeKeyPair(CipherUtil.encodePrivateKey(pair.getPrivate()));
		assertEquals(pair.getPrivate(), decoded.getPrivate());
		assertEquals(pair.getPublic(), decoded.getPublic());
		assertEquals(pair.getPublic(), CipherUtil.decodePublicKey(CipherUtil.encodePublicKey(pair.getPublic())));
	}

	@Test
	public void passphraseEncryptedPrivateKeyRoundTrip()
		throws CryptoException
	{
		byte[] encrypted = CipherUtil.encryptPrivateKey(pair.getPrivate(), "secret".toCharArray());
		KeyPair decrypted = CipherUtil.decodeKeyPair(encrypted, "secret".toCharArray());
		assertEquals(pair.getPrivate(), decrypted.getPrivate());
		assertEquals(pair.getPublic(), decrypted.getPublic());
		try
		{
			CipherUtil.decodeKeyPair(encrypted, "wrong".toCharArray());
			fail("decrypted with the wrong passphrase");
		}
		catch (CryptoException expected)
		{
		}
	}

	@Test
	public void sessionKeyHandedToPeerAndCipherRoundTrip()
		throws Exception
	{
		CryptoKey key = new CryptoKey(1, 64);
		byte[] sent = key.encryptFor(pair.getPublic());
		byte[] framed = new byte[sent.length + 3];
		System.arraycopy(sent, 0, framed, 3, sent.length);

		CryptoKey received = new CryptoKey(pair.getPrivate(), framed, 3, sent.length);
		assertTrue(key.matches(received));
		assertArrayEquals(key.getMacKey(), received.getMacKey());
		assertEquals(64, received.getKeyLength());

		byte[] plain = "seventeen bytes!!".getBytes(StandardCharsets.US_ASCII);
		Cipher enc = CipherUtil.createCipher(key, true);
		byte[] out = new byte[plain.length + key.getBlockSize()];
		int n = enc.doFinal(plain, 0, plain.length, out, 0);
		assertTrue(n <= plain.length + CipherUtil.getCipherOverhead(1));
		byte[] back = CipherUtil.createCipher(received, false).doFinal(out, 0, n);
		assertArrayEquals(plain, back);

		try
		{
			new CryptoKey(CipherUtil.generateKeyPair(1024).getPrivate(), sent, 0, sent.length);
			fail("read a session key with another private key");
		}
		catch (CryptoException expected)
		{
		}
	}
}
