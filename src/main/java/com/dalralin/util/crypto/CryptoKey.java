package com.dalralin.util.crypto;

import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Hex;

/** A symmetric session key: the cipher key, its initialisation vector and a
 * MAC key. It is handed to a peer encrypted with the peer's RSA public key
 * (see {@link #encryptFor(PublicKey)}) and read back with the matching private
 * key (see {@link #CryptoKey(PrivateKey, byte[], int, int)}).
 * <p>
 * Encoded form, before RSA encryption: type (1 byte), flags (1 byte), MAC key
 * length (2 bytes, big endian), the session key, the IV, the MAC key. The
 * session key and IV lengths follow from the type.
 */
public class CryptoKey
	implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** No encryption. */
	public static final int TYPE_NONE = 0;

	/** AES with a 256 bit key in CBC mode, PKCS#5 padding. */
	public static final int TYPE_AES = 1;

	/** Flag: the key carries a MAC key. */
	public static final int FLAG_MAC_KEY = 1;

	/** The RSA transformation used to hand the key to a peer. */
	static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	private static final int HEADER_SIZE = 4;

	private static final int MAX_KEY_LENGTH = 0xFFFF;

	private int type;
	private int keyLength;
	private int flags;
	private byte[] sessionKey;
	private byte[] cipherIv;
	private byte[] macKey;

	/** Makes a new random key of the given cipher type with a MAC key of
	 * keyLen bytes.
	 */
	public CryptoKey(int type, int keyLen)
		throws CryptoException
	{
		checkType(type);
		if (keyLen < 0 || keyLen > MAX_KEY_LENGTH)
		{
			throw new CryptoException("Invalid key length: " + keyLen);
		}

		SecureRandom random = new SecureRandom();

		this.type = type;
		this.keyLength = keyLen;
		this.flags = keyLen > 0 ? FLAG_MAC_KEY : 0;
		this.sessionKey = new byte[getSessionKeySize(type)];
		this.cipherIv = new byte[getIvSize(type)];
		this.macKey = new byte[keyLen];
		random.nextBytes(this.sessionKey);
		random.nextBytes(this.cipherIv);
		random.nextBytes(this.macKey);
	}

	/** Reads a key that a peer encrypted with our public key.
	 */
	public CryptoKey(PrivateKey privateKey, byte[] data, int off, int len)
		throws CryptoException
	{
		byte[] plain;
		try
		{
			Cipher rsa = Cipher.getInstance(RSA_TRANSFORMATION);
			rsa.init(Cipher.DECRYPT_MODE, privateKey);
			plain = rsa.doFinal(data, off, len);
		}
		catch (GeneralSecurityException e)
		{
			throw new CryptoException("Unable to decrypt the session key", e);
		}

		decode(plain);
		Arrays.fill(plain, (byte) 0);
	}

	/** Builds a key from its parts (used by {@link CipherUtil}).
	 */
	CryptoKey(int type, byte[] sessionKey, byte[] cipherIv, byte[] macKey)
		throws CryptoException
	{
		checkType(type);
		this.type = type;
		this.keyLength = macKey.length;
		this.flags = macKey.length > 0 ? FLAG_MAC_KEY : 0;
		this.sessionKey = sessionKey;
		this.cipherIv = cipherIv;
		this.macKey = macKey;
	}

	private void decode(byte[] b)
		throws CryptoException
	{
		if (b.length < HEADER_SIZE)
		{
			throw new CryptoException("Session key data is too short");
		}

		this.type = b[0] & 0xFF;
		this.flags = b[1] & 0xFF;
		this.keyLength = ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
		checkType(this.type);

		int keySize = getSessionKeySize(this.type);
		int ivSize = getIvSize(this.type);

		if (b.length != HEADER_SIZE + keySize + ivSize + this.keyLength)
		{
			throw new CryptoException("Session key data has the wrong length");
		}

		int pos = HEADER_SIZE;
		this.sessionKey = Arrays.copyOfRange(b, pos, pos + keySize);
		pos += keySize;
		this.cipherIv = Arrays.copyOfRange(b, pos, pos + ivSize);
		pos += ivSize;
		this.macKey = Arrays.copyOfRange(b, pos, pos + this.keyLength);
	}

	private byte[] encode()
	{
		byte[] b = new byte[HEADER_SIZE + this.sessionKey.length + this.cipherIv.length + this.macKey.length];
		b[0] = (byte) this.type;
		b[1] = (byte) this.flags;
		b[2] = (byte) (this.keyLength >> 8);
		b[3] = (byte) this.keyLength;

		int pos = HEADER_SIZE;
		System.arraycopy(this.sessionKey, 0, b, pos, this.sessionKey.length);
		pos += this.sessionKey.length;
		System.arraycopy(this.cipherIv, 0, b, pos, this.cipherIv.length);
		pos += this.cipherIv.length;
		System.arraycopy(this.macKey, 0, b, pos, this.macKey.length);
		return b;
	}

	/** Encrypts this key with a peer's public key so that only the peer can
	 * read it.
	 */
	public byte[] encryptFor(PublicKey publicKey)
		throws CryptoException
	{
		byte[] plain = encode();
		try
		{
			Cipher rsa = Cipher.getInstance(RSA_TRANSFORMATION);
			rsa.init(Cipher.ENCRYPT_MODE, publicKey);
			return rsa.doFinal(plain);
		}
		catch (GeneralSecurityException e)
		{
			throw new CryptoException("Unable to encrypt the session key", e);
		}
		finally
		{
			Arrays.fill(plain, (byte) 0);
		}
	}

	/** Same as {@link #encryptFor(PublicKey)}. */
	public byte[] encodeKey(PublicKey publicKey)
		throws CryptoException
	{
		return encryptFor(publicKey);
	}

	/** True if the other key holds the same type, flags and key material. */
	public boolean matches(CryptoKey other)
	{
		return other != null
			&& this.type == other.type
			&& this.keyLength == other.keyLength
			&& this.flags == other.flags
			&& Arrays.equals(this.sessionKey, other.sessionKey)
			&& Arrays.equals(this.cipherIv, other.cipherIv)
			&& Arrays.equals(this.macKey, other.macKey);
	}

	/** The cipher block size in bytes. */
	public int getBlockSize()
	{
		return CipherUtil.getCipherOverhead(this.type);
	}

	public int getType()
	{
		return this.type;
	}

	public byte[] getSessionKey()
	{
		return this.sessionKey;
	}

	public byte[] getCipherIv()
	{
		return this.cipherIv;
	}

	public byte[] getMacKey()
	{
		return this.macKey;
	}

	/** The MAC key length in bytes. */
	public int getKeyLength()
	{
		return this.keyLength;
	}

	public int getFlags()
	{
		return this.flags;
	}

	/** The type, flags and key length, and a SHA-256 fingerprint of the key
	 * material (not the material itself).
	 */
	@Override
	public String toString()
	{
		String fingerprint;
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(this.sessionKey);
			md.update(this.cipherIv);
			md.update(this.macKey);
			fingerprint = Hex.encodeHexString(md.digest());
		}
		catch (GeneralSecurityException e)
		{
			fingerprint = e.toString();
		}
		return "type: " + this.type
			+ ", flags: " + this.flags
			+ ", key length: " + this.keyLength
			+ ", fingerprint: " + fingerprint;
	}

	static void checkType(int type)
		throws CryptoException
	{
		if (type != TYPE_AES)
		{
			throw new CryptoException("Unknown cipher type: " + type);
		}
	}

	/** The cipher key size in bytes of a cipher type. */
	static int getSessionKeySize(int type)
	{
		return type == TYPE_AES ? 32 : 0;
	}

	/** The IV size in bytes of a cipher type. */
	static int getIvSize(int type)
	{
		return type == TYPE_AES ? 16 : 0;
	}
}
