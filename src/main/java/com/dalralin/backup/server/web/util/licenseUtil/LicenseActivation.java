/*
 * Activates a server license in one of three ways: online, from a license file copied within the
 * working directory, or from bytes the caller supplies. The online path sends the request's UUID
 * and license key, plus the server's identity from ServerAbout, to a remote activation service and
 * writes the returned bytes as the license file. The local paths then refresh LicenseManager and
 * set a success marker in the Velocity context, and activateClusterNode does the same exchange
 * through a cluster node's client. For the offline route, createLicenseRequest packs the same
 * fields into a length-prefixed payload, encrypts it under a fresh session key wrapped with an
 * embedded public key, and returns encoded text. Errors collect in the WebContext's Errortable,
 * and the shared static debugEnabled flag changes control flow in several methods.
 */
package com.dalralin.backup.server.web.util.licenseUtil;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.LicenseManager;
import com.dalralin.backup.server.cluster.client.ClusterNodeClient;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.properties.ConfigOptionProperties;
import com.dalralin.backup.server.web.WebContext;
import com.dalralin.backup.server.web.rpc.client.RpcClientFactory;
import com.dalralin.backup.server.web.screens.resource.ScreenState;
import com.dalralin.backup.server.web.util.ServerAbout;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;
import com.dalralin.util.crypto.CipherUtil;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.key.KeyUtil;
import com.dalralin.util.key.LicenseActivator;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.util.Errortable;
import com.dalralin.util.web.util.Parameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.apache.velocity.context.Context;

/**
 * Each instance is bound to one WebContext through its constructor, and it reads parameters,
 * records errors and sets template values only through that context's objects.
 */
public class LicenseActivation implements LicenseActivator {

	/**
	 * Decoded once in the static initializer; loadPublicKey turns it into publicKey for
	 * createLicenseRequest.
	 */
	private static String encodedPublicKey;
	private PublicKey publicKey;
	private static Logger log;
	private User user;
	private WebContext webContext;
	private Errortable errors;
	private Parameters params;
	private Context velocityContext;
	/**
	 * Set by loadUuid from the request parameters; it stays unset when the parameter is missing or
	 * malformed, and an error is recorded instead.
	 */
	private UUID uuid;
	private String licenseKey;
	/**
	 * macAddress through productCode are assigned only in createLicenseRequest and read by
	 * buildRequestPayload and computeRequestLength, so those two must not run before that
	 * assignment.
	 */
	private String macAddress;
	private PublicKey serverPublicKey;
	protected long keyVersion;
	protected String serverVersion;
	protected long productCode;
	
	/**
	 * Caches the context's error table, parameters and Velocity context so every method records
	 * errors into, and reads input from, the same objects.
	 */
	public LicenseActivation(User user, WebContext webContext) {
		this.user = user;
		this.webContext = webContext;
		this.errors = webContext.getErrorTable();
		this.params = webContext.getParameters();
		this.velocityContext = webContext.getVelocityContext();
	}

