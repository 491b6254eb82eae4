package com.dalralin.backup.server.archive;

import com.dalralin.util.ServerException;

/**
 * Looks archive formats up by the id a request carries (the ordinal).
 */
public class FileArchiveTypes {
	private FileArchiveTypes() {
	}

	public static FileArchiveType forId(Integer id) throws ServerException {
		FileArchiveType[] types = FileArchiveType.values();
		if (id == null || id.intValue() < 0 || id.intValue() >= types.length) {
			throw new ServerException("Unknown archive type " + id);
		}
		return types[id.intValue()];
	}
}
