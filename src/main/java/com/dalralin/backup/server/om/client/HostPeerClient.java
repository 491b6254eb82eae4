/*
 * Declares the host operations a client can request. These are counts by Volume; list queries that
 * return Records and take min and max; single-Host lookups by UUID, host name or description; and
 * updates of usage, flags, description, deletion mark, public key and last-backup fields.
 * HostPeerClientImpl below serves every method from HostPeer's static methods.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.HostsFilter;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.math.BigInteger;
import java.util.Date;

public interface HostPeerClient extends PeerClient {
   /**
    * In HostPeerClientImpl, doChangeUsage and the other int-returning doSet, doSync and doUpdate
    * methods always return 0. Callers therefore learn of failure only through the declared
    * exceptions, not from the number.
    */
   int doChangeUsage(Host host, long usage) throws OMException, OMNotFoundException;

   /**
    * The three count methods declare only OMException, unlike the lookups.
    */
   int doCountHostsByVolume(Volume volume) throws OMException;

   int doCountHostsByVolumeAndType(Volume volume, int type) throws OMException;

   int doCountHostsByVolumeAndFlags(Volume volume, int flags) throws OMException;

   Records doGetAllByUser(UUID userId, int min, int max) throws OMException, com.dalralin.backup.server.om.OMNotFoundException;

   Records doGetAllOrderByDescription(int min, int max) throws OMException, OMNotFoundException;

   Records doGetAllOrderByHostName(int min, int max) throws OMException, OMNotFoundException;

   Records doGetByFlags(int flags, int min, int max) throws OMException, OMNotFoundException;

   Host doGetByDescription(String description) throws OMException, OMNotFoundException;

   Host doGetByHostName(String hostName) throws OMException, OMNotFoundException;

   Records doGetByModulusAndPublicExponent(BigInteger modulus, long publicExponent, int min, int max) throws OMException, OMNotFoundException;

   Records doGetByNotFlags(int flags, int min, int max) throws OMException, OMNotFoundException;

   Host doGetByPK(UUID id) throws OMException, OMNotFoundException;

   Host doGetByPKIncludeDeleted(UUID id) throws OMException, OMNotFoundException;

   /**
    * Each ExcludeHost variant takes a second Host, which is passed to HostPeer together with the
    * name or description.
    */
   Host doGetByHostNameExcludeHost(String hostName, Host excludedHost) throws OMException, OMNotFoundException;

   Host doGetByDescriptionExcludeHost(String description, Host excludedHost) throws OMException, OMNotFoundException;

   Records doGetByVolume(Volume volume, int min, int max) throws OMException, OMNotFoundException;

   Host doLoadUsageAndQuota(Host host) throws OMException, OMNotFoundException;

   int doSetDescription(UUID hostId, String description) throws OMException, OMNotFoundException;

   int doSetHostFlags(UUID hostId, int flags, boolean enable) throws OMException, OMNotFoundException;

   int doSetHostIsDeleted(UUID hostId, boolean deleted) throws OMException, OMNotFoundException;

   int doSyncDiskUsageWithSets(Host host) throws OMException;

   int doUpdatePublicKey(Host host) throws OMException, OMNotFoundException;

   /**
    * This is the only method without the do prefix, and it takes no arguments, not even min and
    * max.
    */
   Records getAllHostInitNotDoneHosts() throws OMException, OMNotFoundException;

   int doUpdateLastBackupTaskFields(UUID hostId, Date date, int status, long value) throws OMException, com.dalralin.backup.server.om.OMNotFoundException;

   int doSetNullDescriptionToHostName() throws OMException;

   /**
    * Takes its criteria as one HostsFilter object plus min and max, instead of separate
    * parameters.
    */
   Records doGetByHostsFilter(HostsFilter filter, int min, int max) throws OMException, OMNotFoundException;
}