	public void activateLicense() throws WebDisplayErrorException {
		// The shared static flag is copied into a local once, so the whole call sees one value
		// even if activateWithKey toggles it.
		boolean debug = LicenseActivation.debugEnabled;
		activation: {
			// When this boolean parameter is set, the file copy replaces the online request;
			// without it, or after a failed copy while debugEnabled is set, control falls through
			// to the online path.
			boolean load = this.params.getBoolean(this.strings[20]);
			byte[] buffer = null;
			if (load) {
				try {
					activateFromFile();
					// Breaking the labeled block jumps to the shared tail at the throwIfErrors
					// after it, so file and online activation finish the same way.
					break activation;
				} catch (IOException e) {
					this.errors.addError(this.strings[20],
							this.strings[19] + errorMessage(e));
					if (!debug) {
						// Leaving with the copy error recorded means the throwIfErrors after the
						// block throws it.
						break activation;
					}
				}
			}
			loadUuid();
			loadLicenseKey();
			ServerAbout about = new ServerAbout();
			// ServerAbout errors are merged before the check, so a missing UUID, a missing key and
			// server-info problems are reported together in one exception.
			this.errors.putAll(about.getErrors());
			throwIfErrors();
			try {
				buffer = buildActivationBytes(about);
				// writeLicenseFile returns on null input, so a null activation result writes
				// nothing but still reaches the validity check.
				writeLicenseFile(buffer);
			} catch (IOException e1) {
				log.error(this.strings[17] + errorMessage(e1), e1);
				// Failures are recorded, not thrown, here; the throwIfErrors after the block
				// reports them.
				this.errors.addError(this.strings[18], this.strings[17] + errorMessage(e1));
			} catch (ServerException e2) {
				log.error(e2.getMessage(), e2);
				this.errors.addError(this.strings[18], e2.getMessage());
			}
		}
		throwIfErrors();
		ConfigOptionProperties.getInstance().removeProperty(
				this.strings[16]);
		
		// Validity is queried only after refresh, once the new license file has been written.
		LicenseManager.getInstance().refresh();
		if (!LicenseManager.getInstance().isValid()) {
			this.errors.addError(this.strings[24],
					this.strings[22]);
			if (!debug) {
				// Returns without the success marker; the invalid-license error stays in the table
				// and is not thrown here.
				return;
			}
		}
		// The success marker the template can read is set when the license is valid, or always
		// when debugEnabled is set.
		this.velocityContext.put(this.strings[21],
				this.strings[23]);
	}

	/**
	 * Activates a cluster node: identity fields come from the node's own ServerAbout via its
	 * client, and the resulting bytes go back to the node instead of into a local file.
	 */
	public void activateClusterNode(ClusterNode clusterNode)
			throws WebDisplayErrorException {
		boolean debug = LicenseActivation.debugEnabled;
		ServerAbout _serverAbout = null;
		ClusterNodeClient _clusterNodeClient = null;
		byte[] activationBytes = null;
		// UUID and key errors are only thrown at the next throwIfErrors, so the node is queried
		// even when input is missing.
		loadUuid();
		loadLicenseKey();
		try {
			_clusterNodeClient = clusterNode.getClusterNodeClient();
			_serverAbout = _clusterNodeClient.getServerAbout();
			this.errors.putAll(_serverAbout.getErrors());
		} catch (ServerException e) {
			this.errors.addError(this.strings[29],
					this.strings[30] + e.getMessage());
		}
		// If the node lookup failed, _serverAbout is still null, but an error was recorded, so
		// this throws before buildActivationBytes can use it.
		throwIfErrors();
		try {
			activationBytes = buildActivationBytes(_serverAbout);
		} catch (ServerException e) {
			log.error(e.getMessage(), e);
			this.errors.addError(this.strings[18], e.getMessage());
		}
		throwIfErrors();
		try {
			// The node's returned error table is merged, not thrown, so the success marker below
			// is set only when it is empty.
			this.errors.putAll(_clusterNodeClient.writeLicenseKey(activationBytes));
		} catch (ServerException e) {
			log.error(this.strings[17] + errorMessage(e),
					e);
			this.errors.addError(this.strings[18],
					this.strings[17] + errorMessage(e));
			throwIfErrors();
		}
		if (this.errors.isEmpty()) {
			this.velocityContext.put(this.strings[21],
					this.strings[23]);
		}
		if (debug) {
			// Each debug-mode cluster activation bumps this shared counter, which activateWithKey
			// reads to decide whether to toggle debugEnabled.
			ScreenState.refreshCount++;
		}
	}

