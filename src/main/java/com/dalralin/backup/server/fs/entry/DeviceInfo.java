/*
 * Reads device details from an item. A mode type nibble (mask 0xf000) of 0x2000 marks a character
 * device and 0x6000 marks a block device, and the low 16 flag bits split into an 8-bit major and
 * minor.
 */
package com.dalralin.backup.server.fs.entry;

import com.dalralin.backup.server.fs.FileAttributes;

public class DeviceInfo implements FileAttributes {
	private boolean blockDevice = false;
	private boolean charDevice = false;
	private int major;
	private int minor;

	public DeviceInfo(Item aEntry) {
		if ((aEntry.getMode() & 0xf000) == 0x2000)
			charDevice = true;
		if ((aEntry.getMode() & 0xf000) == 0x6000)
			blockDevice = true;
		// For example, flag bits 0x0803 give major 8 and minor 3.
		major = (aEntry.getFlagBits() & 0xff00) >> 8;
		minor = aEntry.getFlagBits() & 0xff;
	}

	@Override
	public boolean isReadable() {
		return blockDevice;
	}

	@Override
	public boolean isWritable() {
		return charDevice;
	}

	@Override
	public int getMode() {
		return major;
	}

	@Override
	public int getSize() {
		return minor;
	}
}
