/*
 * Holds one protected int index that starts at -1 until assigned.
 */
package com.dalralin.backup.server.filelayer.cache2;

public class IndexHolder {
	protected int index = -1;
}
