package com.dalralin.util.crypto;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;

/** RSA key pairs and the symmetric ciphers of {@link CryptoKey}.
 * <p>
 * Public keys are written as PEM "PUBLIC KEY" (X.509), private keys as PEM
 * "PRIVATE KEY" (PKCS#8); a private key encrypted with a passphrase is a DER
 * PKCS#8 EncryptedPrivateKeyInfo (PBES2, PBKDF2 with HMAC-SHA256, AES-256).
 */
public final class CipherUtil
{
	/** The system property naming the file that {@link #loadKeyPair()} reads:
	 * the one FLDriver sets, whose name is a blanked string there (strings[12]),
	 * so it is blank here too.
	 */
	public static final String KEY_FILE_PROPERTY = "";

	/** The RSA key size of {@link #generateDefaultKeyPair()}. */
	public static final int DEFAULT_KEY_SIZE = 2048;

	/** The MAC key length of a key made by {@link #createCryptoKey(KeyPair, String)}. */
	public static final int DEFAULT_MAC_KEY_LENGTH = 64;

	private static final String PUBLIC_KEY_PEM = "PUBLIC KEY";
	private static final String PRIVATE_KEY_PEM = "PRIVATE KEY";
	private static final String PBE_ALGORITHM = "PBEWithHmacSHA256AndAES_256";
	private static final String KDF_ALGORITHM = "PBKDF2WithHmacSHA256";
	private static final int PBE_ITERATIONS = 10000;
	private static final int SALT_SIZE = 16;

	private CipherUtil()
	{
	}

