/*
 * Base for a pipeline stage that feeds a BlockBuffer2 writer. At construction it captures the
 * writer's backing array and ByteBuffer view and sets position and offset to zero; each subclass's
 * process call does the stage's work.
 */
package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.DataBlock;
import com.dalralin.util.ServerException;

import java.nio.ByteBuffer;

public abstract class BlockStage {
	protected BlockBuffer2 writer;
	protected int position;
	protected int offset;
	protected byte[] data;
	protected ByteBuffer dataBuffer;
	protected DataBlock block;

	public BlockStage(BlockBuffer2 writer) {
		this.writer = writer;
		reset();
	}

	private void reset() {
		this.block = new DataBlock();
		this.offset = 0;
		this.position = 0;
		this.data = this.writer.getBytes();
		this.dataBuffer = this.writer.getByteBuffer();
	}

	public abstract int process() throws ServerException;

	public BlockBuffer2 getWriter() {
		return this.writer;
	}

	public int getPosition() {
		return this.position;
	}
}
