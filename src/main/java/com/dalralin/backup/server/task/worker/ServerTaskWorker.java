/*
 * Streams a task's list of sources from the backup server to a remote agent over the agent
 * protocol. doWork picks the target host, opens an AgentSocket, checks the agent's version and
 * then runs runProtocol. runProtocol does the handshake and announces the source count. It then
 * calls sendSources, which opens each source in turn and hands it to sendStream, where the data
 * goes out as a header message followed by chunk messages that may be deflated. The socket and
 * protocol fields are shared state set inside doWork and cleared in its finally, and the target
 * fields are read only when doWork starts, so setTarget must run before it.
 */
package com.dalralin.backup.server.task.worker;

import com.jcraft.jzlib.ZStream;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.net.AgentProtocol;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.uuid.UUID;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ServerTaskWorker extends BaseTaskWorker {
	protected static Logger log;
	public static final int TYPE_FULL = 0;
	public static final int TYPE_INCREMENTAL = 1;
	public static final int TYPE_DIFFERENTIAL = 2;
	protected int mode;
	protected List sources;
	protected String remotePath;
	protected String label;
	protected long timeout;
	protected AgentSocket socket;
	protected AgentProtocol protocol;
	protected Host taskHost;
	protected Incremental incremental;
	/**
	 * Defaults to true in the constructor, in which case doWork uses the task's own host; with
	 * loopGuard at zero the uuid and name are then never consulted.
	 */
	protected boolean local;
	protected UUID hostUuid;
	protected String hostName;
	protected Host targetHost;
	/**
	 * Set only when doWork builds a new Host from hostName; it is passed on to the AgentSocket
	 * constructor.
	 */
	protected boolean hostCreated;
	protected boolean flag;
	protected String remoteId;
	protected String remoteVersion;
	/**
	 * Sizes both the read buffer and the compression buffer in sendStream, so each chunk carries
	 * at most 65536 bytes of source data; the buffers are allocated when a stream starts, so a
	 * change affects only later streams.
	 */
	protected int bufferSize = 65536;
	/**
	 * Optional lower bound on the agent version; null skips that check in doWork.
	 */
	protected Long minVersion;
	protected static final String defaultPropertyValue;
	public static final String propertyValue;
	protected static final String defaultPropertyName;
	public static final String propertyName;
	/**
	 * Message table indexed by the methods below; indices 0 to 22 are filled in the static block.
	 */
	private static final String[] strings;

	static {
		String[] values = new String[23];
		defaultPropertyName = fromXorChars(toXorChars(""));
		defaultPropertyValue = fromXorChars(toXorChars(""));
		values[0] = fromXorChars(toXorChars(""));
		values[1] = fromXorChars(toXorChars(""));
		values[2] = fromXorChars(toXorChars(""));
		values[3] = fromXorChars(toXorChars(""));
		values[4] = fromXorChars(toXorChars(""));
		values[5] = fromXorChars(toXorChars(""));
		values[6] = fromXorChars(toXorChars(""));
		values[7] = fromXorChars(toXorChars(""));
		values[8] = fromXorChars(toXorChars(""));
		values[9] = fromXorChars(toXorChars(""));
		values[10] = fromXorChars(toXorChars(""));
		values[11] = fromXorChars(toXorChars(""));
		values[12] = fromXorChars(toXorChars(""));
		values[13] = fromXorChars(toXorChars(""));
		values[14] = fromXorChars(toXorChars(""));
		values[15] = fromXorChars(toXorChars(""));
		values[16] = fromXorChars(toXorChars(""));
		values[17] = fromXorChars(toXorChars(""));
		values[18] = fromXorChars(toXorChars(""));
		values[19] = fromXorChars(toXorChars(""));
		values[20] = fromXorChars(toXorChars(""));
		values[21] = fromXorChars(toXorChars(""));
		values[22] = fromXorChars(toXorChars(""));
		strings = values;
		log = Logger.getLogger(ServerTaskWorker.class.getName());
		// Each property falls back to the matching default when the JVM has no such system
		// property.
		propertyValue = System.getProperty(fromXorChars(toXorChars("")), defaultPropertyValue);
		propertyName = System.getProperty(fromXorChars(toXorChars("")), defaultPropertyName);
	}

	/**
	 * Passes a null minVersion, so only the fixed version floor in doWork applies.
	 */
	public ServerTaskWorker(TaskSignal signal, TaskRun taskRun, String remotePath, int mode, List sources) {
		this(signal, taskRun, remotePath, mode, sources, (Long) null);

	}

	public ServerTaskWorker(TaskSignal signal, TaskRun taskRun, String remotePath, int mode, List sources, Long minVersion) {
		super(signal, taskRun);
		this.remotePath = remotePath;
		this.mode = mode;
		this.sources = sources;
		this.local = true;
		this.flag = false;
		this.minVersion = minVersion;

		// A null list becomes an empty Vector, so runProtocol can call sources.size() safely; it
		// then announces zero sources and skips sendSources.
		if (this.sources == null) {
			this.sources = new Vector();
		}

	}

	@Override
	public void doWork() throws ServerException {
		int guard = BaseTaskWorker.loopGuard;
		this.taskHost = this.taskRun.getHost();
		// Labeled block whose only job is to set targetHost; each successful branch leaves it with
		// break, and falling out of a branch moves on to the next way of choosing a host.
		resolveHost: {
			if (this.local) {
				this.targetHost = this.taskHost;
				if (guard == 0) {
					break resolveHost;
				}
			}

			// With no uuid, a name yields a fresh Host with a null id, -1 and an unlimited
			// Quota(-1); with neither a uuid nor a name there is no host to use, so the method
			// throws.
			if (this.hostUuid == null) {
				if (this.hostName != null) {
					this.targetHost = new Host(null, this.hostName, -1, new Quota(-1L));
					this.hostCreated = true;
					if (guard == 0) {
						break resolveHost;
					}
				}

				throw new ServerException(strings[10]);
			}

			try {
				// Both lookup failures, an OM error or a missing row, are wrapped in a
				// ServerException that carries the uuid.
				this.targetHost = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByPK(this.hostUuid);
			} catch (OMException e) {
				throw new ServerException(strings[11] + this.hostUuid + strings[13], e);
			} catch (OMNotFoundException e) {
				throw new ServerException(strings[12] + this.hostUuid + strings[15], e);
			}
		}

		try {
			this.socket = new AgentSocket(this.taskRun.getTask(), this.targetHost, true, this.hostCreated);
		} catch (CryptoException e) {
			throw new ServerException(e);
		}

		// Agents older than 65545 are logged and skipped: doWork disconnects and returns normally
		// rather than failing the task.
		if (this.socket.getAgentVersion() < 65545L) {
			log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[9]));
			if (this.socket != null) {
				this.socket.disconnect();
				this.socket = null;
				return;
			}
		}

		// Unlike the fixed floor above, a too-old agent under minVersion fails the task, and the
		// socket is disconnected before the throw.
		if (this.minVersion != null && this.socket.getAgentVersion() < this.minVersion) {
			this.socket.disconnect();
			this.socket = null;
			throw new ServerException(strings[14]);
		} else {
			this.protocol = new AgentProtocol(this.socket);

			try {
				this.runProtocol();
			} catch (ServerException e) {
				// The abort value is sent only while the channel is still open, and any failure in
				// sending it is swallowed so the caller sees the original exception.
				if (this.socket != null && this.socket.getChannel() != null && this.socket.getChannel().isOpen()) {
					// Tell the agent to abort; a failure here must not hide the original error.
					try {
						this.protocol.writeUInt32(3790074353L);
						this.protocol.send();
					} catch (ServerException abortError) {
						;
					}
				}

				throw e;
			} finally {
				// Runs on success and on failure, so socket is always null once doWork has
				// returned.
				if (this.socket != null) {
					this.socket.disconnect();
					this.socket = null;
				}

			}

		}
	}

	/**
	 * The order of the messages here must match what the agent expects: hello, then a reply that
	 * must begin with the expected value followed by the agent's id and version, then the source
	 * count, the source streams and the remote path, and finally a result word.
	 */
	protected void runProtocol() throws ServerException {
		log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[17]));
		this.protocol.beginMessage();
		this.protocol.writeUInt32(3790074350L);
		this.protocol.send();

		try {
			this.protocol.receive();
		} catch (CryptoException e) {
			throw new ServerException(e);
		}

		this.protocol.expectUInt32(3790074351L);
		this.remoteId = this.protocol.readString();
		this.remoteVersion = this.protocol.readString();
		log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[19] + this.remoteVersion + ""));
		this.protocol.beginMessage();
		this.protocol.writeUInt32(3790074352L);
		this.protocol.writeUInt32(this.sources.size());
		this.protocol.send();
		if (this.sources.size() > 0) {
			this.sendSources();
		}

		// Progress is reset after the sources are sent and before the remote path goes out.
		this.socket.resetProgress();
		this.protocol.beginMessage();
		this.protocol.writeString(this.remotePath);
		this.protocol.send();

		try {
			this.protocol.receive();
		} catch (CryptoException e) {
			throw new ServerException(e);
		}

		long result = this.protocol.readUInt32();
		// Only 3790071284 counts as success; 3790071283 gets its own error message, and any other
		// value gets a generic one.
		if (result != 3790071284L) {
			if (result == 3790071283L) {
				throw new ServerException(strings[16]);
			}

			throw new ServerException(strings[18]);
		}
	}

	protected void sendSources() throws ServerException {
		int guard = BaseTaskWorker.loopGuard;
		InputStream stream = null;
		// All three progress values start at 0 and never change, so sendStream computes a progress
		// of 0 for these sources and never calls updateProgress for them.
		double progressSpan = 0.0D;
		double progressDone = 0.0D;
		double progressEnd = 0.0D;
		double progressStart = 0 * progressSpan;
		if (this.socket.isVersionAtLeast(65547L)) {
			log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[22]));
		}

		Iterator iterator = this.sources.iterator();

		while (true) {
			if (iterator.hasNext()) {
				// Each list element must be a SourceStreams.StreamSource, or the cast throws.
				SourceStreams.StreamSource source = (SourceStreams.StreamSource) iterator.next();

				try {
					stream = source.openStream();
					if (stream == null) {
						throw new ServerException(strings[21]);
					}

					this.sendStream(source.getName(), source.getLength(), stream, progressSpan, progressStart, progressEnd, true);
				} finally {
					// A close failure is logged rather than thrown, so it cannot replace an
					// exception raised by sendStream.
					try {
						if (stream != null) {
							stream.close();
							stream = null;
						}
					} catch (Throwable closeError) {
						log.error(strings[20], closeError);
					}

				}

				// With loopGuard at zero the loop goes on to the next source; the method returns
				// once the iterator is exhausted.
				if (guard == 0) {
					continue;
				}
			}

			return;
		}
	}

	protected void sendStream(String name, long length, InputStream stream, double progressSpan, double progressStart, double progressEnd, boolean compress) throws ServerException {
		int guard = BaseTaskWorker.loopGuard;
		int lastProgress = 0;
		byte[] buffer = new byte[this.bufferSize];
		byte[] compressedBuffer = new byte[this.bufferSize];

		try {
			this.protocol.beginMessage();
			this.protocol.writeString(name);
			// Newer agents take the length as a 64-bit value.
			if (this.socket.getAgentVersion() > 65551L) {
				this.protocol.writeUInt64(length);
				if (guard != 0) {
					this.protocol.writeUInt32(length);
				}
			} else {
				this.protocol.writeUInt32(length);
			}

			this.protocol.send();
			log.info(new TaskLog4JMsg(this.taskRun.getTaskRunID(), strings[3] + name + strings[8] + Quota.getFriendlyDiskString(length) + ""));

			long totalRead = 0L;
			int read;
			// The loop runs until read returns -1; a read of 0 bytes gives a chunkLength of 0 and
			// sends nothing.
			while ((read = stream.read(buffer)) >= 0) {
				boolean compressed = false;
				totalRead += read;
				int chunkLength;
				// Never send more than the announced length.
				if (totalRead > length) {
					chunkLength = read - (int) (totalRead - length);
					if (guard != 0) {
						chunkLength = read;
					}
				} else {
					chunkLength = read;
				}

				if (chunkLength > 0) {
					int sendLength = chunkLength;
					byte[] sendBuffer = buffer;

					// A compressed chunk is used only if it is smaller than the raw one, for
					// example 65536 bytes shrinking to 20000. A compression exception is logged
					// and the raw chunk is sent instead.
					if (this.socket.isVersionAtLeast(65547L) && compress) {
						try {
							long compressedLength = inflateChunk(compressedBuffer, buffer, chunkLength);
							if (compressedLength > 0L && compressedLength < chunkLength) {
								sendBuffer = compressedBuffer;
								sendLength = (int) compressedLength;
								compressed = true;
							}
						} catch (ServerException e) {
							log.warn(strings[7]);
						}
					}

					this.protocol.beginMessage();
					this.protocol.writeUInt32(sendLength);
					// Agents at 65547 or newer also get the compressed flag and the uncompressed
					// size, so they can inflate the chunk.
					if (this.socket.isVersionAtLeast(65547L)) {
						this.protocol.writeBoolean(compressed);
						this.protocol.writeUInt32(chunkLength);
					}

					this.protocol.writeBytes(sendBuffer, 0, sendLength);
					this.protocol.send();
					// totalRead / length is integer division, so it is 0 until the whole length
					// has been read and 1 after that. length is nonzero here, because a zero
					// length never yields a positive chunkLength.
					double progressDelta = (int) (totalRead / length) * progressSpan;
					int progress = (int) Math.round(progressStart + progressDelta);
					// Progress is pushed only when it moves more than 5 points past the last value
					// sent.
					if (lastProgress + 5 < progress) {
						this.taskRun.updateProgress((int) Math.round(progressStart + progressDelta));
						lastProgress = progress;
					}
				}

				if (guard != 0) {
					break;
				}
			}

			// End-of-stream marker for agents that understand chunk flags.
			if (this.socket.isVersionAtLeast(65547L)) {
				this.protocol.beginMessage();
				// Older agents receive no end marker, so the announced length is the only end
				// signal they get.
				this.protocol.writeUInt32(-1L);
				this.protocol.send();
			}
		} catch (FileNotFoundException e) {
			throw new ServerException(strings[5] + name + strings[6], e);
		} catch (IOException e) {
			throw new ServerException(strings[4] + name + strings[6], e);
		}
	}

	/**
	 * Deflates {@code inputLength} bytes of {@code input} into {@code output}.
	 * Returns the compressed size, or -1 when deflate reports an error.
	 */
	private long inflateChunk(byte[] output, byte[] input, int inputLength) throws ServerException {
		ZStream zStream = new ZStream();
		zStream.next_in = input;
		zStream.avail_in = inputLength;
		zStream.next_out = output;
		zStream.avail_out = output.length;
		// Level 1 is JZlib's fastest compression setting.
		if (zStream.deflateInit(1) != 0) {
			throw new ServerException(strings[1]);
		} else {
			// Flush mode 4 (Z_FINISH) compresses the whole chunk in one call. Status 1
			// (Z_STREAM_END) means it finished. Status 0 (Z_OK) means the output buffer, which is
			// the same size as the input, filled up, as can happen with data that does not
			// compress, and that throws.
			int status = zStream.deflate(4);
			if (status != 1) {
				if (status == 0) {
					throw new ServerException(strings[2]);
				} else {
					return -1L;
				}
			} else if (zStream.deflateEnd() != 0) {
				throw new ServerException(strings[0]);
			} else {
				return zStream.total_out;
			}
		}
	}

	public int getBufferSize() {
		return this.bufferSize;
	}

	/**
	 * Only later calls to sendStream see the new size.
	 */
	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public UUID getHostUuid() {
		return this.hostUuid;
	}

	public void setHostUuid(UUID hostUuid) {
		this.hostUuid = hostUuid;
	}

	public String getHostName() {
		return this.hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public boolean isLocal() {
		return this.local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	/**
	 * Since local defaults to true, a caller must pass false for the uuid or name to be used.
	 */
	public void setTarget(boolean local, UUID hostUuid, String hostName) {
		this.setLocal(local);
		this.setHostUuid(hostUuid);
		this.setHostName(hostName);
	}

	/**
	 * Changes only a one-character input; longer strings pass through unchanged.
	 */
	private static char[] toXorChars(String value) {
		char[] chars = value.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 93);
		}

		return chars;
	}

	/**
	 * XORs each character in place with one of five keys, chosen by index mod 5, then interns the
	 * resulting string.
	 */
	private static String fromXorChars(char[] chars) {
		int index = 0;

		while (index < chars.length) {
			char key;
			switch (index % 5) {
				case 0:
					key = 111;
					break;
				case 1:
					key = 71;
					break;
				case 2:
					key = 112;
					break;
				case 3:
					key = 44;
					break;
				default:
					key = 93;
			}

			chars[index] = (char) (chars[index] ^ key);
			++index;
		}

		return (new String(chars)).intern();
	}
}
