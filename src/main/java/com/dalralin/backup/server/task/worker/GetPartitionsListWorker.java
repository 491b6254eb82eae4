/*
 * Asks a host's agent for its disks and partitions and collects the answer in devices as
 * GetPartitionsListData entries. doWork connects to the host, or to a Host built from altHostName
 * when that is set. It sends a request code and the disk paths, receives one reply, disconnects,
 * and then parses the device records. Which fields a record contains depends on the agent protocol
 * version read from the socket. Callers read the results through getDevices and
 * getAgentProtVersion after doWork returns.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.net.AgentProtocol;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class GetPartitionsListWorker extends BaseTaskWorker implements
		Serializable {
	static final long serialVersionUID = 1L;

	public GetPartitionsListWorker(TaskSignal taskSignal, TaskRun taskRun,
			Host host, Vector diskDevicePaths) {
		super(taskSignal, taskRun);
		this.host = host;
		this.diskDevicePaths = diskDevicePaths;
	}

	public void doWork() throws ServerException, InterruptedException {
		int guard = loopGuard;

		long deviceCount = 0;
		String devicePath = null;

		String mountPoint = null;

		// altHostName changes only the connection target; the host type stored in each entry still
		// comes from host.
		Host targetHost = altHostName == null ? host : new Host(null,
				altHostName, -1, null);
		AgentSocket socket = null;

		try {
			socket = new AgentSocket(taskRun.getTask(), targetHost, true, false);
		} catch (CryptoException e) {
			throw new ServerException(e);
		}

		socket.requireVersion(65538L);

		// Kept in a field because the parser below branches on it and callers can read it
		// afterwards.
		agentProtVersion = socket.getAgentVersion();

		AgentProtocol protocol = new AgentProtocol(socket);
		protocol.begin();
		// Request layout: this code, the number of paths, then for each path its String length and
		// its getBytes() output in the platform default charset.
		protocol.writeLong(3790073582L);
		protocol.writeInt(diskDevicePaths.size());
		for (Object path : diskDevicePaths) {
			protocol.writeInt(((String) path).length());
			protocol.writeBytes(((String) path).getBytes());
			if (guard != 0) {
				break;
			}
		}
		protocol.finish();

		try {
			protocol.receive();
		} catch (CryptoException e) {
			throw new ServerException(e);
		}
		// The socket closes here, and parsing below reads from the reply that receive already took
		// in.
		socket.disconnect();
		// The expected reply code is one above the request code.
		protocol.expectReply(3790073583L);

		deviceCount = protocol.readUInt32();

		logger
				.info(new TaskLog4JMsg(taskRun.getTaskRunID(), ""
						+ deviceCount + logSuffix));

		// Maps each whole-disk path to its type, so the second pass can give partitions their
		// parent's type.
		Map<String, Integer> parentTypes = new HashMap();

		String parentDiskPath = null;
		boolean isEntireDisk = false;
		boolean isMounted = false;

		boolean isEnabled = false;

		long major = 0;
		long minor = 0;
		long size = 0;
		int type = 0;

		// Each record is read in a fixed order: path, whole-disk flag, mounted flag, then major,
		// minor, size and type as unsigned 32-bit values. From version 65542 onward, the mount
		// point, parent disk path and enabled flag follow.
		for (long index = 0; index < deviceCount; index++) {
			devicePath = protocol.readString();
			isEntireDisk = protocol.readBoolean();
			isMounted = protocol.readBoolean();
			major = protocol.readUInt32();
			minor = protocol.readUInt32();
			size = protocol.readUInt32();
			type = (int) protocol.readUInt32();

			if (isEntireDisk) {
				parentTypes.put(devicePath, type);
			}
			if (this.agentProtVersion >= 65542L) {
				mountPoint = protocol.readString();
				parentDiskPath = protocol.readString();
				isEnabled = protocol.readBoolean();
			}
			// Agents before 65542 send no parent path or enabled flag. A whole disk becomes its
			// own parent, and a partition keeps parentDiskPath from the last whole disk read
			// before it, because the variable is not reset per record. Every device counts as
			// enabled, and mountPoint stays null.
			if (this.agentProtVersion < 65542L || guard != 0) {

				if (isEntireDisk) {
					parentDiskPath = devicePath;
				}
				isEnabled = true;
			}
			// The size is scaled by 1024; for example, a reported 2048 is stored as 2097152.
			devices
					.add(new GetPartitionsListData(
							devicePath, parentDiskPath, mountPoint, isEntireDisk, isMounted,
							isEnabled, size * 1024L, type, major,
							minor, this.host.getHostType()));
			if (guard != 0) {
				break;
			}
		}
		// Runs after all disks are known. Entries of type 1 take the type of their parent disk. If
		// the parent path is not in the map, get returns null, and unboxing that for setParentType
		// throws NullPointerException.
		for (Object item : devices) {
			GetPartitionsListData data = (GetPartitionsListData) item;
			if (data.getType() == 1) {
				data.setParentType(parentTypes.get(data.getParentDiskPath()));
			}
			if (guard != 0) {
				break;
			}
		}
	}

	public Vector getDiskDevicePaths() {
		return diskDevicePaths;
	}

	public String getAltHostName() {
		return altHostName;
	}

	public void setAltHostName(String altHostName) {
		this.altHostName = altHostName;
	}

	public void setDiskDevicePaths(Vector diskDevicePaths) {
		this.diskDevicePaths = diskDevicePaths;
	}

	public Vector getDevices() {
		return devices;
	}

	public long getAgentProtVersion() {
		return agentProtVersion;
	}

	public Host getHost() {
		return host;
	}

	protected Host host;

	protected Vector diskDevicePaths;

	/**
	 * doWork fills this and never clears it, so a second doWork call appends a second set.
	 */
	protected Vector devices = new Vector();

	protected long agentProtVersion;

	protected String altHostName = null;

	private static Logger logger;
	static {

		logger = Logger.getLogger(GetPartitionsListWorker.class.getName());
	}

	private static final String logSuffix;
	static {
		// XOR-decodes the stored string with a five-value key
		char[] chars = "".toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:

				key = 52;

				break;

			case 1:

				key = 26;

				break;

			case 2:

				key = 59;

				break;

			case 3:

				key = 66;

				break;

			default:

				key = 88;

				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		logSuffix = new String(chars).intern();

	}
}
