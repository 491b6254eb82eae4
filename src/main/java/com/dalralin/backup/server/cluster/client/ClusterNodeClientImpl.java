/*
 * Answers cluster-node requests on the node itself. The configuration calls delegate to the static
 * PropertyConfigurator, so they read and change the process-wide configuration, not per-instance
 * state. writeLicenseKey writes the license file and then makes LicenseManager reload it before
 * checking validity. The echo and parameter methods only return their input or a constant for
 * connectivity tests.
 */
package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.LicenseManager;
import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.properties.ConfigOption;
import com.dalralin.backup.server.properties.PropertyConfigurator;
import com.dalralin.backup.server.util.ServerVersionInfo;
import com.dalralin.backup.server.web.util.ServerAbout;
import com.dalralin.backup.server.web.util.licenseUtil.LicenseActivation;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.util.Errortable;

import java.io.IOException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.commons.lang.StringEscapeUtils;

public class ClusterNodeClientImpl implements ClusterNodeClient {
	private static final String[] messages;

	@Override
	public String echoTest(String str) throws ServerException {
		return str;
	}

	@Override
	public String echoTestRepeatChar(char c, int iterations)
			throws ServerException {
		// The flag is the shared remoteEnabled field of ControlServerClientFactory.
		final int flag = ControlServerClientFactory.remoteEnabled;
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < iterations; i++) {
			sb.append(c);
			if (flag != 0) {
				break;
			}
		}
		// Escaping makes the echoed text XML-safe: for example "<<" becomes "&lt;&lt;".
		return StringEscapeUtils.escapeXml(sb.toString());
	}

	@Override
	public int paramTest(User user, Incremental incremental, String msg,
			int size, String msg2, CheckedFileList ffl) throws ServerException {
		// Returns 0 without reading any argument.
		return 0;
	}

	@Override
	public Object[] getAvailableCategories() {
		return PropertyConfigurator.getAvailableCategories();
	}

	@Override
	public Collection getConfigOptions(String category) {

		return PropertyConfigurator.getConfigOptions(category);
	}

	@Override
	public Hashtable applyProperties(String category, Properties prop) {
		// A fresh table per call is filled by PropertyConfigurator, so errors from one request
		// never leak into another.
		final Hashtable errorHash = new Hashtable();
		PropertyConfigurator.applyProperties(category, prop, errorHash);
		return errorHash;
	}

	@Override
	public ConfigOption getConfigOption(String category, String key)
			throws ServerException, OMNotFoundException {
		return PropertyConfigurator.getConfigOption(category, key);
	}

	@Override
	public ServerAbout getServerAbout() throws ServerException {
		return new ServerAbout();
	}

	@Override
	public Hashtable writeLicenseKey(byte[] data) throws ServerException {
		final Errortable ret = new Errortable();
		try {
			LicenseActivation.writeLicenseFile(data);

		} catch (IOException ioe) {
			// A failed file write is reported before the license is reloaded, so the previous
			// license state stays in effect.
			throw new ServerException(ioe);
		}
		// The refresh must follow the write, or isValid would judge the license that was loaded
		// before.
		LicenseManager.getInstance().refresh();
		if (!LicenseManager.getInstance().isValid()) {
			ret.addError(messages[1], messages[0]);
		}
		return ret;
	}

	@Override
	public ServerVersionInfo getServerVersionInfo() throws ServerException {
		return new ServerVersionInfo();
	}

	// Decodes an obfuscated string constant by XOR with a five-value key.
	private static String decode(String text) {
		char[] chars = text.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 73;
				break;
			case 1:
				key = 63;
				break;
			case 2:
				key = 45;
				break;
			case 3:
				key = 39;
				break;
			default:
				key = 66;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	static {
		// These two strings are used only to build the error entry in writeLicenseKey.
		messages = new String[] { decode(""), decode("") };
	}
}
