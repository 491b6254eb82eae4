package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.web.option.IntegerUIInputOption;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The archive formats files can be archived in. Each names the wrapper class
 * that writes it and the options of that class; an option's parameter name is
 * the name of the wrapper's field its value is set on.
 */
public enum FileArchiveType {
	ZIP("Zip", ZipArchiveOutputStreamWrapper.class,
			new IntegerUIInputOption("zipCompressionLevel", "Compression level (0-9, empty to store)", Boolean.TRUE, null, Integer.valueOf(0), Integer.valueOf(9)));

	private final String label;
	private final Class outputStreamClass;
	private final List inputOptions;

	private FileArchiveType(String label, Class outputStreamClass, Object... inputOptions) {
		this.label = label;
		this.outputStreamClass = outputStreamClass;
		this.inputOptions = Collections.unmodifiableList(Arrays.asList(inputOptions));
	}

	public String getLabel() {
		return label;
	}

	/**
	 * @return the {@link FileArchiveOutputStreamWrapper} class of this format
	 */
	public Class getOutputStreamClass() {
		return outputStreamClass;
	}

	/**
	 * @return the {@link com.dalralin.backup.server.web.option.UIInputOption}s
	 *         of this format
	 */
	public List getInputOptions() {
		return inputOptions;
	}
}
