/*
 * Lets a task expose its set ID and hold a passphrase.
 */
package com.dalralin.backup.server.task;

public interface TaskForSet {
	void setPassphrase(String passphrase);
	String getPassphrase();
	long getSetID();
	boolean supportsRecurrenceWhenEncrypted();
}
