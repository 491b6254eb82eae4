package com.dalralin.backup.server.task.worker.devicediscovery2;

/**
 * What a device holds. The ordinal is the code the agent sends and the web
 * page shows.
 */
public enum ContentType {
	CONTENT_TYPE_UNKNOWN,
	CONTENT_TYPE_MBR,
	CONTENT_TYPE_EXT2,
	CONTENT_TYPE_NTFS,
	CONTENT_TYPE_RAW,
	CONTENT_TYPE_BOOT,
	CONTENT_TYPE_REISER,
	CONTENT_TYPE_SWAP;

	/**
	 * @return the content type of an agent code; unknown codes give
	 *         CONTENT_TYPE_UNKNOWN
	 */
	public static ContentType valueOf(long code) {
		ContentType[] types = values();
		if (code < 0 || code >= types.length) {
			return CONTENT_TYPE_UNKNOWN;
		}
		return types[(int) code];
	}
}
