package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.web.option.IntegerUIInputOption;
import com.dalralin.backup.server.web.option.PasswordUIInputOption;
import com.dalralin.backup.server.web.option.StringUIInputOption;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Where an archive is written. Each names the wrapper class that opens the
 * destination and the options of that class; an option's parameter name is
 * the name of the wrapper's field its value is set on.
 */
public enum DestinationType {
	LOCAL("Local directory", LocalFSOutputStreamWrapper.class,
			new StringUIInputOption("localArchivePath", "Directory", Boolean.FALSE),
			new StringUIInputOption("localArchiveName", "File name", Boolean.FALSE)),
	FTP("FTP server", FTPOutputStreamWrapper.class,
			new StringUIInputOption("ftpRemoteHost", "Host", Boolean.FALSE),
			new IntegerUIInputOption("ftpRemotePort", "Port", Boolean.FALSE, Integer.valueOf(21), Integer.valueOf(1), Integer.valueOf(65535)),
			new StringUIInputOption("ftpUsername", "User name", Boolean.FALSE),
			new PasswordUIInputOption("ftpPassword", "Password", Boolean.TRUE),
			new StringUIInputOption("ftpRemotePath", "Directory", Boolean.TRUE),
			new StringUIInputOption("ftpArchiveName", "File name", Boolean.FALSE)),
	CIFS("Windows share (CIFS)", CIFSDestinationOutputStreamWrapper.class,
			new StringUIInputOption("cifsRemoteHost", "Host", Boolean.FALSE),
			new IntegerUIInputOption("cifsRemotePort", "Port", Boolean.FALSE, Integer.valueOf(445), Integer.valueOf(1), Integer.valueOf(65535)),
			new StringUIInputOption("cifsDomain", "Domain", Boolean.TRUE),
			new StringUIInputOption("cifsShareName", "Share", Boolean.FALSE),
			new StringUIInputOption("cifsUsername", "User name", Boolean.TRUE),
			new PasswordUIInputOption("cifsPassword", "Password", Boolean.TRUE),
			new StringUIInputOption("cifsRemotePath", "Directory", Boolean.TRUE),
			new StringUIInputOption("cifsArchiveName", "File name", Boolean.FALSE));

	/** Always 0; read by the archive wrappers. */
	public static int counter = 0;
	public static int controlFlag = 0;

	private final String label;
	private final Class outputStreamClass;
	private final List inputOptions;

	private DestinationType(String label, Class outputStreamClass, Object... inputOptions) {
		this.label = label;
		this.outputStreamClass = outputStreamClass;
		this.inputOptions = Collections.unmodifiableList(Arrays.asList(inputOptions));
	}

	public String getLabel() {
		return label;
	}

	/**
	 * @return the {@link DestinationOutputStreamWrapper} class of this
	 *         destination
	 */
	public Class getOutputStreamClass() {
		return outputStreamClass;
	}

	/**
	 * @return the {@link com.dalralin.backup.server.web.option.UIInputOption}s
	 *         of this destination
	 */
	public List getInputOptions() {
		return inputOptions;
	}
}
