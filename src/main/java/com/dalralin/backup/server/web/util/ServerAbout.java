package com.dalralin.backup.server.web.util;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.ServerBuild;
import com.dalralin.backup.server.web.util.licenseUtil.LicenseKeyStatus;
import com.dalralin.util.crypto.CipherUtil;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.web.util.Errortable;

import java.io.Serializable;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.Enumeration;

/** What a server tells about itself (the about panel, the support bundle,
 *	licence activation): version, product code, licence status, MAC
 *	address and public key, and the errors met while finding them out.
 */
public class ServerAbout
	implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String MAC_ADDRESS = "macAddress";
	public static final String PUBLIC_KEY = "publicKey";

	private final Errortable errors = new Errortable();
	private final String serverVersion;
	private final long productCode;
	private final LicenseKeyStatus licenseKeyStatus;
	private final String macAddress;
	private final PublicKey publicKey;

	public ServerAbout()
	{
		serverVersion = ServerBuild.getVersion();
		productCode = BUServer.getInstalledProductCode();
		licenseKeyStatus = new LicenseKeyStatus();
		macAddress = findMacAddress();
		publicKey = findPublicKey();
	}

	private String findMacAddress()
	{
		try {
			for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e != null && e.hasMoreElements();) {
				NetworkInterface ni = e.nextElement();
				byte[] mac = ni.isLoopback() ? null : ni.getHardwareAddress();
				if (mac != null && mac.length > 0) {
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < mac.length; i++) {
						sb.append(i == 0 ? "" : ":").append(String.format("%02X", mac[i] & 0xff));
					}
					return sb.toString();
				}
			}
			errors.addError(MAC_ADDRESS, "No network interface has a MAC address");
		} catch (SocketException e) {
			errors.addError(MAC_ADDRESS, "Cannot read the network interfaces: " + e.getMessage());
		}
		return null;
	}

	private PublicKey findPublicKey()
	{
		try {
			KeyPair keyPair = CipherUtil.getKeyPair();
			return keyPair.getPublic();
		} catch (CryptoException e) {
			errors.addError(PUBLIC_KEY, "Cannot load the server's key: " + e.getMessage());
			return null;
		}
	}

	public Errortable getErrors()
	{
		return errors;
	}

	public LicenseKeyStatus getLicenseKeyStatus()
	{
		return licenseKeyStatus;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public long getProductCode()
	{
		return productCode;
	}

	public PublicKey getPublicKey()
	{
		return publicKey;
	}

	public String getServerVersion()
	{
		return serverVersion;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Server version: ").append(serverVersion).append('\n');
		sb.append("Product code: ").append(productCode).append('\n');
		sb.append("MAC address: ").append(macAddress).append('\n');
		sb.append("Public key: ");
		try {
			sb.append(publicKey == null ? null : CipherUtil.encodePublicKey(publicKey));
		} catch (CryptoException e) {
			sb.append("(cannot encode: ").append(e.getMessage()).append(')');
		}
		sb.append('\n');
		sb.append("Licence key: ").append(licenseKeyStatus.getProductKey())
			.append(licenseKeyStatus.keyOK() ? " (valid)" : " (not valid)").append('\n');
		if (!errors.isEmpty()) {
			sb.append("Errors: ").append(errors).append('\n');
		}
		return sb.toString();
	}
}