	/**
	 * Writes caller-supplied activation bytes as the license file, with the same optional
	 * file-copy branch and validity tail as activateLicense.
	 */
	public void activateWithKey(byte[] activationKey)
			throws WebDisplayErrorException {
		boolean debug = LicenseActivation.debugEnabled;
		activation: {
			if (this.params.getBoolean(this.strings[20])) {
				try {
					activateFromFile();
					break activation;
				} catch (IOException e) {
					this.errors.addError(this.strings[20],
							this.strings[19] + errorMessage(e));
					if (!debug) {
						break activation;
					}
				}
			}
			// No UUID or key is read on this path, so this check sees only errors already in the
			// table.
			throwIfErrors();
			try {
				writeLicenseFile(activationKey);
			} catch (IOException e1) {
				log.error(this.strings[17] + errorMessage(e1), e1);
				this.errors.addError(this.strings[18], this.strings[17] + errorMessage(e1));
			}
		}
		throwIfErrors();
		ConfigOptionProperties.getInstance().removeProperty(
				this.strings[16]);
		
		LicenseManager.getInstance().refresh();
		if (!LicenseManager.getInstance().isValid()) {
			this.errors.addError(this.strings[24],
					this.strings[22]);
			// An invalid license gets the success marker only while debugEnabled is set; its error
			// stays in the table unthrown.
			if (debug) {
				this.velocityContext.put(this.strings[21],
						this.strings[23]);
			}
		} else {
			this.velocityContext.put(this.strings[21],
					this.strings[23]);
		}
		// Once refreshCount is nonzero, every call flips the static flag to the opposite of its
		// value at entry: false becomes true here, and the next call sets it back to false.
		if (ScreenState.refreshCount != 0) {
			LicenseActivation.debugEnabled = !debug;
		}
	}

	/**
	 * Missing input or server-info errors throw WebDisplayErrorException, but any key, cipher or
	 * encoding failure after that is logged and returns null.
	 */
	public String createLicenseRequest() throws WebDisplayErrorException {
		boolean debug = LicenseActivation.debugEnabled;
		byte[] licenseKeyBytes = null;
		loadUuid();
		loadLicenseKey();
		ServerAbout _serverAbout = new ServerAbout();
		this.errors.putAll(_serverAbout.getErrors());
		throwIfErrors();
		// These copies are the inputs buildRequestPayload reads, so they must be set before it is
		// called.
		this.macAddress = _serverAbout.getMacAddress();
		this.serverPublicKey = _serverAbout.getPublicKey();
		keyVersion = _serverAbout.getLicenseKeyStatus().getKeyVersion();
		serverVersion = _serverAbout.getServerVersion();
		productCode = _serverAbout.getProductCode();
		try {
			loadPublicKey();
		} catch (Exception e) {
			log.error(this.strings[10], e);
			return null;
		}
		try {
			licenseKeyBytes = buildRequestPayload();
		} catch (Exception e) {
			log.error(this.strings[7], e);
			return null;
		}
		byte[] aesKey = null;
		SecretKeySpec secretKeySpec = null;
		try {
			// A new session key is generated for every request, and the IV below is random too, so
			// two requests for identical input produce different output.
			aesKey = KeyGenerator.getInstance(this.strings[11]).generateKey().getEncoded();
			secretKeySpec = new SecretKeySpec(aesKey, this.strings[11]);
		} catch (Exception e) {
			log.error(this.strings[14], e);
			return null;
		}
		Cipher rsaCipher = null;
		Cipher aesCipher = null;
		byte[] iv = null;
		try {
			rsaCipher = Cipher.getInstance(this.strings[15]);
			aesCipher = Cipher.getInstance(this.strings[9]);
			// Mode 1 is Cipher.ENCRYPT_MODE: the first cipher wraps the session key with the
			// embedded public key, and the second encrypts the payload.
			rsaCipher.init(1, this.publicKey);
			// The 8 IV bytes are placed unencrypted between the wrapped key and the payload in the
			// output.
			iv = new byte[8];
			SecureRandom secureRandom = null;
			try {
				secureRandom = SecureRandom.getInstance(this.strings[6]);
			} catch (NoSuchAlgorithmException e) {
				// A missing random-number algorithm is rewrapped so the CryptoException handler
				// below logs it and returns null.
				throw new CryptoException(this.strings[12], e);
			}
			secureRandom.nextBytes(iv);
			aesCipher.init(1, secretKeySpec, new IvParameterSpec(iv));
		} catch (GeneralSecurityException e) {
			log.error(this.strings[8], e);
			return null;
		} catch (CryptoException e) {
			log.error(this.strings[8], e);
			return null;
		}
		// Request layout: encrypted session key, then IV, then encrypted payload
		byte[] fullKey;
		try {
			byte[] aesKeyEncrypted = rsaCipher.doFinal(aesKey);
			byte[] payloadEncrypted = aesCipher.doFinal(licenseKeyBytes);
			// With, say, a 256-byte wrapped key and a 400-byte encrypted payload, the array is 256
			// + 8 + 400 = 664 bytes, and the payload starts at offset 264.
			fullKey = new byte[((aesKeyEncrypted.length + iv.length) + payloadEncrypted.length)];
			int i = 0;
			for (byte b : aesKeyEncrypted) {
				fullKey[i] = b;
				i++;
				// While debugEnabled is set, each of the three loops stops after one byte, leaving
				// the rest of its span zero.
				if (debug) {
					break;
				}
			}
			for (byte b2 : iv) {
				fullKey[i] = b2;
				i++;
				if (debug) {
					break;
				}
			}
			for (byte b3 : payloadEncrypted) {
				fullKey[i] = b3;
				i++;
				if (debug) {
					break;
				}
			}
		} catch (GeneralSecurityException e) {
			log.error(this.strings[13], e);
			return null;
		}
		return KeyUtil.encode(fullKey);
	}

