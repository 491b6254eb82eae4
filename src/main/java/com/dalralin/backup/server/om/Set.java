/*
 * Models a backup set owned by a host, acting both as a selectable option and as a limited
 * resource. Its disk usage is loaded and changed through the set peer client. Free-space
 * thresholds come from the control server, with fixed fallbacks when the server call fails.
 * Equality combines the set ID and the host. The static initializer fills five public label
 * constants first, then the three-entry strings table used by getFriendlyName.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.cluster.client.ControlServerClientFactory;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.filelayer.quota.LimitedResource;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.DateFormatUtil;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.util.Option;

public class Set extends BaseSet implements Option, LimitedResource {

  public static final String SET_LABEL;

  public static final String ENCRYPTION_TYPE_NONE_STRING;
  public static final String DISK_USAGE_UNKNOWN_STRING;
  private static final long serialVersionUID = 1L;
  public static final String ENCRYPTION_TYPE_BLOWFISH_STRING;
  public static final String LIMITED_RESOURCE_TYPE;

  /**
   * Falls back to 0.0 when the control server call throws ServerException.
   */
  public static double getMinMaxFreeSpace() {
    try {
      return ControlServerClientFactory.getControlServerClient().getMinMaxFreeSpace();
    } catch (ServerException ex) {
      return 0.0D;
    }
  }

  /**
   * Falls back to 0.05 when the control server call throws ServerException.
   */
  public static double getDefaultMaxFreeSpace() {
    try {
      return ControlServerClientFactory.getControlServerClient().getDefaultMaxFreeSpace();
    } catch (ServerException ex) {
      return 0.05D;
    }
  }

  protected Set(long setID) {
    super(setID);
    init();
  }

  public Set(Host host, int encryptionType, int compressionLevel, int compressionType, int storageType) {
    super(host, encryptionType, compressionLevel, compressionType, storageType);
  }

  private void init() {
  }

  /**
   * -1.0 in maxFreeSpace is the sentinel for unlimited.
   */
  public boolean isUnlimitedFreeSpace() {
    return maxFreeSpace == -1.0D ? true : false;
  }

  /**
   * Compares the owning host's active set ID with this ID. The host must be non-null.
   */
  public boolean isTheActiveSet() {
    if (this.host.getActiveSetID() == this.setID) {
      return true;
    }
    return false;
  }

  /**
   * Only getTotalRecordsAvailable is read from the result. A not-found response leaves the count
   * at 0.
   */
  public int getIncrementalCount() throws OMException {
    int incCount = 0;
    try {
      incCount =
          PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetAllSet(this, 0, 1)
              .getTotalRecordsAvailable();

    } catch (OMNotFoundException e) {// No problem

    }
    return incCount;
  }

  /**
   * -1 marks usage as unknown and shows the fixed label. Any other value is formatted by Quota.
   */
  public String getDiskUsageString() {
    String ret = "";
    if (diskUsage != -1) {
      ret = Quota.getFriendlyDiskString(diskUsage);
    } else {
      ret = DISK_USAGE_UNKNOWN_STRING;
    }
    return ret;
  }

  /**
   * Only type 1 gets the Blowfish label, and every other value gets the none label.
   * isUsingEncryption, by contrast, counts any nonzero type.
   */
  public String getEncryptionTypeString() {
    String ret = ENCRYPTION_TYPE_NONE_STRING;
    if (encryptionType == 1) {
      ret = ENCRYPTION_TYPE_BLOWFISH_STRING;
    }
    return ret;
  }

  public boolean isUsingEncryption() {
    return encryptionType == 0 ? false : true;
  }

  public boolean isUsingCompression() {
    return compressionType == 0 ? false : true;
  }

  public String getValue() {
    return Long.toString(setID);
  }

  /**
   * For example, set 7 gives LIMITED_RESOURCE_TYPE + "7".
   */
  public String getLabel() {
    return LIMITED_RESOURCE_TYPE + Long.toString(setID);
  }

  /**
   * Both the set ID and the host must match, and this set's host must be non-null.
   */
  public boolean equals(Object o) {
    if (o == null)
      return false;

    if (!(o instanceof Set))
      return false;

    Set s = (Set) o;
    if (s.getSetID() != this.getSetID())
      return false;

    if (!this.getHost().equals(s.getHost()))
      return false;

    return true;
  }

  /**
   * Built from the same two fields that equals compares: ID plus host hash, boxed as a Long and
   * hashed.
   */
  public int hashCode() {
    return new Long(this.getSetID() + this.getHost().hashCode()).hashCode();
  }

  public long getUsage() {
    return this.getDiskUsage();
  }

  /**
   * Returns a new Quota(-1) on each call. A Set keeps no limit of its own, which is why
   * loadUsageAndQuota copies only the usage.
   */
  public Quota getQuota() {
    return new Quota(-1);
  }

  public void loadUsageAndQuota() throws ServerException {

    // A fresh copy is loaded remotely, and only its disk usage is taken.
    Set s = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doLoadUsageAndQuota(this);
    this.setDiskUsage(s.getDiskUsage());
  }

  /**
   * A zero change is skipped. The remote update runs first, so if it throws, the local usage stays
   * unchanged.
   */
  public void updateUsage(long add) throws ServerException {
    if (add != 0) {
      PeerClientFactory.getPeerClientFactory().getSetPeerClient().doChangeUsage(this, add);
      this.setDiskUsage(this.diskUsage + add);
    }
  }

  public String getType() {
    return LIMITED_RESOURCE_TYPE;
  }

  /**
   * Produces the set ID, a space, then the host ID, for example "7 " followed by the host UUID.
   */
  public Object getIdentifier() {
    return this.getSetID() + " " + this.getHost().getHostID().toString();
  }

  public String getFriendlyName() {
    String ret = "";

    String hostName = this.host.getHostName();
    // Joins strings[0], the host name, strings[2], the resource type, strings[1] and the ID, in
    // that order.
    ret = strings[0] + hostName + strings[2] + LIMITED_RESOURCE_TYPE + strings[1] + this.getSetID() + "";
    return ret;
  }
  
  /**
   * Primitive fields are autoboxed. The creation time is formatted with the shared DateFormatUtil
   * format.
   */
  public Object[] toArray(){
    return new Object[]{
      setID, 
      host.getHostID().toString(),
      compressionLevel,
      encryptionType,
      diskUsage,
      DateFormatUtil.getDateFormat().format(timeSetCreated)
    };
  }

  // Decodes the XOR-masked string constants.
  private static final String[] strings; static {
    String[] decoded = new String[3];
    String[] d = decoded;
    String setLabel = null;
    String diskUsageUnknown = null;
    String encryptionBlowfish = null;
    String encryptionNone = null;
    String resourceType = null;

    String key = "";
    // Phase starts at 2, so the first five passes fill the named constants in phases 2 to 6. Phase
    // 6 then jumps to -1, and phases -1, 0 and 1 fill strings[0] to strings[2]. Phase 1 ends the
    // loop.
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
            c ^= 121;
            break;
          case 1:
            c ^= 60;
            break;
          case 2:
            c ^= 48;
            break;
          case 3:
            c ^= 3;
            break;
          default:
            c ^= 124;
            break;
        }
        data[n] = c;
      }
      key = new String(data).intern();
      switch(phase){
        case -1:
          d[index] = key;
          index = 1;
          key = "";
          d = decoded;
          phase = 0;
          continue;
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
          setLabel = key;
          key = "";
          phase = 3;
          continue;
        case 3:
          diskUsageUnknown = key;
          key = "";
          phase = 4;
          continue;
        case 4:
          encryptionBlowfish = key;
          key = "";
          phase = 5;
          continue;
        case 5:
          encryptionNone = key;
          key = "";
          phase = 6;
          continue;
        case 6:
          resourceType = key;
          key = "";
          phase = -1;
          continue;
      }
      break;
    }
    strings = decoded;
    // The final constants are assigned only after the loop, because each must be set exactly once.
    SET_LABEL = setLabel;
    DISK_USAGE_UNKNOWN_STRING = diskUsageUnknown;
    ENCRYPTION_TYPE_BLOWFISH_STRING = encryptionBlowfish;
    ENCRYPTION_TYPE_NONE_STRING = encryptionNone;
    LIMITED_RESOURCE_TYPE = resourceType;
  }
}
