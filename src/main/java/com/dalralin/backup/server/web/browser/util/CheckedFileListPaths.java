/*
 * Holds three path lists that are given at construction and returned by the getters without
 * copying, so changes made by callers are visible on both sides. The lists are raw, so readers
 * must cast their elements.
 */
package com.dalralin.backup.server.web.browser.util;

import java.io.Serializable;
import java.util.List;

public class CheckedFileListPaths implements Serializable {
	static final long serialVersionUID = 1L;
	
	private List archiveFullDirs;
	private List archiveSomeDirs;
	private List archiveFiles;
	

	public CheckedFileListPaths(List archiveFullDirs, List archiveSomeDirs, List archiveFiles) {
		this.archiveFullDirs = archiveFullDirs;
		this.archiveSomeDirs = archiveSomeDirs;
		this.archiveFiles = archiveFiles;
	}




	public List getArchiveFullDirs() {
		return archiveFullDirs;
	}
	
	public List getArchiveSomeDirs() {
		return archiveSomeDirs;
	}
	
	public List getArchiveFiles() {
		return archiveFiles;
	}
}
