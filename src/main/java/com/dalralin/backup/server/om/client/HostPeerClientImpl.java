/*
 * Implements HostPeerClient by calling the static HostPeer method of the same name for each
 * operation. Query and count methods return the peer's value as it comes. The eight methods whose
 * bodies end in return 0 ignore any result of their peer call and report 0 instead, so their int
 * carries no information. A failure in those eight can surface only as a thrown OMException or
 * OMNotFoundException. No state is kept here, and no argument is checked before it is passed on.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.HostPeer;
import com.dalralin.backup.server.om.HostsFilter;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.math.BigInteger;
import java.util.Date;

public class HostPeerClientImpl extends PeerClientImpl implements HostPeerClient {
   @Override
   public int doChangeUsage(Host host, long usage) throws OMException, OMNotFoundException {
      // Any value HostPeer.doChangeUsage may return is ignored. The 0 below is fixed, so a caller
      // cannot read success or a count from it.
      HostPeer.doChangeUsage(host, usage);
      return 0;
   }

   @Override
   public int doCountHostsByVolume(Volume volume) throws OMException {
      // Unlike the update methods, counts come back from the peer unchanged.
      return HostPeer.doCountHostsByVolume(volume);
   }

   @Override
   public int doCountHostsByVolumeAndType(Volume volume, int type) throws OMException {
      return HostPeer.doCountHostsByVolumeAndType(volume, type);
   }

   @Override
   public Records doGetAllByUser(UUID userId, int min, int max) throws OMException, com.dalralin.backup.server.om.OMNotFoundException {
      return HostPeer.doGetAllByUser(userId, min, max);
   }

   @Override
   public Records doGetAllOrderByHostName(int min, int max) throws OMException, OMNotFoundException {
      return HostPeer.doGetAllOrderByHostName(min, max);
   }

   @Override
   public Records doGetAllOrderByDescription(int min, int max) throws OMException, OMNotFoundException {
      return HostPeer.doGetAllOrderByDescription(min, max);
   }

   @Override
   public Records doGetByFlags(int flags, int min, int max) throws OMException, OMNotFoundException {
      return HostPeer.doGetByFlags(flags, min, max);
   }

   @Override
   public Host doGetByHostName(String hostName) throws OMException, OMNotFoundException {
      return HostPeer.doGetByHostName(hostName);
   }

   @Override
   public Host doGetByDescription(String description) throws OMException, OMNotFoundException {
      return HostPeer.doGetByDescription(description);
   }

   @Override
   public Records doGetByModulusAndPublicExponent(BigInteger modulus, long publicExponent, int min, int max) throws OMException, OMNotFoundException {
      // The modulus and publicExponent go to the peer as given; the BigInteger reference is passed
      // on without being checked here.
      return HostPeer.doGetByModulusAndPublicExponent(modulus, publicExponent, min, max);
   }

   @Override
   public Records doGetByNotFlags(int flags, int min, int max) throws OMException, OMNotFoundException {
      return HostPeer.doGetByNotFlags(flags, min, max);
   }

   @Override
   public Host doGetByPK(UUID id) throws OMException, OMNotFoundException {
      return HostPeer.doGetByPK(id);
   }

   @Override
   public Host doGetByPKIncludeDeleted(UUID id) throws OMException, OMNotFoundException {
      return HostPeer.doGetByPKIncludeDeleted(id);
   }

   @Override
   public Records doGetByVolume(Volume volume, int min, int max) throws OMException, OMNotFoundException {
      return HostPeer.doGetByVolume(volume, min, max);
   }

   @Override
   public Host doGetByHostNameExcludeHost(String hostName, Host excludedHost) throws OMException, OMNotFoundException {
      // excludedHost is forwarded as it is, so a null one reaches HostPeer unchanged.
      return HostPeer.doGetByHostNameExcludeHost(hostName, excludedHost);
   }

   @Override
   public Host doGetByDescriptionExcludeHost(String description, Host excludedHost) throws OMException, OMNotFoundException {
      return HostPeer.doGetByDescriptionExcludeHost(description, excludedHost);
   }

   @Override
   public Host doLoadUsageAndQuota(Host host) throws OMException, OMNotFoundException {
      return HostPeer.doLoadUsageAndQuota(host);
   }

   @Override
   public int doSetHostFlags(UUID hostId, int flags, boolean enable) throws OMException, OMNotFoundException {
      // Like doChangeUsage, this returns a fixed 0: success is simply the absence of an exception.
      HostPeer.doSetHostFlags(hostId, flags, enable);
      return 0;
   }

   @Override
   public int doSetDescription(UUID hostId, String description) throws OMException, OMNotFoundException {
      HostPeer.doSetDescription(hostId, description);
      return 0;
   }

   @Override
   public int doSetHostIsDeleted(UUID hostId, boolean deleted) throws OMException, OMNotFoundException {
      // Both true and false go through this same peer call, and either way the result is 0.
      HostPeer.doSetHostIsDeleted(hostId, deleted);
      return 0;
   }

   @Override
   public int doSyncDiskUsageWithSets(Host host) throws OMException {
      // Only OMException is declared, so no not-found case is thrown from here; the result is
      // still the fixed 0.
      HostPeer.doSyncDiskUsageWithSets(host);
      return 0;
   }

   @Override
   public int doUpdatePublicKey(Host host) throws OMException, OMNotFoundException {
      HostPeer.doUpdatePublicKey(host);
      return 0;
   }

   @Override
   public Records getAllHostInitNotDoneHosts() throws OMException, OMNotFoundException {
      // Returns the peer's Records directly, without copying or filtering them.
      return HostPeer.getAllHostInitNotDoneHosts();
   }

   @Override
   public int doUpdateLastBackupTaskFields(UUID hostId, Date date, int status, long value) throws OMException, OMNotFoundException {
      // date, status and value are forwarded in the order HostPeer declares them. The 0 returned
      // does not reflect what the peer did.
      HostPeer.doUpdateLastBackupTaskFields(hostId, date, status, value);
      return 0;
   }

   @Override
   public int doCountHostsByVolumeAndFlags(Volume volume, int flags) throws OMException {
      return HostPeer.doCountHostsByVolumeAndFlags(volume, flags);
   }

   @Override
   public int doSetNullDescriptionToHostName() throws OMException {
      // Takes no input, so the peer call alone decides which hosts it applies to; the fixed 0 says
      // nothing about how many.
      HostPeer.doSetNullDescriptionToHostName();
      return 0;
   }

   @Override
   public Records doGetByHostsFilter(HostsFilter filter, int min, int max) throws OMException, OMNotFoundException {
      // The filter goes to the peer without being examined; any null handling is HostPeer's.
      return HostPeer.doGetByHostsFilter(filter, min, max);
   }
}