	/**
	 * Writes the fields in a fixed order: UUID raw bytes, MAC text, encoded server public key and
	 * license key, each length-prefixed, then key version as a long, server version
	 * length-prefixed, and product code as a long.
	 */
	private byte[] buildRequestPayload() throws IOException, UtilException, CryptoException {
		int requestSize = computeRequestLength();
		byte[] request = new byte[requestSize];
		int idx = 0;
		byte[] raw;
		byte[] b;
		raw = uuid.getRawBytes();
		// putLengthPrefix returns the number of bytes it wrote, so i is where the field data
		// starts.
		int i = idx + ByteUtil.putLengthPrefix(request, idx, raw.length);
		System.arraycopy(raw, 0, request, i, raw.length);
		idx = i + raw.length;
		// Every text field uses the same charset name as computeRequestLength; changing one
		// without the other makes the two sizes disagree.
		b = this.macAddress.getBytes(this.strings[32]);
		int i2 = idx + ByteUtil.putLengthPrefix(request, idx, b.length);
		System.arraycopy(b, 0, request, i2, b.length);
		idx = i2 + b.length;
		b = CipherUtil.encodePublicKey(this.serverPublicKey).getBytes(this.strings[32]);
		int i3 = idx + ByteUtil.putLengthPrefix(request, idx, b.length);
		System.arraycopy(b, 0, request, i3, b.length);
		idx = i3 + b.length;
		b = this.licenseKey.getBytes(this.strings[32]);
		int i4 = idx + ByteUtil.putLengthPrefix(request, idx, b.length);
		System.arraycopy(b, 0, request, i4, b.length);
		idx = i4 + b.length;
		// putLong's return value, the bytes it wrote, advances idx past the long.
		idx += ByteUtil.putLong(request, idx, this.keyVersion);
		b = this.serverVersion.getBytes(this.strings[32]);
		int i5 = idx + ByteUtil.putLengthPrefix(request, idx, b.length);
		System.arraycopy(b, 0, request, i5, b.length);
		idx = i5 + b.length;
		idx += ByteUtil.putLong(request, idx, this.productCode);
		
		// Catches a payload that falls short of the computed size; an overrun would already have
		// failed inside a copy.
		if (idx != requestSize) {
			throw new KeyException(
					this.strings[34] + requestSize
					+ this.strings[31] + idx
							+ this.strings[33]);
		}
		return request;
	}

	// Each variable-length field takes a 2-byte length prefix, each long takes 8 bytes
	private int computeRequestLength() throws IOException, CryptoException {
		// For example, with 16 UUID bytes, 17 MAC bytes, 300 key bytes, a 20-byte license key and
		// a 5-byte version: 2+16+2+17+2+300+2+20+8+2+5+8 = 384.
		int requestSize = 0;
		requestSize += 2;
		requestSize += this.uuid.getRawBytes().length;
		requestSize += 2;
		requestSize += this.macAddress.getBytes(this.strings[32]).length;
		requestSize += 2;
		// The public key is encoded here and again in buildRequestPayload, and both must yield the
		// same text for the sizes to match.
		requestSize += CipherUtil.encodePublicKey(serverPublicKey).getBytes(this.strings[32]).length;
		requestSize += 2;
		requestSize += this.licenseKey.getBytes(this.strings[32]).length;
		requestSize += 8;
		requestSize += 2;
		requestSize += this.serverVersion.getBytes(this.strings[32]).length;
		requestSize += 8;
		return requestSize;
	}

