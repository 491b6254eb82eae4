package com.dalralin.backup.server.fs;

/**
 * An entry whose content is a short text, such as the target of a symbolic
 * link.
 */
public interface TextSource extends FsEntry {

	/**
	 * Gets the text of the entry.
	 * 
	 * @return The text.
	 */
	public String getText();

	/**
	 * Gets the target of a symbolic link, that is the text of the entry.
	 * 
	 * @return The link target.
	 */
	public default String getTarget() {
		return getText();
	}
}
