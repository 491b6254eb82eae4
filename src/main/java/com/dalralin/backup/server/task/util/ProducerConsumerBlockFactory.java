/*
 * Commons-pool factory for ProducerConsumerBlock. makeObject allocates each block's backing array,
 * a ByteBuffer over that array and a 16-byte IV. passivateObject clears a block through reset when
 * it returns to the pool.
 */
package com.dalralin.backup.server.task.util;

import com.dalralin.util.crypto.CipherUtil;

import java.nio.ByteBuffer;

import org.apache.commons.pool.BasePoolableObjectFactory;

public class ProducerConsumerBlockFactory extends BasePoolableObjectFactory {
	public ProducerConsumerBlockFactory(int blockSize, int encType) {
		super();
		this.encType = encType;
		this.blockSize = blockSize;
	}

	public Object makeObject() throws Exception {
		ProducerConsumerBlock block = new ProducerConsumerBlock();

		byte[] bytes = null;
		ByteBuffer buffer = null;

		// For encType 1, the array gets CipherUtil.getCipherOverhead(1) extra bytes so it can hold
		// blockSize bytes plus that overhead. For example, blockSize 65536 with an overhead of 16
		// gives 65552 bytes.
		if (encType == 1) {
			bytes = new byte[blockSize
					+ CipherUtil.getCipherOverhead(1)];
		} else {
			bytes = new byte[blockSize];
		}
		buffer = ByteBuffer.wrap(bytes);
		block.setData(bytes);
		block.setPosition(0);
		block.setBuffer(buffer);
		block.setIv(new byte[16]);
		return block;
	}

	public void activateObject(Object obj) throws Exception {
		super.activateObject(obj);
	}

	/**
	 * Zeroing happens on return, so a block left idle in the pool holds no earlier data.
	 */
	public void passivateObject(Object obj) throws Exception {
		((ProducerConsumerBlock) obj).reset();
		super.passivateObject(obj);
	}

	private int blockSize;

	private int encType;
}
