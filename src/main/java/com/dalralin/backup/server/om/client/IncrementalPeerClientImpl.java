/*
 * Implements the incremental peer client by handing each call straight to the static
 * IncrementalPeer method of the same name. Arguments pass through in the order received, and the
 * peer's result comes back unchanged. The class keeps no state of its own, so any validation,
 * caching or ordering belongs to the peer. LocalPeerClientFactory installs it as its incremental
 * client. Two methods depart from pure pass-through: doSetIncrementalIsDeleted and
 * doSetIncrementalFlags report 0 themselves instead of a peer result, and doSetIncrementalFlags
 * first splits its Incremental into the key parts the peer takes.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.IncrementalGroup;
import com.dalralin.backup.server.om.IncrementalPeer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.om.Records;

public class IncrementalPeerClientImpl extends PeerClientImpl implements IncrementalPeerClient {
	/**
	 * The delete count comes straight from the peer, and only OMException is declared, so there is
	 * no not-found case for a set with nothing to delete.
	 */
	public int doDeleteAllBySet(Set argSet) throws OMException {
		return IncrementalPeer.doDeleteAllBySet(argSet);
	}

	/**
	 * The two trailing ints reach the peer in the order they arrive, so their positional meaning
	 * is whatever the peer defines; each list query below follows the same rule.
	 */
	public Records doGetAllByBaseDevice(BaseDevice argBaseDevice, int argFlags, int argFlags1)
			throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetAllByBaseDevice(argBaseDevice, argFlags, argFlags1);
	}

	public Records doGetAllByPartition(Partition argPartition, int argFlags, int argFlags1)
			throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetAllByPartition(argPartition, argFlags, argFlags1);
	}

	public Records doGetAllSet(Set argSet, int argFlags, int argFlags1)
			throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetAllSet(argSet, argFlags, argFlags1);
	}

	public Records doGetAllSetBaseDevice(Set argSet, BaseDevice argBaseDevice,
			int argFlags, int argFlags1) throws OMException,
			OMNotFoundException {
		return IncrementalPeer.doGetAllSetBaseDevice(argSet, argBaseDevice, argFlags, argFlags1);
	}

	public Incremental doGetBySetBaseDeviceIncrementalID(Set argSet,
			BaseDevice argBaseDevice, long argLong) throws OMException,
			OMNotFoundException {
		return IncrementalPeer.doGetBySetBaseDeviceIncrementalID(argSet, argBaseDevice, argLong);
	}

	public Records doGetAllSetBaseDeviceScheduledTask(Set argSet,
			BaseDevice argBaseDevice, ScheduledTask argScheduledTask,
			int argFlags, int argFlags1) throws OMException,
			OMNotFoundException {
		return IncrementalPeer.doGetAllSetBaseDeviceScheduledTask(argSet, argBaseDevice, argScheduledTask, argFlags, argFlags1);
	}

	public Records doGetAllSetPartition(Set argSet, Partition argPartition,
			int argFlags, int argFlags1) throws OMException,
			OMNotFoundException {
		return IncrementalPeer.doGetAllSetPartition(argSet, argPartition, argFlags, argFlags1);
	}

	/**
	 * Two doGetByPK overloads sit side by side. This one takes the Set and BaseDevice objects, and
	 * the next takes four longs and a String, passed to the peer untouched, for callers that hold
	 * only stored key values.
	 */
	public Incremental doGetByPK(long argLong, Set argSet, BaseDevice argBaseDevice)
			throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetByPK(argLong, argSet, argBaseDevice);
	}
	public Incremental doGetByPK(long argLong, long argLong1, String argString, long argLong2, long argLong3) throws OMException, OMNotFoundException{
		return IncrementalPeer.doGetByPK(argLong,argLong1,argString,argLong2,argLong3);
	}
	/**
	 * Uses the same key as doGetByPK but is routed to the peer's IncludeDeleted lookup.
	 */
	public Incremental doGetByPKIncludeDeleted(long argLong, Set argSet,
			BaseDevice argBaseDevice) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetByPKIncludeDeleted(argLong, argSet, argBaseDevice);
	}

	public Incremental doGetFirstSetBaseDevice(Set argSet,
			BaseDevice argBaseDevice) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetFirstSetBaseDevice(argSet, argBaseDevice);
	}

	public Incremental doGetFirstSetPartition(Set argSet, Partition argPartition)
			throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetFirstSetPartition(argSet, argPartition);
	}

	public Incremental doGetLastFinishedSetBaseDevice(Set argSet,
			BaseDevice argBaseDevice) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetLastFinishedSetBaseDevice(argSet, argBaseDevice);
	}

	public Incremental doGetLastFinishedSetPartition(Set argSet,
			Partition argPartition) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetLastFinishedSetPartition(argSet, argPartition);
	}

	public Incremental doGetLastSetBaseDevice(Set argSet,
			BaseDevice argBaseDevice) throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetLastSetBaseDevice(argSet, argBaseDevice);
	}
	
	/**
	 * Unlike the neighbouring getters, it returns a primitive long rather than an Incremental.
	 */
	public long doGetLastSet(Set set)
			throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetLastSet(set);
	}
	
	public Records doGetGroupSetByID(Set argSet,Long argLong, int argFlags)
			throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetGroupSetByID(argSet,argLong,argFlags);
	}
	
	public Incremental doGetLastSetPartition(Set argSet, Partition argPartition)
			throws OMException, OMNotFoundException {
		return IncrementalPeer.doGetLastSetPartition(argSet, argPartition);
	}

	/**
	 * The reference Incremental and the set and device are passed separately, and nothing here
	 * checks that the Incremental belongs to that set and device; the previous and partition
	 * variants work the same way.
	 */
	public Incremental doGetNextIncrementalSetBaseDevice(Incremental argIncremental,
			Set argSet, BaseDevice argBaseDevice) throws OMException,
			OMNotFoundException {
		return IncrementalPeer.doGetNextIncrementalSetBaseDevice(argIncremental, argSet, argBaseDevice);
	}

	public Incremental doGetNextIncrementalSetPartition(Incremental argIncremental,
			Set argSet, Partition argPartition) throws OMException,
			OMNotFoundException {
		return IncrementalPeer.doGetNextIncrementalSetPartition(argIncremental, argSet, argPartition);
	}

	public Incremental doGetPreviousIncrementalSetBaseDevice(Incremental argIncremental,
			Set argSet, BaseDevice argBaseDevice) throws OMException,
			OMNotFoundException {
		return IncrementalPeer.doGetPreviousIncrementalSetBaseDevice(argIncremental, argSet, argBaseDevice);
	}

	public Incremental doGetPreviousIncrementalSetPartition(Incremental argIncremental,
			Set argSet, Partition argPartition) throws OMException,
			OMNotFoundException {
		return IncrementalPeer.doGetPreviousIncrementalSetPartition(argIncremental, argSet, argPartition);
	}

	public int doRemoveAllFromScheduledTask(
			ScheduledTask argScheduledTask) throws OMException {
		return IncrementalPeer.doRemoveAllFromScheduledTask(argScheduledTask);
	}

	/**
	 * The boolean is forwarded and the result is always 0, whatever the peer did, so failure shows
	 * only through the declared exceptions and never through the return value.
	 */
	public int doSetIncrementalIsDeleted(Incremental argIncremental,
			boolean argBoolean) throws OMException, OMNotFoundException {
		IncrementalPeer.doSetIncrementalIsDeleted(argIncremental, argBoolean);
		return 0;
	}

	public long doCountAllSetBaseDevice(Set set,BaseDevice base) throws OMException {
		return IncrementalPeer.doCountAllSetBaseDevice(set,base);
	}
	public long doCountAllSetBaseDeviceByIncremental(Set set,BaseDevice base,long argLong) throws OMException {
		return IncrementalPeer.doCountAllSetBaseDeviceByIncremental(set,base,argLong);
	}
	public IncrementalGroup startNewIncrementalGroup(Set set)
			throws OMException {
		return IncrementalPeer.startNewIncrementalGroup(set);
	}

	public IncrementalGroup getIncrementalGroup(Set set,Long groupID)
			throws OMException, OMNotFoundException {
		return IncrementalPeer.getIncrementalGroup(set, groupID);
	}
	
	/**
	 * Unpacks the Incremental with getIncrementalID(), getSet() and getDevice() and passes those
	 * along with flags and value. A null incremental therefore throws NullPointerException here,
	 * before the peer is reached. It always returns 0.
	 */
	public int doSetIncrementalFlags(Incremental incremental, int flags, boolean value)
			throws OMException, OMNotFoundException {
		IncrementalPeer.doSetIncrementalFlags(incremental.getIncrementalID(),incremental.getSet(),incremental.getDevice(),flags,value);
		return 0;
	}
}
