package com.dalralin.backup.server.task.util;

import java.io.Serializable;

/**
 * A directory a control panel user may browse and restore, as the agent
 * reports it: the user's home directory, the directory the user is jailed
 * to, and the two permission strings.
 */
public class CPUserDir implements Serializable {
	private static final long serialVersionUID = 1L;

	public static boolean flowGuard = false;

	private String home;
	private String chroot;
	private String bbPerms;
	private String symPerms;

	public CPUserDir(String home, String chroot, String bbPerms, String symPerms) {
		this.home = home;
		this.chroot = chroot;
		this.bbPerms = bbPerms;
		this.symPerms = symPerms;
	}

	/**
	 * @return the device the directory is on: the root the user is jailed to
	 */
	public String getDevice() {
		return chroot;
	}

	/**
	 * @return the path of the directory on its device
	 */
	public String getPathInDevice() {
		return home;
	}

	/**
	 * @return the last element of the directory's path
	 */
	public String getName() {
		String path = home;
		while (path.length() > 1 && path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		int slash = path.lastIndexOf('/');
		return (slash >= 0 && slash < path.length() - 1) ? path.substring(slash + 1) : path;
	}
}
