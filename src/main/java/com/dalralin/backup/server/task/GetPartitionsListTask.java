/*
 * Reconciles the server's stored disk and partition records for a host with the device list that a
 * worker gathers from the host's agent. executeTask builds a GetPartitionsListWorker from the
 * run's host and the requested device paths, and runs it between two interrupt checks.
 * processWorkerResult then loads every stored disk and partition of the host, and updates or
 * creates a record for each reported device. Stored devices the worker did not report are deleted
 * unless they have backups in any set. A ServerException from the worker or the record layer is
 * logged and puts the run into the error state rather than propagating.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.GetPartitionsListData;
import com.dalralin.backup.server.task.worker.GetPartitionsListWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class GetPartitionsListTask extends Task implements Serializable {

	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(GetPartitionsListTask.class.getName());
	public static final int TYPE = 0;
	public static final String NAME = decode("");
	public static final String DESCRIPTION = decode("");
	/**
	 * The task's own type value is the one permission a caller needs.
	 */
	public static final int[] REQUIRED_PERMISSIONS = { TYPE };
	/**
	 * Never null after construction; handed to the worker as the device paths to report on.
	 */
	protected Vector diskDevicePaths; // device list to update
	/**
	 * Passed to the worker only when non-null.
	 */
	protected String altHostname;

	// log and error message texts, stored encoded
	private static final String[] strings = {
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode("")
	};

	// XORs each character with a repeating five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		// The key is picked by position modulo five, so positions 0 and 5 share a key; applying
		// the same XOR twice restores the input.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 85;
					break;
				case 1:
					key = 19;
					break;
				case 2:
					key = 67;
					break;
				case 3:
					key = 75;
					break;
				default:
					key = 120;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal decoded texts share one String instance.
		return new String(chars).intern();
	}

	public GetPartitionsListTask(Vector diskDevicePaths) {
		this.diskDevicePaths = diskDevicePaths;
		// A null argument becomes an empty Vector, so the worker never receives null.
		if (this.diskDevicePaths == null) {
			this.diskDevicePaths = new Vector();
		}
	}

	public GetPartitionsListTask() {
		this(null);
	}

	protected TaskRun executeTask() throws com.dalralin.util.ServerException, InterruptedException {

		try {
			GetPartitionsListWorker worker = new GetPartitionsListWorker(getSignal(), run, this.run.getHost(), this.diskDevicePaths);
			if (this.altHostname != null) {
				worker.setAltHostName(this.altHostname);
			}

			// Checked before the worker runs, so a run cancelled while queued does no agent work.
			this.getSignal().checkInterrupt();

			try {
				worker.doWork();
				logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), strings[2]));
			} catch (DirtyException de) {
				taskError(de);
				throw de;
			} catch (ServerException se) {
				taskError(se);
				throw se;
			}

			// Checked again so a run cancelled during the worker call leaves stored records
			// untouched.
			this.getSignal().checkInterrupt();
			processWorkerResult(worker);
			
		} catch (ServerException e) {
			logger.error(new TaskLog4JMsg(this.run.getTaskRunID(), e.getMessage()));
			logger.error(strings[1], e);
			setStateError();
		}

		// Any run state other than -1 is marked finished OK, so this runs after both the success
		// path and the caught-error path.
		if (this.run.getRunState() != -1) {
			setStateFinishedOK();
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), strings[0]));
		}

		return this.run;
	}

	/**
	 * The task holds nothing between steps, so cleanup only returns the run.
	 */
	protected com.dalralin.backup.server.om.TaskRun cleanupTask() throws com.dalralin.util.ServerException, InterruptedException {
		return this.run;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(NAME);
		return sb.toString();
	}

	public String getTaskName() {
		return NAME;
	}

	public String getTaskDescription() {
		return DESCRIPTION;
	}

	public String getClassName() {
		return GetPartitionsListTask.class.getName();
	}

	public int getTaskType() {
		return TYPE;
	}

	public boolean needsTaskLock() {
		return false;
	}

	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}

	public String getAltHostname() {
		return this.altHostname;
	}

	public void setAltHostname(String altHostname) {
		this.altHostname = altHostname;
	}
	
	/**
	 * Returns the host's stored disks followed by its stored partitions, as a list that is never
	 * null but may be empty.
	 */
	protected Records getDeviceList( Host h ) throws ServerException{
		
		// get the devices we have right now to reconcile our list with whats on the agent node
		Records d1 = null;
		Records d2 = null;
		Records devices = new Records();
		try {
			// Offset 0 with a count of Integer.MAX_VALUE asks for every disk of the host; a
			// not-found result leaves d1 null, so a host with no disks adds nothing.
			d1 = PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetAllHost(h, 0, Integer.MAX_VALUE);
		} catch (OMNotFoundException e) {	}
		try {
			d2 = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetAllHost(h, 0, Integer.MAX_VALUE);
		} catch (OMNotFoundException e) {	}
		if( d1 != null ) {
			devices.addAll( d1 );
		}
		if( d2 != null ) {
			devices.addAll( d2 );
		}
		
		return( devices );
	}
	
	/**
	 * The stored list acts as a to-delete set: each reported path is struck from it, and whatever
	 * remains is deleted. For example, with stored A, B and C and reported A and C, only B is
	 * deleted.
	 */
	protected void processWorkerResult( GetPartitionsListWorker worker )throws ServerException{
		
        Host h = worker.getHost();
		Records devices = getDeviceList(h);
		
		Vector wDevices = worker.getDevices();
		int cnt = wDevices.size(); // cache
		for( int x = 0; x < cnt; x++ ) {
			
			GetPartitionsListData g = (GetPartitionsListData) wDevices.get(x);
			// Removed before any type check, so a reported partition that is skipped below is
			// still spared from deletion.
			removeFromDeviceList( devices, g.getDevicePath() ); // we are processing this device
			
			
			if( g.isEntireDisk()) {
				// Agents at protocol 65542 or later supply a disk type; for older agents the type
				// is fixed at 2.
				if( worker.getAgentProtVersion() >= 65542L ) {
					addDisk(h, g.getDevicePath(), g.getMajor(), g.getMinor(), g.getSizeInBlocks(), g.getType(), g.isEnabled());
				} else {
					addDisk(h, g.getDevicePath(), g.getMajor(), g.getMinor(), g.getSizeInBlocks(), 2, g.isEnabled());
				}
			} else {
				// Type 0 partitions are logged and neither created nor updated.
				if( g.getType() == 0 ) {
					logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), strings[4] + g.getDevicePath() + strings[3]));
					continue;
				}

				addPartition(h, g.getDevicePath(), g.getMountPoint(), g.getParentDiskPath(), g.isMounted(), g.getMajor(),g.getMinor(), g.getSizeInBlocks(), g.getType(), g.isEnabled());
			}
		}
		
		// Devices left here were not reported by the agent.
		removeDevices( devices ); // all devices processed
		
	}
	
	/**
	 * Updates the type and size of an existing disk, or creates the disk when the lookup finds
	 * none.
	 */
	private void addDisk( Host h, String devicePath, long major, long minor, long sizeInBlocks, int deviceType, Boolean enabled )throws ServerException{
		
		// An invalid type is rejected before any lookup, so no record is touched.
		if( !Disk.isValidDisk(deviceType) ) {
			throw( new ServerException(strings[20] + deviceType + strings[14] ) );
		}
		
		try {
			Disk d = PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetByPK( devicePath, h);
			if( d.getDeviceType() != deviceType ) {
				d.setDeviceType( deviceType );
			}
			if( d.getSize() != sizeInBlocks ) {
				d.setSize( sizeInBlocks );
			}
            // The modified flag only picks the log message; save is called either way.
            if( d.isModified() ) {
			    logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), strings[13] + devicePath + strings[7]));
            } else {
                logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), strings[22] + devicePath + strings[6]));
            }
			d.save();
		} catch (OMNotFoundException e) {
			// disk has not been discovered, add it to the list
			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), strings[18] + devicePath + strings[21]));
			// The enabled flag is applied only to a newly created disk; an existing disk keeps its
			// stored flag.
			Disk newDevice = new Disk( devicePath, h, deviceType, enabled);
			try {
				newDevice.save();
			} catch (OMException e1) {
				throw( new ServerException(strings[17] + devicePath + strings[14], e1 ) );
			}
		} catch (OMException e) {
			throw( new ServerException(strings[19],e) );
		} catch (NullPointerException e) {
			if( logger.isDebugEnabled() ) {
				logger.debug(strings[5]);
			}
		}
	}
	
	/**
	 * Only the first record with a matching path is removed. Returning right after the removal
	 * keeps the iterator from being used on the changed list.
	 */
	private void removeFromDeviceList( Records devices, String devicePath ) {
		
		Iterator itr = devices.iterator();
		while( itr.hasNext() ) {
			BaseDevice b = (BaseDevice) itr.next();
			if( b.getDevicePath().equals( devicePath ) ) {
				devices.remove( b );
				return;
			}
		}
		
	}
	
	private void removeDevices( Records devices ){
		Iterator itr = devices.iterator();
		while( itr.hasNext() ) {
			BaseDevice b = (BaseDevice) itr.next();
			try {
                // Devices with backups in any set are kept even though the agent no longer reports
                // them.
                if( !b.hasBackupsInAnySet() ) {
				    PeerClientFactory.getPeerClientFactory().getPeerClient().doDelete(b);
                    }

			} catch (OMException e) {
				logger.error(strings[15] + b.getDevicePath() + strings[16],e);
			}			
		}
	}
	
	/**
	 * Updates the mount point, file system type, parent path, size and device type of an existing
	 * partition, or creates the partition when the lookup finds none.
	 */
	private void addPartition( Host h, String devicePath, String mountPoint, String parentDevicePath, boolean mounted, long major, long minor, long sizeInBlocks, int fsType, boolean enabled ) throws ServerException {
		
		logger.info(devicePath + strings[10] + fsType );
		
		try {
			Partition p = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(devicePath,h);
			if( !p.getDeviceMountPoint().equals( mountPoint ) ) {
				p.setDeviceMountPoint( mountPoint );
			}
			if( p.getFSType() != fsType ) {
				p.setFSType( fsType );
			}
			
			// A stored null parent counts as a change and is replaced.
			if( p.getParentDevicePath() == null || !p.getParentDevicePath().equals( parentDevicePath ) ) {
				p.setParentDevicePath( parentDevicePath );
			}
			
			if( p.getSize() != sizeInBlocks ) {
				p.setSize( sizeInBlocks );
			}
			
			if( p.getDeviceType() != 1 ) { // Partitions devTYPE always 1
				p.setDeviceType( 1 );
			}
            if( p.isModified() ) {
			    logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), strings[13] + devicePath + strings[7]));
            } else {
                logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), strings[13] + devicePath + strings[6]));
            }
			p.save();
			
			
		} catch (OMNotFoundException e) {
			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), strings[8] + devicePath + "" + (mounted ? "" : strings[11])));
			// Enabled and size are set after construction; an existing partition keeps its stored
			// enabled flag.
			Partition p = new Partition(devicePath, h, parentDevicePath, fsType, mountPoint);
			p.setEnabled( enabled );
			p.setSize( sizeInBlocks );
			try {
				p.save();
			} catch (OMException e1) {
				throw( new ServerException(strings[9] + devicePath + strings[14], e1 ) );
			}
		} catch (OMException e) {
			throw( new ServerException(strings[12],e) );
		} catch (NullPointerException e){
			if( logger.isDebugEnabled() ) {
				logger.debug(strings[5]);
			}
		}
	}
	
	
}
