/*
 * Serves an archive download across requests tracked by a Transaction: a request at step 0 moves
 * the transaction to step 1 and sets a message, and a request at step 1 builds the archive and
 * writes it straight into the HTTP response. To build it, the directory and file keys from the
 * parameters are parsed and merged into a CheckedFileList kept in the user's session, and the
 * worker server client turns that list into three path lists. The chosen archive type supplies the
 * output stream class and the input options whose validated values are written into that stream's
 * fields. A FileArchiveWorker then fills the stream, which is closed once it has been created. A
 * request whose step is neither 0 nor 1 ends in a WebException.
 */
package com.dalralin.backup.server.web.archiverun;

import com.dalralin.backup.server.archive.FileArchiveOutputStreamWrapper;
import com.dalralin.backup.server.archive.FileArchiveType;
import com.dalralin.backup.server.archive.FileArchiveTypes;
import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.task.worker.FileArchiveWorker;
import com.dalralin.backup.server.web.WebContext;
import com.dalralin.backup.server.web.base.ServerWebPage;
import com.dalralin.backup.server.web.browser.BrowseKey;
import com.dalralin.backup.server.web.browser.util.CheckedFileListPaths;
import com.dalralin.backup.server.web.option.UIInputOption;
import com.dalralin.backup.server.web.option.UIInputValidationException;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.ACLException;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.NamedWebAction;
import com.dalralin.util.web.WebAction;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Parameters;
import com.dalralin.util.web.util.Transaction;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ArchiveRunPage extends ServerWebPage {
	private static Logger	logger2;

	public static final String							pageName;
	protected Boolean									enabled;
	protected Boolean									checked;
	protected String									backupSetName;
	protected String									destinationName;
	protected FileArchiveType							archiveType;
	/**
	 * fullDirs, someDirs and archiveFiles are filled by loadArchivePaths and handed unchanged to
	 * the worker's setPathLists.
	 */
	protected List										fullDirs;
	protected List										someDirs;
	protected List										archiveFiles;
	/**
	 * Validated option values keyed by parameter name; openArchiveStream treats each key as a
	 * field name on the stream class.
	 */
	protected Map<String, Object>						inputValues;
	protected CheckedFileList							checkedFileList;
	protected String									dirList;
	protected String									fileList;
	/**
	 * Split forms of dirList and fileList; dirStates and fileStates hold the parsed key of the
	 * part at the same index.
	 */
	protected String[]									dirParts;
	protected String[]									fileParts;
	protected Long[]									dirStates;
	protected Long[]									fileStates;
	protected FileArchiveOutputStreamWrapper			archiveStream;
	protected OutputStream								outputStream;
	protected String									fileName;
	private static final String[]						strings;

	@Override
	public void execute(WebContext context) throws WebException,
			InvalidUserException {
		boolean altFlow = ControlFlags.alternateFlow;
		try {
			initFromRequest(context);
			transaction = Transaction.get(context, getPageName());
			step: {
				// Step 0 only advances the transaction to step 1, so the archive is produced by a
				// later request whose step is 1; any other step leaves the labelled block and
				// reaches the exception below.
				switch (transaction.getStep()) {
				case 0:
					advanceStep();
					if (altFlow)
						break;
					return;
				case 1:
					break;
				default:
					break step;
				}
				createWorkerServerClient();
				if (!altFlow)
					return;
			}
			throw new WebException(strings[22]);
		} catch (WebDisplayErrorException e) {
			// Display errors are flagged on the context instead of propagating to the caller.
			context.setDisplayError(true);
		}
	}

	protected void advanceStep() throws WebException,
			WebDisplayErrorException {
		webContext.setMessage(strings[23]);
		transaction.update(webContext, 1);
	}

	protected void createWorkerServerClient() throws WebException,
			WebDisplayErrorException {
		// The archive bytes go directly to the response output stream, so normal page rendering is
		// turned off and any pending action and message are cleared.
		webContext.setRenderOutput(false);

		webContext.setNamedAction((NamedWebAction) null);
		webContext.setAction((WebAction) null);
		webContext.setMessage((String) null);

		applyFlag7(true);
		applyFlag6(false);

		applyFlag3(false);
		applyFlag1(false);

		// Order matters: the session list must be loaded and the dir and file parameters read
		// before they are split, parsed and merged, and the merged list is what loadArchivePaths
		// sends to the worker server client.
		loadCheckedFileList();
		readDirAndFileParams();
		// Checks the errors recorded so far, such as the one readDirAndFileParams adds when both
		// lists are missing.
		checkErrors();
		try {
			runStep7();
			runStep6();
			runStep3();
			runStep1();
			splitPaths();
			parseDirAndFileStates();
			addDirStates();
			loadArchivePaths();
		} catch (ServerException e) {
			throw new WebException(e);
		}
		checkErrors();

		// loadArchiveType must run before validateInputOptions and openArchiveStream, which both
		// read archiveType.
		loadArchiveType();
		checkErrors();

		validateInputOptions();

		readFileName();

		try {
			try {
				// The response stream is fetched first because openArchiveStream hands it to the
				// wrapper's open call.
				outputStream = webContext.getResponse().getOutputStream();
			} catch (IOException e) {
				throw new WebException(strings[14]);
			}
			try {
				openArchiveStream();
			} catch (ServerException e) {
				throw new WebException(e);
			}
			// The content type comes from the opened wrapper, and the header named by strings[13]
			// carries the requested file name with CR and LF removed.
			webContext.getResponse().setContentType(
					archiveStream.getMIMEType());
			webContext.getResponse().setHeader(strings[13],
					strings[15] + stripLineBreaks(fileName));

			FileArchiveWorker w = new FileArchiveWorker(
					host, set, incremental, archiveStream);
			// Progress reporting is off for this worker; it receives the three path lists from
			// loadArchivePaths and writes through archiveStream.
			w.setReportProgress(Boolean.valueOf(false));
			try {
				w.setPathLists(fullDirs, someDirs,
						archiveFiles);
				w.doWork();
			} catch (ServerException e) {
				throw new WebException(strings[16], e);
			} catch (InterruptedException e) {
			}
		} finally {
			// The null check covers failures before openArchiveStream assigned the wrapper; a
			// failing close is reported as a WebException.
			if (archiveStream != null)
				try {
					archiveStream.close();
				} catch (IOException e) {
					throw new WebException(strings[12], e);
				}
		}
	}

	// Keeps a request value from breaking out of a response header line.
	private static String stripLineBreaks(String value) {
		if (value == null)
			return null;
		return value.replaceAll("[\\r\\n]", "");
	}

	@Override
	public String getPageName() {
		return pageName;
	}

	protected void loadArchiveType() {
		// The archive type comes from an integer request parameter; an id that forId rejects is
		// recorded as an error under that same parameter name, and archiveType is left unchanged.
		Integer archiveID = requestParams.getInteger(strings[2]);
		try {
			archiveType = FileArchiveTypes.forId(archiveID);
		} catch (ServerException e) {
			errors.addError(strings[2], strings[1]);
		}
	}

	/**
	 * Each option of the archive type validates its own request parameter, null when absent, and
	 * the result is stored under the parameter name. A rejected value adds an error keyed by that
	 * parameter instead of a value.
	 */
	protected void validateInputOptions() {
		inputValues = new HashMap();
		for (UIInputOption option : (List<UIInputOption>) archiveType.getInputOptions()) {
			try {
				Object value = option.validate(requestParams.getString(
						option.getParamName(), null));
				inputValues.put(option.getParamName(), value);
			} catch (UIInputValidationException e) {
				errors.addError(option.getParamName(),
						e.getLocalizedMessage());
			}
			if (ControlFlags.alternateFlow)
				break;
		}
	}

	/**
	 * The CheckedFileList lives in the user's session and is reused across requests. A new one is
	 * created and stored when none exists, and an existing one is reset when isSameList reports
	 * that timeoutMillis, requestCount and serverName no longer match it.
	 */
	protected void loadCheckedFileList() {
		Parameters sessionParams = user.getSessionParams();
		checkedFileList = (CheckedFileList) sessionParams
				.getObject(strings[19]);
		if (checkedFileList == null) {
			checkedFileList =
					new CheckedFileList(
							timeoutMillis, requestCount, serverName);

			sessionParams.setObject(
					strings[19], checkedFileList);
			if (!ControlFlags.alternateFlow)
				return;
		}
		if (!checkedFileList.isSameList(timeoutMillis, requestCount, serverName))
			checkedFileList.reset(timeoutMillis, requestCount, serverName);
	}

	/**
	 * Either list alone is enough; an error is added only when both parameters are missing.
	 */
	protected void readDirAndFileParams() throws WebDisplayErrorException {
		dirList = webContext.getParameters().getString(
				strings[8]);
		fileList = webContext.getParameters()
				.getString(strings[7]);
		if ((dirList == null) && (fileList == null)) {
			errors.addError(strings[9], strings[5]);
		}
		if (logger2.isDebugEnabled()) {
			if (dirList != null)
				logger2.debug(strings[11] + dirList
						+ strings[6]);
			if (fileList != null)
				logger2.debug(strings[10] + fileList
						+ strings[6]);
		}
	}

	protected void readFileName() throws WebDisplayErrorException {
		fileName = webContext.getParameters().getString(
				strings[3]);
		if ((fileName == null) || (fileName.trim().equals("")))
			errors.addError(strings[3], strings[4]);
	}

	/**
	 * defaultString turns a missing list into an empty string, so split yields an empty array
	 * rather than null and the parsing below sees zero parts.
	 */
	protected void splitPaths() {
		dirParts = StringUtils.split(StringUtils.defaultString(dirList), "");

		fileParts = StringUtils.split(StringUtils.defaultString(fileList), "");
	}

	/**
	 * Each entry in dirStates and fileStates is BrowseKey.parseKey of the part at the same index;
	 * a part rejected with IllegalArgumentException aborts the whole request as a WebException.
	 */
	protected void parseDirAndFileStates() throws WebException,
			WebDisplayErrorException {
		int i;
		dirStates = new Long[dirParts.length];
		fileStates = new Long[fileParts.length];
		try {
			for (i = 0; i < dirParts.length; i++) {
				dirStates[i] = BrowseKey
						.parseKey(dirParts[i]);
				if (ControlFlags.alternateFlow)
					break;
			}
			for (i = 0; i < fileParts.length; i++) {
				fileStates[i] = BrowseKey
						.parseKey(fileParts[i]);
				if (ControlFlags.alternateFlow)
					break;
			}
		} catch (IllegalArgumentException e) {
			throw new WebException(strings[0], e);
		}
	}

	/**
	 * Merges the parsed states into the session list; the debug output shows the list and its
	 * directory states after the merge.
	 */
	protected void addDirStates() throws WebException {
		checkedFileList.addDirStates(dirStates,
				fileStates);
		if (logger2.isDebugEnabled()) {
			logger2.debug(strings[20] + checkedFileList);
			logger2.debug(strings[21]
					+ checkedFileList.dirStatesToString());
		}
	}

	/**
	 * Must run after addDirStates: it passes host, set, partition, incremental and backupSetName
	 * with the merged list to the worker server client and keeps the three resulting lists.
	 */
	protected void loadArchivePaths() throws ServerException {
		CheckedFileListPaths p = getWorkerServerClient().getCheckedFileListPaths(
				host, set, partition, incremental, backupSetName,
				checkedFileList);

		fullDirs = p.getArchiveFullDirs();
		someDirs = p.getArchiveSomeDirs();
		archiveFiles = p.getArchiveFiles();
	}

	/**
	 * Builds the stream with its public no-argument constructor, then writes each validated input
	 * value into the field named by the option's parameter name. getDeclaredField finds only
	 * fields declared on that exact class, and setAccessible lets private ones be set. The wrapper
	 * is opened on the response stream only after all fields are set, and reflection failures are
	 * rethrown unchecked.
	 */
	protected void openArchiveStream() throws ServerException {
		Class cls = archiveType.getOutputStreamClass();
		try {
			Constructor construct = cls.getConstructor(new Class[0]);

			archiveStream = ((FileArchiveOutputStreamWrapper) cls
					.cast(construct.newInstance(new Object[0])));
			for (String name : inputValues.keySet()) {
				Field field = cls.getDeclaredField(name);
				field.setAccessible(true);
				field.set(archiveStream, inputValues.get(name));
				if (ControlFlags.alternateFlow)
					break;
			}
			archiveStream.open(outputStream);
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Records an error and throws ACLException when the user may not restore files of host.
	 */
	protected void checkRestoreAccess() throws ACLException {
		if (!user.canRestoreHostFiles(host)) {
			errors.addError(strings[18],
					strings[17]);

			throw new ACLException(strings[17]);
		}
	}

	@Override
	protected boolean allowsCpUsers() {
		return true;
	}

	// Strings are stored XOR-encoded with a five-value repeating key.
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 49
					: (i % 5 == 1 ? 102
							: (i % 5 == 2 ? 115 : (i % 5 == 3 ? 65 : 15)))));
		}
		return String.valueOf(chars).intern();
	}

	static {
		pageName = decode("");
		// The array holds 24 entries, indexed 0 to 23 by the methods above.
		String[] strings_18_ = {
				decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode("") };
		strings = strings_18_;
		logger2 = Logger.getLogger(ArchiveRunPage.class.getName());
	}
}
