package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.om.User;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.util.SelectBox;
import com.dalralin.util.web.util.SelectOption;

/**
 * The archive formats and destinations the archive form offers, by id (the
 * ordinal) and as select boxes.
 */
public class ArchiveTypeRegistry {
	public static final String ARCHIVE_TYPE_SELECT = "archiveType";
	public static final String DESTINATION_TYPE_SELECT = "destinationType";

	private ArchiveTypeRegistry() {
	}

	public static FileArchiveType getArchiveType(Integer id) throws ServerException {
		return FileArchiveTypes.forId(id);
	}

	public static DestinationType getDestinationType(Integer id) throws ServerException {
		DestinationType[] types = DestinationType.values();
		if (id == null || id.intValue() < 0 || id.intValue() >= types.length) {
			throw new ServerException("Unknown destination type " + id);
		}
		return types[id.intValue()];
	}

	public static SelectBox getArchiveTypeSelectBox() {
		SelectBox box = new SelectBox(ARCHIVE_TYPE_SELECT);
		FileArchiveType[] types = FileArchiveType.values();
		for (int i = 0; i < types.length; i++) {
			box.add(new SelectOption(types[i].ordinal(), types[i].getLabel()));
		}
		return box;
	}

	/**
	 * @return the destinations the user may choose: a local directory of the
	 *         server only for a super user
	 */
	public static SelectBox getDestinationTypeSelectBox(User user) {
		SelectBox box = new SelectBox(DESTINATION_TYPE_SELECT);
		DestinationType[] types = DestinationType.values();
		for (int i = 0; i < types.length; i++) {
			if (types[i] != DestinationType.LOCAL || user.isSuperUser()) {
				box.add(new SelectOption(types[i].ordinal(), types[i].getLabel()));
			}
		}
		return box;
	}
}
