package com.dalralin.backup.server.task.worker;

import com.dalralin.util.ServerException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * The streams a {@link ServerTaskWorker} sends to the agent before it runs its
 * command.
 */
public class SourceStreams {
	private SourceStreams() {
	}

	/**
	 * One stream: its name on the agent, its length and its data.
	 */
	public static abstract class StreamSource {
		private final String name;
		private final long length;

		protected StreamSource(String name, long length) {
			this.name = name;
			this.length = length;
		}

		public String getName() {
			return name;
		}

		public long getLength() {
			return length;
		}

		/**
		 * Opens the data; the worker closes it.
		 */
		public abstract InputStream openStream() throws ServerException;
	}

	/**
	 * A stream of bytes held in memory.
	 */
	public static class ByteSource extends StreamSource {
		private final byte[] data;

		public ByteSource(String name, byte[] data) {
			super(name, data.length);
			this.data = data;
		}

		public InputStream openStream() {
			return new ByteArrayInputStream(data);
		}
	}
}
