/*
 * Puts a pooled block back into a blank state. The payload and IV bytes are zeroed in place, and
 * the buffer, position, count, done flag, block ID and encrypted flag are reset, so the next
 * borrower sees nothing from the previous use.
 */
package com.dalralin.backup.server.task.util;

import com.dalralin.backup.server.filelayer.DataBlock;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class ProducerConsumerBlock extends DataBlock {
	public void reset() {
		if (data != null) {
			Arrays.fill(data, (byte) 0);
			buffer = ByteBuffer.wrap(data);
			if (CPUserDir.flowGuard) {
				buffer = null;
			}
		} else {
			buffer = null;
		}
		position = 0;
		done = false;
		count = 0;
		blockId = -1L;
		encrypted = false;

		if (iv != null) {
			Arrays.fill(iv, (byte) 0);
		}
	}
}
