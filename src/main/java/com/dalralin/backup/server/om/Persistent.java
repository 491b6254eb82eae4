/*
 * Declares new and modified flags and a save for persistable objects.
 */
package com.dalralin.backup.server.om;

public interface Persistent {
	boolean isModified();
	boolean isNew();
	void setNew(boolean b);
	void setModified(boolean b);
	void save() throws OMException;
}
