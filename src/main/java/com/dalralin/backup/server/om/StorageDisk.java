/*
 * Models a storage location identified by its path, acting as a selectable option and as a limited
 * resource with a Quota limit. Usage and limit are loaded and changed through the storage disk
 * peer client. The native volume is looked up lazily and cached for free-space queries. Equality
 * and hashing use only the path.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.filelayer.quota.LimitedResource;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.util.DiskUtil;
import com.dalralin.backup.server.util.NativeDiskInfo;
import com.dalralin.nat.NativeDisk;
import com.dalralin.nat.NativeException;
import com.dalralin.nat.VolumeNotFoundException;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.util.Option;

public class StorageDisk extends BaseStorageDisk implements Option, LimitedResource {

  private static final long serialVersionUID = 1L;
  public static final String LIMITED_RESOURCE_TYPE;

  protected StorageDisk(UUID storageDiskID) {
    super(storageDiskID);
  }

  public StorageDisk(String string) {
    super(string);
  }

  public StorageDisk(String path, Quota limit) {
    super(path, limit);    
  }
  
  
  public String getDiskUsageString(){
    return Quota.getFriendlyDiskString(diskUsage);
  }

  /**
   * An unlimited quota shows strings[1]; otherwise the quota formats itself.
   */
  public String getLimitString(){
    if(this.limit.isUnlimited()){
      return strings[1];
    }else{
      return this.limit.getFriendlyDiskString(); 
    }
  }
  
  /**
   * An unlimited quota shows strings[0]; otherwise DiskUtil computes the text from the quota
   * amount and the current usage.
   */
  public String getUtilizationString() {
    DiskUtil diskUtil = new DiskUtil();
    if (this.limit.isUnlimited())
      return strings[0];
    else {
      return diskUtil.getUtilizationString(this.limit.getQuota(), this.diskUsage);   
    }
  }
  
  /**
   * Returns -1 for an unlimited quota, so callers must check for it before using the value as a
   * utilization figure.
   */
  public double getUtilization() {
    DiskUtil diskUtil = new DiskUtil();
    if (this.limit.isUnlimited())
      return -1;
    else {
      return diskUtil.getUtilization(this.limit.getQuota(), this.diskUsage);
    }
  }
  
  public String getEscapedPath() {
    // Escaped for embedding in a JavaScript string literal with commons-lang escapeJavaScript.
    return org.apache.commons.lang.StringEscapeUtils.escapeJavaScript(this.path);
  }

  public String getValue() {
    return this.storageDiskID.toString();

  }

  public String getLabel() {
    return this.path;
  }

  
  public Quota getQuota() {
    return this.getLimit();
  }

  public long getUsage() {
    return this.getDiskUsage();
  }

  /**
   * Unlike Set, both the usage and the limit are copied from the loaded instance.
   */
  public void loadUsageAndQuota() throws ServerException {

    StorageDisk sd = PeerClientFactory.getPeerClientFactory().getStorageDiskPeerClient().doLoadUsageAndQuota(this);
    this.setDiskUsage(sd.getDiskUsage());
    this.setLimit(sd.getLimit());
  }

  /**
   * A zero change is skipped. The remote update precedes the local one, so a thrown
   * ServerException leaves diskUsage untouched.
   */
  public void updateUsage(long add) throws ServerException {
    if (add != 0) {
      PeerClientFactory.getPeerClientFactory().getStorageDiskPeerClient().doChangeUsage(this, add);
      this.setDiskUsage(this.diskUsage + add);
    }
  }

  public String getType() {
    return LIMITED_RESOURCE_TYPE;
  }

  public Object getIdentifier() {
    return this.getPath();
  }

  public String getFriendlyName() {
    String ret = "";
    ret = this.getType() + strings[2] + this.getPath() + "";
    return ret;
  }

  /**
   * Only the path is compared, so two disks with different IDs but the same path are equal.
   */
  public boolean equals(Object o) {
    if (o == null)
      return false;

    if (!(o instanceof StorageDisk))
      return false;

    StorageDisk s = (StorageDisk) o;
    if (!this.getPath().equals(s.getPath()))
      return false;

    return true;
  }

  public int hashCode() {
    return this.getPath().hashCode();
  }

  /**
   * Transient, so it is not serialized; after deserialization it is looked up again on first use.
   */
  private transient NativeDisk vol;

  /**
   * Both native failures are wrapped in OMException. A failed lookup is not cached, so the next
   * call tries again.
   */
  public NativeDisk getNativeDisk() throws OMException {
    if (vol == null) {
      try {
        vol = NativeDisk.getVolume(this.getPath());
      } catch (NativeException ex) {
        throw new OMException(ex);
      } catch (VolumeNotFoundException ex) {
        throw new OMException(ex);
      }
    }

    return vol;
  }

  /**
   * Any exception from the worker yields a default NativeDiskInfo instead of propagating.
   */
  public NativeDiskInfo getNativeDiskInfo(WorkerServerClient wsc) {

    NativeDiskInfo ndi;
    try {

      ndi = wsc.getNativeDiskInfo(this.getPath());

    } catch (Exception e) {
      ndi = new NativeDiskInfo();
    }

    return ndi;

  }

  /**
   * Goes through getNativeDisk, so a volume lookup failure surfaces as an OMException.
   */
  public long getFreeSpace() throws OMException {
    return getNativeDisk().getFreeBytes();
  }

  // Decodes the XOR-masked string constants.
  private static final String[] strings; static {
    String[] decoded = new String[3];
    String[] d = decoded;
    String resourceType = null;

    String key = "";
    // Starts at phase 2, so resourceType is filled first. Phases -1, 0 and 1 then fill strings[0]
    // to strings[2], and phase 1 ends the loop.
    int phase = 2;
    int index = 0;
    while(true){
      char[] data = key.toCharArray();
      int xorLen = data.length;

      for (int m = 0, n = 0, u = xorLen; n < u; n++, m++) {
        if (m == 5)
          m = 0;
        char c = data[n];
        switch (m) {
          case 0:
            c ^= 43;
            break;
          case 1:
            c ^= 93;
            break;
          case 2:
            c ^= 115;
            break;
          case 3:
            c ^= 68;
            break;
          default:
            c ^= 63;
            break;
        }
        data[n] = c;
      }
      key = new String(data).intern();
      switch(phase){
        case 0:
          d[index] = key;
          index = 2;
          key = "";
          d = decoded;
          phase = 1;
          continue;
        case 1:
          d[index] = key;
          break;
        case 2:
          resourceType = key;
          key = "";
          phase = -1;
          continue;
        case -1:
          d[index] = key;
          index = 1;
          key = "";
          d = decoded;
          phase = 0;
          continue;
      }
      break;
    }
    strings = decoded;
    LIMITED_RESOURCE_TYPE = resourceType;
  }
}
