package com.dalralin.util.key;

import com.dalralin.util.uuid.UUID;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/** The licence key of this server, read from the licence file that the
 * licence activation writes.
 * <p>
 * A licence file is issued and signed by the licence service. This build
 * holds no key to verify such a file, so no file is accepted: with no file,
 * or with any file, the key is reported missing, with the reason in
 * {@link #getLastErrorMsg()}, and the key grants no feature.
 */
public final class KeyLicenseInfo
{
	private static Logger log = Logger.getLogger(KeyLicenseInfo.class.getName());

	/** The name of the licence file in the working directory: the one that
	 * LicenseActivation writes, whose name is a blanked string there (strings[5]),
	 * so it is blank here too.
	 */
	public static final String LICENSE_FILE_NAME = "";

	private static KeyLicenseInfo instance = null;

	private final File licenseFile;
	private boolean loaded = false;
	private boolean fileExists = false;
	private String lastErrorMsg = null;

	private KeyLicenseInfo(File licenseFile)
	{
		this.licenseFile = licenseFile;
		reload();
	}

	public static synchronized KeyLicenseInfo getInstance()
	{
		if (instance == null)
		{
			instance = new KeyLicenseInfo(new File(System.getProperty("user.dir"), LICENSE_FILE_NAME));
		}
		return instance;
	}

	/** Reads the licence file again. */
	public synchronized void reload()
	{
		this.fileExists = this.licenseFile.isFile();

		if (!this.fileExists)
		{
			this.lastErrorMsg = "No licence file: " + this.licenseFile;
		}
		else
		{
			try
			{
				byte[] data = Files.readAllBytes(this.licenseFile.toPath());
				this.lastErrorMsg = "The licence file " + this.licenseFile + " (" + data.length
					+ " bytes) can't be verified: no licence verification key";
			}
			catch (IOException e)
			{
				this.lastErrorMsg = "Unable to read the licence file " + this.licenseFile + ": " + e.getMessage();
			}
		}

		if (log.isDebugEnabled())
		{
			log.debug(this.lastErrorMsg);
		}
		this.loaded = true;
	}

	/** True once the licence file has been looked for. */
	public synchronized boolean isLoaded()
	{
		return this.loaded;
	}

	public synchronized boolean keyFileExists()
	{
		return this.fileExists;
	}

	/** True if a valid licence key was read: never, as no file is accepted. */
	public boolean isKeyOK()
	{
		return false;
	}

	public boolean isKeyMissing()
	{
		return !isKeyOK();
	}

	/** True if an activated licence key was read. */
	public boolean isLicenseActivated()
	{
		return isKeyOK();
	}

	public synchronized String getLastErrorMsg()
	{
		return this.lastErrorMsg;
	}

	/** The warnings about the key: none without a key. */
	public List getWarnings()
	{
		return new ArrayList<String>();
	}

	/** The feature the key grants, or null: without a key, none. */
	public Feature getFeature(long code)
	{
		return null;
	}

	/** The product code of the key, or 0 without a key. */
	public long getProductCode()
	{
		return 0L;
	}

	/** Same as {@link #getProductCode()}. */
	public long getLicensedProductCode()
	{
		return getProductCode();
	}

	/** The key's id, or null without a key. */
	public UUID getProductKey()
	{
		return null;
	}

	/** True if the key takes its features from a licence pool; false without a key. */
	public boolean isPooled()
	{
		return false;
	}

	/** Same as {@link #isPooled()}. */
	public boolean isPooledLicense()
	{
		return isPooled();
	}

	/** True if the key expires; false without a key. */
	public boolean isTimeLimited()
	{
		return false;
	}

	/** True if the key is billed by use; false without a key. */
	public boolean isMeteredBilling()
	{
		return false;
	}
}
