package com.dalralin.backup.server.web.browser.util;

import java.util.Collections;
import java.util.Set;

/** The options of the file browser's tree (FileBrowserTree.build*WithOptions). */
public enum FileBrowserTreeOption
	implements CommandOption
{
	ACTIVE_DISK_SAFE_ONLY("Only the active disk safe"),
	CHECKABLE_DATE("Dates can be checked"),
	CHECKABLE_DISK("Disks can be checked"),
	CHECKABLE_PARTITION("Partitions can be checked"),
	CHECKED_PARAM("Items named by the checked parameter are checked"),
	DESCEND_TO_DEVICE("Descend to the devices"),
	DESCEND_TO_DISK("Descend to the disks"),
	DESCEND_TO_FOLDER("Descend to the folders"),
	HIDE_LDM("Hide LDM volumes"),
	HIDE_LVM("Hide LVM volumes"),
	HIDE_PARTITION_TABLE_BACKUPS("Hide partition table backups"),
	HIDE_RAID("Hide RAID volumes"),
	INCREMENTALS_BY_DATE("Group recovery points by date");

	private final String description;

	private FileBrowserTreeOption(String description)
	{
		this.description = description;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public Integer getNumericValue()
	{
		return Integer.valueOf(ordinal());
	}

	@Override
	public Set cantUseWith()
	{
		return Collections.EMPTY_SET;
	}

	@Override
	public Set mustUseWith()
	{
		return Collections.EMPTY_SET;
	}
}