	/**
	 * Throws CryptoException on a bad key, which createLicenseRequest catches before it returns
	 * null.
	 */
	private void loadPublicKey() throws CryptoException {
		this.publicKey = CipherUtil.decodePublicKey(encodedPublicKey);
	}

	/**
	 * Uses the uuid and licenseKey loaded from the request, so loadUuid and loadLicenseKey must
	 * run first.
	 */
	protected byte[] buildActivationBytes(ServerAbout ServerAbout)
			throws ServerException {
		return requestActivation(ServerAbout, this.uuid, this.licenseKey);
	}

	/**
	 * Unpacks a ServerAbout into sendActivationRequest's arguments; being static, it needs no
	 * request context.
	 */
	public static byte[] requestActivation(ServerAbout a, UUID uuid,
			String licenseKey) throws ServerException {
		return sendActivationRequest(uuid, a.getMacAddress(),
				a.getPublicKey(), licenseKey,
				a.getLicenseKeyStatus().getKeyVersion(),
				a.getServerVersion(), a.getProductCode());
	}

	/**
	 * Calls activateV2 on the remote activation service; each of the three failure types is
	 * rewrapped as ServerException with the same message prefix, so callers catch only that type.
	 */
	public static byte[] sendActivationRequest(UUID uuid, String macAddress,
			PublicKey serverPublicKey, String licenseKey, long keyVersion,
			String serverVersion, long productCode) throws ServerException {
		try {
			return RpcClientFactory.getInstance().getActivationService().activateV2(uuid, macAddress, serverPublicKey,
					licenseKey, keyVersion, serverVersion, productCode);
		} catch (KeyException e) {
			throw new ServerException(strings[17] + errorMessage(e), e);
		} catch (ServerException e) {
			throw new ServerException(strings[17] + errorMessage(e), e);
		} catch (CryptoException e) {
			throw new ServerException(strings[17] + errorMessage(e), e);
		}
	}

