package com.dalralin.backup.server.filelayer;

/**
 * The kind of a page of a disk safe: a page of the journal (index file) or a
 * page of a data file.
 */
public enum PageType
{
	IDX_PAGE_TYPE,
	DATA_PAGE_TYPE
}