	/** Makes a cipher for the key's type, initialised for encryption or
	 * decryption with its session key and IV.
	 */
	public static Cipher createCipher(CryptoKey key, boolean encrypt)
		throws CryptoException
	{
		CryptoKey.checkType(key.getType());
		try
		{
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
				new SecretKeySpec(key.getSessionKey(), "AES"),
				new IvParameterSpec(key.getCipherIv()));
			return cipher;
		}
		catch (GeneralSecurityException e)
		{
			throw new CryptoException("Unable to create the cipher", e);
		}
	}

	/** Derives a key from a passphrase, salted with the key pair's public
	 * key: the same key pair and passphrase always give the same key.
	 */
	public static CryptoKey createCryptoKey(KeyPair keyPair, String passphrase)
		throws CryptoException
	{
		int keySize = CryptoKey.getSessionKeySize(CryptoKey.TYPE_AES);
		int ivSize = CryptoKey.getIvSize(CryptoKey.TYPE_AES);
		byte[] material;
		try
		{
			byte[] salt = MessageDigest.getInstance("SHA-256").digest(keyPair.getPublic().getEncoded());
			PBEKeySpec spec = new PBEKeySpec(passphrase.toCharArray(), salt, PBE_ITERATIONS,
				(keySize + ivSize + DEFAULT_MAC_KEY_LENGTH) * 8);
			material = SecretKeyFactory.getInstance(KDF_ALGORITHM).generateSecret(spec).getEncoded();
			spec.clearPassword();
		}
		catch (GeneralSecurityException e)
		{
			throw new CryptoException("Unable to derive the key", e);
		}

		return new CryptoKey(CryptoKey.TYPE_AES,
			Arrays.copyOfRange(material, 0, keySize),
			Arrays.copyOfRange(material, keySize, keySize + ivSize),
			Arrays.copyOfRange(material, keySize + ivSize, material.length));
	}

	public static PublicKey createPublicKey(BigInteger modulus, long publicExponent)
		throws CryptoException
	{
		try
		{
			return KeyFactory.getInstance("RSA").generatePublic(
				new RSAPublicKeySpec(modulus, BigInteger.valueOf(publicExponent)));
		}
		catch (GeneralSecurityException e)
		{
			throw new CryptoException("Invalid public key", e);
		}
	}

	public static RSAPublicKeySpec getPublicKeySpec(PublicKey publicKey)
		throws CryptoException
	{
		try
		{
			return KeyFactory.getInstance("RSA").getKeySpec(publicKey, RSAPublicKeySpec.class);
		}
		catch (GeneralSecurityException e)
		{
			throw new CryptoException("Not an RSA public key", e);
		}
	}

	/** Same as {@link #getPublicKeySpec(PublicKey)}. */
	public static RSAPublicKeySpec toRSAPublicKeySpec(PublicKey publicKey)
		throws CryptoException
	{
		return getPublicKeySpec(publicKey);
	}

	public static String encodePublicKey(PublicKey publicKey)
		throws CryptoException
	{
		return toPem(PUBLIC_KEY_PEM, publicKey.getEncoded());
	}

	public static PublicKey decodePublicKey(String text)
		throws CryptoException
	{
		try
		{
			return KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(fromPem(PUBLIC_KEY_PEM, text)));
		}
		catch (GeneralSecurityException e)
		{
			throw new CryptoException("Invalid public key", e);
		}
	}

	public static String encodePrivateKey(PrivateKey privateKey)
		throws CryptoException
	{
		return toPem(PRIVATE_KEY_PEM, privateKey.getEncoded());
	}

	/** Reads a private key written by {@link #encodePrivateKey(PrivateKey)}
	 * and returns it with its public key.
	 */
	public static KeyPair decodeKeyPair(String text)
		throws CryptoException
	{
		return toKeyPair(fromPem(PRIVATE_KEY_PEM, text));
	}

	/** Same as {@link #decodeKeyPair(String)}. */
	public static KeyPair parseKeyPair(String text)
		throws CryptoException
	{
		return decodeKeyPair(text);
	}

	/** Reads a private key written by {@link #encryptPrivateKey(PrivateKey, char[])}
	 * and returns it with its public key.
	 */
	public static KeyPair decodeKeyPair(byte[] data, char[] passphrase)
		throws CryptoException
	{
		PBEKeySpec spec = new PBEKeySpec(passphrase);
		try
		{
			EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(data);
			AlgorithmParameters params = info.getAlgParameters();
			String algorithm = params.toString();
			SecretKey secret = SecretKeyFactory.getInstance(algorithm).generateSecret(spec);
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.DECRYPT_MODE, secret, params);
			return toKeyPair(info.getKeySpec(cipher).getEncoded());
		}
		catch (IOException e)
		{
			throw new CryptoException("Invalid encrypted private key", e);
		}
		catch (GeneralSecurityException e)
		{
			throw new CryptoException("Unable to decrypt the private key", e);
		}
		finally
		{
			spec.clearPassword();
		}
	}

	/** Same as {@link #decodeKeyPair(byte[], char[])}. */
	public static KeyPair decryptKeyPair(byte[] data, char[] passphrase)
		throws CryptoException
	{
		return decodeKeyPair(data, passphrase);
	}

	/** Same as {@link #decodeKeyPair(byte[], char[])}. */
	public static KeyPair decryptKey(byte[] data, char[] passphrase)
		throws CryptoException
	{
		return decodeKeyPair(data, passphrase);
	}

	/** Encrypts a private key with a passphrase. */
	public static byte[] encryptPrivateKey(PrivateKey privateKey, char[] passphrase)
		throws CryptoException
	{
		PBEKeySpec spec = new PBEKeySpec(passphrase);
		try
		{
			SecureRandom random = new SecureRandom();
			byte[] salt = new byte[SALT_SIZE];
			byte[] iv = new byte[16];
			random.nextBytes(salt);
			random.nextBytes(iv);

			SecretKey secret = SecretKeyFactory.getInstance(PBE_ALGORITHM).generateSecret(spec);
			Cipher cipher = Cipher.getInstance(PBE_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, secret,
				new PBEParameterSpec(salt, PBE_ITERATIONS, new IvParameterSpec(iv)));
			byte[] encrypted = cipher.doFinal(privateKey.getEncoded());

			// the JDK can't name the cipher's own parameters in the encoding
			AlgorithmParameters params = AlgorithmParameters.getInstance("PBES2");
			params.init(cipher.getParameters().getEncoded());
			return new EncryptedPrivateKeyInfo(params, encrypted).getEncoded();
		}
		catch (IOException e)
		{
			throw new CryptoException("Unable to encode the private key", e);
		}
		catch (GeneralSecurityException e)
		{
			throw new CryptoException("Unable to encrypt the private key", e);
		}
		finally
		{
			spec.clearPassword();
		}
	}

	/** Same as {@link #encryptPrivateKey(PrivateKey, char[])}. */
	public static byte[] encryptKey(PrivateKey privateKey, char[] passphrase)
		throws CryptoException
	{
		return encryptPrivateKey(privateKey, passphrase);
	}

	/** Same as {@link #generateDefaultKeyPair()}. */
	public static KeyPair generateKeyPair()
		throws CryptoException
	{
		return generateDefaultKeyPair();
	}

	/** Makes a new RSA key pair of the given size in bits. */
	public static KeyPair generateKeyPair(int size)
		throws CryptoException
	{
		try
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(size);
			return generator.generateKeyPair();
		}
		catch (GeneralSecurityException e)
		{
			throw new CryptoException("Unable to generate a key pair", e);
		}
		catch (IllegalArgumentException e)
		{
			throw new CryptoException("Unable to generate a key pair", e);
		}
	}

	public static KeyPair generateDefaultKeyPair()
		throws CryptoException
	{
		return generateKeyPair(DEFAULT_KEY_SIZE);
	}

	/** Reads the key pair from the private key file named by the system
	 * property {@link #KEY_FILE_PROPERTY}.
	 */
	public static KeyPair loadKeyPair()
		throws CryptoException
	{
		String path;
		try
		{
			path = System.getProperty(KEY_FILE_PROPERTY);
		}
		catch (IllegalArgumentException e)
		{
			throw new CryptoException("No key file property", e);
		}
		if (path == null)
		{
			throw new CryptoException("No key file set in " + KEY_FILE_PROPERTY);
		}

		String text;
		try
		{
			text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.US_ASCII);
		}
		catch (IOException e)
		{
			throw new CryptoException("Unable to read the key file " + path, e);
		}
		return decodeKeyPair(text);
	}

	/** Same as {@link #loadKeyPair()}. */
	public static KeyPair getKeyPair()
		throws CryptoException
	{
		return loadKeyPair();
	}

	/** The most bytes that encryption with a cipher type adds to the data
	 * (its padding): one block.
	 */
	public static int getCipherOverhead(int type)
	{
		return type == CryptoKey.TYPE_AES ? 16 : 0;
	}

	/** Same as {@link #getCipherOverhead(int)}. */
	public static int getPaddingSize(int type)
	{
		return getCipherOverhead(type);
	}

	/** Same as {@link #getCipherOverhead(int)}. */
	public static int randomOffset(int type)
	{
		return getCipherOverhead(type);
	}

	private static KeyPair toKeyPair(byte[] pkcs8)
		throws CryptoException
	{
		try
		{
			KeyFactory factory = KeyFactory.getInstance("RSA");
			PrivateKey privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
			if (!(privateKey instanceof RSAPrivateCrtKey))
			{
				throw new CryptoException("The private key does not hold its public key");
			}
			RSAPrivateCrtKey crt = (RSAPrivateCrtKey) privateKey;
			PublicKey publicKey = factory.generatePublic(
				new RSAPublicKeySpec(crt.getModulus(), crt.getPublicExponent()));
			return new KeyPair(publicKey, privateKey);
		}
		catch (GeneralSecurityException e)
		{
			throw new CryptoException("Invalid private key", e);
		}
	}

	private static String toPem(String type, byte[] der)
		throws CryptoException
	{
		StringWriter out = new StringWriter();
		try (PemWriter writer = new PemWriter(out))
		{
			writer.writeObject(new PemObject(type, der));
		}
		catch (IOException e)
		{
			throw new CryptoException("Unable to encode the key", e);
		}
		return out.toString();
	}

	private static byte[] fromPem(String type, String text)
		throws CryptoException
	{
		PemObject pem;
		try (PemReader reader = new PemReader(new StringReader(text)))
		{
			pem = reader.readPemObject();
		}
		catch (IOException e)
		{
			throw new CryptoException("Invalid key text", e);
		}
		if (pem == null || !type.equals(pem.getType()))
		{
			throw new CryptoException("Not a PEM " + type);
		}
		return pem.getContent();
	}
}