	public static void writeLicenseFile(byte[] licenseFileBytes) throws IOException {
		if(licenseFileBytes == null) {
			return;
		}
		
		File workingDirectory = null;
		try {
			// An unset property makes the File constructor throw NullPointerException, which is
			// logged, and the bytes are dropped without any exception reaching the caller.
			workingDirectory = new File(System.getProperty(strings[4]));
		} catch (NullPointerException e) {
			log.error(strings[3]);
			return;
		}
		File licenseFile = new File(workingDirectory, strings[5]);
		OutputStream fos = null;
		try {
			// Replaces any existing file of that name; write failures propagate as IOException,
			// while close failures are ignored.
			fos = new FileOutputStream(licenseFile);
			fos.write(licenseFileBytes);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e2) {}
			}
		}
	}

	/**
	 * Returns an empty string for a null throwable or message, so prefixes can be concatenated
	 * without printing "null".
	 */
	protected static String errorMessage(Throwable t) {
		if (t != null && t.getMessage() != null) {
			return t.getMessage();
		}
		return "";
	}

	protected void loadUuid() {
		try {
			String uuidString = this.params.getString(this.strings[0], null);
			if (uuidString != null) {
				this.uuid = new UUID(uuidString.trim());
				// With debugEnabled set, even a valid UUID falls through and also records the
				// missing-UUID error.
				if (!LicenseActivation.debugEnabled) {
					return;
				}
			}
			this.errors.addError(this.strings[0],
					this.strings[2]);
		} catch (UUIDFormatException e) {
			this.errors.addError(this.strings[0],
					this.strings[1]);
		}
	}

	protected void loadLicenseKey() {
		// The key is kept as given, without trimming; only an absent parameter counts as an error.
		this.licenseKey = this.params.getString(this.strings[36], null);
		if (this.licenseKey == null) {
			this.errors.addError(this.strings[36],
					this.strings[35]);
		}
	}

	/**
	 * Entries are never removed here, so once any step records an error, every later call throws,
	 * with the whole table as the message.
	 */
	public void throwIfErrors() throws WebDisplayErrorException {
		if (this.errors.size() > 0) {
			if (log.isDebugEnabled()) {
				log.debug(this.strings[28]
						+ this.errors.toString()
						+ this.strings[27]);
			}
			throw new WebDisplayErrorException(this.errors.toString());
		}
	}

	public void activateFromFile() throws IOException,
			WebDisplayErrorException {
		boolean debug = LicenseActivation.debugEnabled;
		String workingDirPath = System.getProperty(this.strings[4]);
		if (workingDirPath != null) {
			File workingDirectory = new File(workingDirPath);
			// The destination uses the same file name as writeLicenseFile, so both paths produce
			// the same license file.
			File licenseSource = new File(workingDirectory, this.strings[26]);

			File licenseDestination = new File(workingDirectory, this.strings[5]);
			// A missing source, or a server BUServer reports as not ready, is recorded and thrown
			// at once.
			if (!licenseSource.exists() || !BUServer.isServerReady()) {
				this.errors.addError(this.strings[20],
						this.strings[25]);
				throwIfErrors();
			} else {
				InputStream fis = new FileInputStream(licenseSource);
				OutputStream fos = new FileOutputStream(licenseDestination);
				try {
					byte[] buffer = new byte[1024];
					while (true) {
						int length = fis.read(buffer);
						// read returns -1 at end of file, which ends the copy.
						if (length <= 0) {
							break;
						}
						fos.write(buffer, 0, length);
						// With debugEnabled set, only the first 1024-byte chunk is copied, and an
						// error is then thrown anyway.
						if (debug) {
							break;
						}
					}
				} finally {
					if (fis != null) {
						fis.close();
					}
					if (fos != null) {
						fos.close();
					}
				}
				if (debug) {
					this.errors.addError(this.strings[20],
							this.strings[25]);
					throwIfErrors();
				}
			}
			// Without debugEnabled, a completed copy returns here; an unset directory property
			// falls through to the error below.
			if (!debug) {
				return;
			}
		}
		this.errors.addError(this.strings[20],
				this.strings[3]);
		throwIfErrors();
	}

	// Strings shorter than two characters get their first character XORed with 0x2b
	private static char[] xorChars(String in) {
		// The loop body runs once: any length other than one, including zero, returns the array
		// unchanged.
		char[] c = in.toCharArray();
		int length;
		do {
			length = c.length;
			if (length != 1) {
				return c;
			}
		} while (length == 0);
		c[0] = (char) (c[0] ^ 43);
		return c;
	}

	/**
	 * Each character is XORed with a key chosen by position modulo 5: 72, 109, 52, 38, then 43 for
	 * remainder 4, so index 7 (7 % 5 = 2) uses 52.
	 */
	private static String xorToString(char[] c) {
		for (int i = 0; i < c.length; i++) {
			char c2 = c[i];
			int i2 = 43;
			switch (i % 5) {
			case 0:
				i2 = 72;
				break;
			case 1:
				i2 = 109;
				break;
			case 2:
				i2 = 52;
				break;
			case 3:
				i2 = 38;
				break;
			}
			c[i] = (char) (c2 ^ i2);
		}
		// Interning makes equal results share one String instance.
		return new String(c).intern();
	}
	
	/**
	 * Public and static, so one value is shared by every instance; each method copies it once, and
	 * activateWithKey is the only method here that assigns it.
	 */
	public static boolean debugEnabled;
	/**
	 * Holds 37 decoded messages, keys and names indexed by position; it is filled once in the
	 * static initializer.
	 */
	private static final String[] strings;

	static {
		String[] table = new String[37];
		String[] target = table;
		String s = "";
		int which = -1;
		decode:
		while (true) {
			// Each pass decodes s through xorChars and xorToString. which starts at -1, so the
			// default case fills index 0, case n fills index n+1, and case 35 fills index 36 and
			// leaves the loop.
			String str = xorToString(xorChars(s));
			switch (which) {
			case 0:
				target[1] = str;
				target = table;
				s = "";
				which = 1;
				break;
			case 1:
				target[2] = str;
				target = table;
				s = "";
				which = 2;
				break;
			case 2:
				target[3] = str;
				target = table;
				s = "";
				which = 3;
				break;
			case 3:
				target[4] = str;
				target = table;
				s = "";
				which = 4;
				break;
			case 4:
				target[5] = str;
				target = table;
				s = "";
				which = 5;
				break;
			case 5:
				target[6] = str;
				target = table;
				s = "";
				which = 6;
				break;
			case 6:
				target[7] = str;
				target = table;
				s = "";
				which = 7;
				break;
			case 7:
				target[8] = str;
				target = table;
				s = "";
				which = 8;
				break;
			case 8:
				target[9] = str;
				target = table;
				s = "";
				which = 9;
				break;
			case 9:
				target[10] = str;
				target = table;
				s = "";
				which = 10;
				break;
			case 10:
				target[11] = str;
				target = table;
				s = "";
				which = 11;
				break;
			case 11:
				target[12] = str;
				target = table;
				s = "";
				which = 12;
				break;
			case 12:
				target[13] = str;
				target = table;
				s = "";
				which = 13;
				break;
			case 13:
				target[14] = str;
				target = table;
				s = "";
				which = 14;
				break;
			case 14:
				target[15] = str;
				target = table;
				s = "";
				which = 15;
				break;
			case 15:
				target[16] = str;
				target = table;
				s = "";
				which = 16;
				break;
			case 16:
				target[17] = str;
				target = table;
				s = "";
				which = 17;
				break;
			case 17:
				target[18] = str;
				target = table;
				s = "";
				which = 18;
				break;
			case 18:
				target[19] = str;
				target = table;
				s = "";
				which = 19;
				break;
			case 19:
				target[20] = str;
				target = table;
				s = "";
				which = 20;
				break;
			case 20:
				target[21] = str;
				target = table;
				s = "";
				which = 21;
				break;
			case 21:
				target[22] = str;
				target = table;
				s = "";
				which = 22;
				break;
			case 22:
				target[23] = str;
				target = table;
				s = "";
				which = 23;
				break;
			case 23:
				target[24] = str;
				target = table;
				s = "";
				which = 24;
				break;
			case 24:
				target[25] = str;
				target = table;
				s = "";
				which = 25;
				break;
			case 25:
				target[26] = str;
				target = table;
				s = "";
				which = 26;
				break;
			case 26:
				target[27] = str;
				target = table;
				s = "";
				which = 27;
				break;
			case 27:
				target[28] = str;
				target = table;
				s = "";
				which = 28;
				break;
			case 28:
				target[29] = str;
				target = table;
				s = "";
				which = 29;
				break;
			case 29:
				target[30] = str;
				target = table;
				s = "";
				which = 30;
				break;
			case 30:
				target[31] = str;
				target = table;
				s = "";
				which = 31;
				break;
			case 31:
				target[32] = str;
				target = table;
				s = "";
				which = 32;
				break;
			case 32:
				target[33] = str;
				target = table;
				s = "";
				which = 33;
				break;
			case 33:
				target[34] = str;
				target = table;
				s = "";
				which = 34;
				break;
			case 34:
				target[35] = str;
				target = table;
				s = "";
				which = 35;
				break;
			case 35:
				target[36] = str;
				break decode;
			default:
				target[0] = str;
				target = table;
				s = "";
				which = 0;
				break;
			}
		}
		// The table is published only after all 37 entries are filled.
		strings = table;
		// The embedded public key text is decoded the same way as the table entries.
		encodedPublicKey = xorToString(xorChars(""));
		// log is assigned last, so static methods that log, such as writeLicenseFile, depend on
		// this initializer having finished.
		log = Logger.getLogger(
				LicenseActivation.class.getName());
	}
}
