/*
 * Declares operations on Incremental records scoped by a Set. Many lookups have both a BaseDevice
 * form and a Partition form. List queries return Records and take min and max; each single lookup
 * returns one Incremental and declares OMNotFoundException. The delete, remove and count methods,
 * and startNewIncrementalGroup, declare only OMException. The doGetNext and doGetPrevious methods
 * take an existing Incremental together with the Set and the device or partition.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.IncrementalGroup;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.om.Records;

/**
	The Client interface for the Peer class.
*/
public interface IncrementalPeerClient extends PeerClient {

	public int doDeleteAllBySet(Set set)
			throws OMException;

	/**
	 * Not scoped by a Set, unlike doGetAllSetBaseDevice below.
	 */
	public Records doGetAllByBaseDevice(BaseDevice baseDevice, int min, int max)
			throws OMException, com.dalralin.backup.server.om.OMNotFoundException ;

	public Records doGetAllByPartition(Partition partition, int min, int max)
			throws OMException, com.dalralin.backup.server.om.OMNotFoundException ;

	public Records doGetAllSet(Set set, int min, int max)
			throws OMException, com.dalralin.backup.server.om.OMNotFoundException ;

	public Records doGetAllSetBaseDevice(Set set, BaseDevice baseDevice, int min, int max)
			throws OMException, com.dalralin.backup.server.om.OMNotFoundException ;

	/**
	 * Adds a ScheduledTask argument to the Set and BaseDevice form.
	 */
	public Records doGetAllSetBaseDeviceScheduledTask(Set set, BaseDevice baseDevice, ScheduledTask scheduledTask, int min, int max)
			throws OMException, com.dalralin.backup.server.om.OMNotFoundException ;

	public Records doGetAllSetPartition(Set set, Partition partition, int min, int max)
			throws OMException, com.dalralin.backup.server.om.OMNotFoundException ;

	/**
	 * The id alone is not enough to call this; a Set and a BaseDevice must come with it.
	 */
	public Incremental doGetByPK(long incrementalId, Set set, BaseDevice baseDevice)
			throws OMException, com.dalralin.backup.server.om.OMNotFoundException ;

	/**
	 * Overload that takes the lookup inputs as plain values instead of objects: the incremental
	 * id, the set id, the base device String, and the host id as two longs named for its most and
	 * least significant parts.
	 */
	public Incremental doGetByPK(long incrementalId, long setId, java.lang.String baseDeviceId, long hostIdMostSignificant, long hostIdLeastSignificant)
			throws OMException, com.dalralin.backup.server.om.OMNotFoundException ;

	public Incremental doGetByPKIncludeDeleted(long incrementalId, Set set, BaseDevice baseDevice)
			throws OMException, com.dalralin.backup.server.om.OMNotFoundException ;

	public Incremental doGetFirstSetBaseDevice(Set set, BaseDevice baseDevice)
			throws OMException, com.dalralin.backup.server.om.OMNotFoundException ;

	public Incremental doGetFirstSetPartition(Set set, Partition partition)
			throws OMException, com.dalralin.backup.server.om.OMNotFoundException ;

	/**
	 * Takes the same inputs as doGetByPK(long, Set, BaseDevice) in a different order, with
	 * incrementalId last. Both exist, so check which one a call site uses.
	 */
	public Incremental doGetBySetBaseDeviceIncrementalID(Set set, BaseDevice baseDevice, long incrementalId)
			throws OMException, com.dalralin.backup.server.om.OMNotFoundException ;

	public Incremental doGetLastFinishedSetBaseDevice(Set set, BaseDevice baseDevice)
			throws OMException, com.dalralin.backup.server.om.OMNotFoundException ;

	public Incremental doGetLastFinishedSetPartition(Set set, Partition partition)
			throws OMException, com.dalralin.backup.server.om.OMNotFoundException ;

	public Incremental doGetLastSetBaseDevice(Set set, BaseDevice baseDevice)
			throws OMException, com.dalralin.backup.server.om.OMNotFoundException ;

	/**
	 * Returns a primitive long rather than an Incremental, so null cannot come back. Absence can
	 * show only as OMNotFoundException or as a number the implementation picks.
	 */
	public long doGetLastSet(Set set)
			throws OMException, com.dalralin.backup.server.om.OMNotFoundException ;

	/**
	 * groupId is a boxed Long, so null can be passed. This method takes one int limit rather than
	 * min and max.
	 */
	public Records doGetGroupSetByID(Set set, java.lang.Long groupId, int limit)
			throws OMException, com.dalralin.backup.server.om.OMNotFoundException ;

	public Incremental doGetLastSetPartition(Set set, Partition partition)
			throws OMException, com.dalralin.backup.server.om.OMNotFoundException ;

	/**
	 * Takes the current Incremental plus its Set and BaseDevice. The Partition form below mirrors
	 * it, and so do the two Previous methods.
	 */
	public Incremental doGetNextIncrementalSetBaseDevice(Incremental incremental, Set set, BaseDevice baseDevice)
			throws OMException, com.dalralin.backup.server.om.OMNotFoundException ;

	public Incremental doGetNextIncrementalSetPartition(Incremental incremental, Set set, Partition partition)
			throws OMException, com.dalralin.backup.server.om.OMNotFoundException ;

	public Incremental doGetPreviousIncrementalSetBaseDevice(Incremental incremental, Set set, BaseDevice baseDevice)
			throws OMException, com.dalralin.backup.server.om.OMNotFoundException ;

	public Incremental doGetPreviousIncrementalSetPartition(Incremental incremental, Set set, Partition partition)
			throws OMException, com.dalralin.backup.server.om.OMNotFoundException ;

	public int doRemoveAllFromScheduledTask(ScheduledTask scheduledTask)
			throws OMException;

	public int doSetIncrementalFlags(Incremental incremental, int flags, boolean enable)
			throws OMException, com.dalralin.backup.server.om.OMNotFoundException ;

	public int doSetIncrementalIsDeleted(Incremental incremental, boolean deleted)
			throws OMException, com.dalralin.backup.server.om.OMNotFoundException ;

	/**
	 * Declares only OMException, whereas getIncrementalGroup below also declares
	 * OMNotFoundException.
	 */
	public IncrementalGroup startNewIncrementalGroup(Set set)
			throws OMException;

	public IncrementalGroup getIncrementalGroup(Set set, java.lang.Long groupId)
			throws OMException, com.dalralin.backup.server.om.OMNotFoundException ;

	/**
	 * Both counts return long, not the int used by the delete, remove and set methods.
	 */
	public long doCountAllSetBaseDevice(Set set, BaseDevice baseDevice)
			throws OMException;

	public long doCountAllSetBaseDeviceByIncremental(Set set, BaseDevice baseDevice, long incrementalId)
			throws OMException;

}
