/*
 * Enforces a product key on the server through one shared instance that checks key match, trial,
 * maintenance and host and volume feature limits, and folds the results into one valid flag.
 * getInstance builds the instance lazily; its constructor resets the trial and maintenance checks,
 * runs reloadLicense once, then starts a background thread that reloads the key store and reruns
 * reloadLicense about every ten minutes until shutdown. Feature limits come from findFeature,
 * which reads either the key store or the pooled maintenance check's feature list. Count-based
 * checks query host records and wrap storage failures in KeyException.
 */
package com.dalralin.backup.server;

import com.dalralin.backup.server.keycheck.PooledLicenseCheck;
import com.dalralin.backup.server.keycheck.TrialCheck;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.HostPeer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ProductEdition;
import com.dalralin.util.key.Feature;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.key.KeyLicenseInfo;
import com.dalralin.util.key.LicenseChecker;
import com.dalralin.util.key.PooledLicenseFeatureList;
import com.dalralin.util.key.ProductCodeFormatter;

import java.util.Date;

import org.apache.log4j.Logger;

public final class LicenseManager implements LicenseChecker
{
  private static Logger log = Logger.getLogger(LicenseManager.class.getName());
  private static final int checkIntervalMs = 600000;
  private static final int waitTimeoutMs = 600000;
  private static final int unitCount = 1;
  private static final int weekMs = 604800000;
  private static final int featureCodeA = 1008;
  public static final String trialFeatureName;
  private static final int dayMs = 86400000;
  private static final int maintenanceDays = 144;
  private static final int weekMsB = 604800000;
  private static final int trialCode = 1008;
  public static final String warningTextA;
  public static final String keyMissingMessage;
  private static final int dayMsB = 86400000;
  private static final int maintenanceDaysB = 144;
  private static final int weekMsC = 604800000;
  private static final int trialCodeB = 1008;
  public static final String maintenanceFeatureName;
  /**
   * Static and shared by every instance; once true, the refresh thread exits at its next check and
   * nothing here sets it back.
   */
  private static boolean stopped = false;
  private static LicenseManager instance = null;
  private final KeyLicenseInfo keyStore = KeyLicenseInfo.getInstance();
  /**
   * Written only by reloadLicense and read by isValid; stays false until the first reload
   * finishes.
   */
  private boolean valid = false;
  /**
   * Null until the constructor's last steps, so startupCheck runs before any background thread
   * exists.
   */
  private com.dalralin.backup.server.LicenseManager.RefreshThread refreshThread = null;
  private final TrialCheck trialCheck = new TrialCheck(this.keyStore, 1L, 1008L, trialFeatureName);
  private final PooledLicenseCheck maintenanceCheck = new PooledLicenseCheck(this.keyStore, 144L, 7L, maintenanceFeatureName);
  /**
   * Filled once in the static block below; outer-class code reads it as this.strings, while
   * RefreshThread has its own two-entry table of the same name.
   */
  private static final String[] strings;
  
  static
  {
    // string table: each literal is XORed with a repeating five-value key
    int[] key = { 116, 102, 60, 63, 77 };
    // These fields are set before any instance exists, so the trialCheck and maintenanceCheck
    // initializers see the final trialFeatureName and maintenanceFeatureName.
    warningTextA = decode("", key);
    keyMissingMessage = decode("", key);
    maintenanceFeatureName = decode("", key);
    trialFeatureName = decode("", key);
    strings = new String[] {
      decode("", key),
      decode("", key),
      decode("", key),
      decode("", key),
      decode("", key),
      decode("", key),
      decode("", key),
      decode("", key),
      decode("", key),
      decode("", key),
      decode("", key),
      decode("", key),
      decode("", key),
      decode("", key)
    };
  }
  
  /**
   * Each character is XORed with key[i % 5], so a six-character text uses key positions
   * 0,1,2,3,4,0; the result is interned, so equal outputs share one String object.
   */
  private static String decode(String text, int[] key)
  {
    char[] chars = text.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      chars[i] = (char)(chars[i] ^ key[i % 5]);
    }
    return new String(chars).intern();
  }
  
  /**
   * Waits on its own monitor, which wakeChecker notifies to end it early; revalidate locks the
   * same monitor, so the periodic reload and refresh() never run at the same time.
   */
  private class RefreshThread extends Thread
  {
    private final String[] strings = { 
      LicenseManager.decode("", new int[] { 55, 81, 56, 23, 91 }),
      LicenseManager.decode("", new int[] { 55, 81, 56, 23, 91 })
    };
    
    public RefreshThread() {}
    
    public void run()
    {
      for (;;)
      {
        try
        {
          // Checked before waiting so a shutdown that happened while revalidate was running ends
          // the loop without another ten-minute wait.
          if (LicenseManager.stopped)
          {
            if (LicenseManager.log.isDebugEnabled()) {
              LicenseManager.log.debug(this.strings[0]);
            }
            break;
          }
          synchronized (this)
          {
            wait(600000L);
            // Checked again after waking, because a notify from wakeChecker and a normal timeout
            // both return here and only the stopped flag tells them apart.
            if (LicenseManager.stopped)
            {
              if (LicenseManager.log.isDebugEnabled()) {
                LicenseManager.log.debug(this.strings[0]);
              }
              break;
            }
          }
        }
        catch (InterruptedException e)
        {
          if (LicenseManager.log.isDebugEnabled()) {
            LicenseManager.log.debug(this.strings[1]);
          }
          // An interrupt only logs and starts a new wait; it neither stops the thread nor triggers
          // a reload.
          continue;
        }
        revalidate();
      }
    }
    
    protected void revalidate()
    {
      synchronized (this)
      {
        // The key store is reloaded first so reloadLicense judges the freshly read key rather than
        // the one read at startup.
        LicenseManager.this.keyStore.reload();
        LicenseManager.this.reloadLicense();
      }
    }
  }
  
  private LicenseManager()
  {
    // Sub-checks are reset before the first reload so startupCheck sees them in their initial
    // state.
    resetSubChecks();
    
    startupCheck();
    
    this.refreshThread = new RefreshThread();
    this.refreshThread.start();
  }
  
  private void resetSubChecks()
  {
    this.trialCheck.reset();
    this.maintenanceCheck.reset();
  }
  
  /**
   * Synchronized so concurrent first callers cannot build two instances and start two refresh
   * threads.
   */
  public static synchronized LicenseManager getInstance()
  {
    if (instance == null) {
      instance = new LicenseManager();
    }
    return instance;
  }
  
  public static synchronized void shutdown()
  {
    // If no instance was ever built there is no thread to wake; stopped is still set, so a later
    // getInstance would start a thread that exits at once.
    if (instance != null) {
      instance.wakeChecker();
    }
    stopped = true;
  }
  
  private void wakeChecker()
  {
    // Set before notifyAll so the woken thread already sees stopped when it rechecks after wait
    // returns.
    stopped = true;
    synchronized (this.refreshThread)
    {
      this.refreshThread.notifyAll();
    }
  }
  
  private void startupCheck()
  {
    reloadLicense();
    if ((this.valid) && 
      (log.isDebugEnabled())) {
      log.debug(this.strings[8]);
    }
  }
  

  public boolean isValid()
  {
    return this.valid;
  }
  
  /**
   * Maps host type 0 and 1 to their feature codes; any other type gives -1, which matches no
   * feature, and featureIndex is the inverse mapping.
   */
  public long featureCodeFor(int hostType)
  {
    switch (hostType)
    {
    case 0: 
      return 3974883046L;
    case 1: 
      return 3974883053L;
    }
    return -1L;
  }
  

  public int featureIndex(long code)
  {
    if (code == 3974883046L) {
      return 0;
    }
    if (code == 3974883053L) {
      return 1;
    }
    return -1;
  }
  
  public long getFeatureLimit(int hostType)
  {
    long code = featureCodeFor(hostType);
    return getLimit(code);
  }
  

  /**
   * With a key present and no volume limit, returns the feature's value, or 0 when the key lacks
   * that feature, which blocks every host of that type; a missing key or a set volume limit makes
   * every host type unlimited.
   */
  public long getLimit(long code)
  {
    // 4294967295L stands for an unlimited feature value
    if ((!this.keyStore.isKeyMissing()) && (!hasVolumeLimit()))
    {
      Feature f = findFeature(code);
      if (f != null) {
        return f.getValue();
      }
    }
    else
    {
      return 4294967295L;
    }
    return 0L;
  }
  
  public long getMaxHosts()
  {
    return getFeatureLimit(0);
  }
  
  public boolean canAddHostsOfType(int type)
    throws KeyException
  {
    return withinLimit(type, 0);
  }
  
  /**
   * Adds a hosts to the current count of that type; with limit 10 and 10 hosts, a = 0 gives 10 >
   * 10 false, so it passes, while a = 1 gives 11 > 10 and fails.
   */
  private boolean withinLimit(int type, int a)
    throws KeyException
  {
    int count = countHostsByType(type);
    if ((getFeatureLimit(type) != 4294967295L) && (count + a > getFeatureLimit(type))) {
      return false;
    }
    return true;
  }
  
  public int countHostsByFeature(long code)
    throws KeyException
  {
    // An unknown code maps to type -1, which is passed on to the count query unchanged.
    return countHostsByType(featureIndex(code));
  }
  
  public int countHostsByType(int type)
    throws KeyException
  {
    HostPeer peer = new HostPeer();
    try
    {
      return peer.doCountHostsByType(type);
    }
    catch (Exception e)
    {
      throw new KeyException(this.strings[0], e);
    }
  }
  
  public boolean isHostType0Allowed()
    throws KeyException
  {
    return canAddHostsOfType(0);
  }
  
  public boolean isHostType1Allowed()
    throws KeyException
  {
    return canAddHostsOfType(1);
  }
  
  public boolean withinLimitAfterAdd(int type)
    throws KeyException
  {
    return withinLimit(type, 1);
  }
  
  /**
   * True if either type still has room for one more host.
   */
  public boolean hasAnyHostCapacity()
    throws KeyException
  {
    if ((withinLimitAfterAdd(0)) || (withinLimitAfterAdd(1))) {
      return true;
    }
    return false;
  }
  
  public boolean canAddType0()
    throws KeyException
  {
    return withinLimitAfterAdd(0);
  }
  
  public boolean canAddType1()
    throws KeyException
  {
    return withinLimitAfterAdd(1);
  }
  
  public static String hostTypeName(int type)
  {
    // Prefixes the type's display name with a table string; used as the fatal log message when
    // checkHostLicenses finds a type over its limit.
    return LicenseManager.strings[9] + Host.hostTypeToString(type) + "";
  }
  
  public int countFlaggedHosts()
    throws KeyException
  {
    int count = 0;
    try
    {
      // Counts host records that have flag 64; a not-found result leaves the count at 0, while
      // other storage errors become KeyException.
      count = HostPeer.doGetByFlags(64, 0, 1).getTotalRecordsAvailable();
    }
    catch (OMException e)
    {
      throw new KeyException(this.strings[0], e);
    }
    catch (OMNotFoundException localOMNotFoundException) {}
    return count;
  }
  
  public long getRecordLimit()
  {
    Feature f = findFeature(3974883050L);
    long limit = 0L;
    if (f != null) {
      limit = f.getValue();
    }
    return limit;
  }
  
  /**
   * The flags argument is added to the current count; with limit 5 and 5 flagged hosts, 0 passes
   * (5 <= 5) and 1 fails (6 <= 5); an absent feature gives limit 0, so any flagged host fails.
   */
  public boolean fitsWithinLimit(int flags)
    throws KeyException
  {
    int count = countFlaggedHosts();
    long limit = getRecordLimit();
    return (limit == 4294967295L) || (count + flags <= limit);
  }
  
  public boolean isType0Within()
    throws KeyException
  {
    return fitsWithinLimit(0);
  }
  
  public boolean isType1Within()
    throws KeyException
  {
    return fitsWithinLimit(1);
  }
  
  public static final String getWarningTextA()
  {
    return LicenseManager.strings[11];
  }
  
  public int countTrackedHosts()
    throws KeyException
  {
    int count = 0;
    try
    {
      // Same pattern as countFlaggedHosts, but for flag 128.
      count = HostPeer.doGetByFlags(128, 0, 1).getTotalRecordsAvailable();
    }
    catch (OMException e)
    {
      throw new KeyException(this.strings[0], e);
    }
    catch (OMNotFoundException localOMNotFoundException) {}
    return count;
  }
  
  public long getTrackedLimit()
  {
    Feature f = findFeature(3974883055L);
    long limit = 0L;
    if (f != null) {
      limit = f.getValue();
    }
    return limit;
  }
  
  public boolean fitsTrackedLimit(int flags)
    throws KeyException
  {
    int count = countTrackedHosts();
    long limit = getTrackedLimit();
    return (limit == 4294967295L) || (count + flags <= limit);
  }
  

  public boolean canTrackType0()
    throws KeyException
  {
    return fitsTrackedLimit(0);
  }
  

  public boolean canTrackType1()
    throws KeyException
  {
    return fitsTrackedLimit(1);
  }
  

  public static final String getWarningTextB()
  {
    return LicenseManager.strings[10];
  }
  
  public static String getMySqlLimitMessage()
  {
    return getWarningTextA();
  }
  
  public static String getArchivingLimitMessage()
  {
    return getWarningTextB();
  }
  

  /**
   * Runs all three checks even after one fails, so each failure gets its own fatal log line.
   */
  public boolean checkHostLicenses()
    throws KeyException
  {
    boolean valid0 = isHostType0Allowed();
    if (!valid0) {
      log.fatal(hostTypeName(0));
    }
    boolean valid1 = isHostType1Allowed();
    if (!valid1) {
      log.fatal(hostTypeName(1));
    }
    boolean within = isType0Within();
    if (!within) {
      log.fatal(getWarningTextA());
    }
    return (valid0) && (valid1) && (within);
  }
  
  public boolean verifyKeyMatch()
  {
    boolean matched = true;
    long code = BUServer.getProductCode();
    long key = this.keyStore.getProductCode();
    if (code != key)
    {
      matched = false;
      // Logs both product codes in formatted form so the mismatch can be read from the log.
      log.fatal(this.strings[4] + ProductCodeFormatter.format(code) + this.strings[2] + ProductCodeFormatter.format(key) + "");
    }
    if (ProductEdition.isAdvanced()) {
      if (!isAdvancedEdition(key))
      {
        matched = false;
        log.fatal(this.strings[5]);
        // Returns early, so a key that fails the advanced-edition test never reaches the
        // enterprise test.
        return matched;
      }
    }
    if ((ProductEdition.isEnterprise()) && 
      (!isEnterpriseEdition(key)))
    {
      matched = false;
      log.fatal(this.strings[3]);
    }
    return matched;
  }
  
  public static boolean isAdvancedEdition(long key)
  {
    return (key == 3974885619L) || (key == 3974885620L) || (key == 3974885621L) || (key == 3974885622L);
  }
  
  public static boolean isEnterpriseEdition(long key)
  {
    return (key == 3974885623L) || (key == 3974885624L) || (key == 3974885625L) || (key == 3974885626L);
  }
  
  public boolean isTrialActive()
  {
    return this.trialCheck.isActive();
  }
  
  public boolean isLicensed()
  {
    return true;
  }
  
  public boolean isMaintenanceValid()
  {
    return this.maintenanceCheck.isValid();
  }
  
  public boolean isKeyMissing()
  {
    return !this.keyStore.isKeyMissing();
  }
  
  public boolean isMaintenanceCurrent()
  {
    return this.maintenanceCheck.isValid();
  }
  
  public String getMaintenanceText()
  {
    return this.maintenanceCheck.getMessage();
  }
  
  public boolean isTrialValid()
  {
    return this.trialCheck.isExpired();
  }
  
  public Date getTrialDate()
  {
    return this.trialCheck.getExpirationDate();
  }
  
  private boolean refreshMaintenance()
  {
    this.maintenanceCheck.check();
    return this.maintenanceCheck.isValid();
  }
  

  protected boolean refreshTrial()
  {
    this.trialCheck.check();
    return !this.trialCheck.isExpired();
  }
  
  protected boolean checkKeyPresent()
  {
    if (this.keyStore.isKeyMissing())
    {
      log.error(keyMissingMessage);
      return false;
    }
    return true;
  }
  
  /**
   * Compares the summed disk usage of all volumes with getVolumeLimit; usage equal to the limit
   * fails because the test is strict. An OMException is logged and the result stays false.
   */
  public boolean checkDiskUsage()
  {
    boolean valid = false;
    
    long limit = getVolumeLimit();
    if (limit != 4294967295L) {
      try
      {
        long used = PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doSumDiskUsageAllVolumes();
        valid = used < limit;
        
        if (!valid) {
          log.fatal(this.strings[13]);
        }
        
        return valid;
      }
      catch (OMException e)
      {
        log.error(this.strings[12], e);
      }
    } else {
      valid = true;
    }
    return valid;
  }
  
  /**
   * A feature value other than the unlimited marker is scaled by 2^30, so a value of 500 becomes
   * 500 * 1073741824 = 536870912000; with no feature the limit is unlimited.
   */
  public long getVolumeLimit()
  {
    Feature feature = findFeature(3974883052L);
    long limit = 4294967295L;
    if (feature != null)
    {
      limit = feature.getValue();
      
      if (limit != 4294967295L) {
        limit *= 1073741824L;
      }
    }
    return limit;
  }
  
  public boolean hasVolumeLimit()
  {
    return getVolumeLimit() != 4294967295L;
  }
  
  public boolean isFeatureEnabled(long code)
    throws KeyException
  {
    Feature f = findFeature(code);
    return (f != null) && (f.getValueAsBoolean());
  }
  
  public boolean isCloudEnabled()
    throws KeyException
  {
    return (BUServer.isCloudServer()) || (isFeatureEnabled(3974883054L));
  }
  

  /**
   * Only licensed or cloud servers check host and disk limits; other servers return true. An
   * exception is logged and the result reflects only the checks that finished before it.
   */
  public boolean validateLicense()
  {
    boolean valid = true;
    if ((BUServer.isLicensedServer()) || (BUServer.isCloudServer())) {
      try
      {
        valid &= checkHostLicenses();
        valid &= checkDiskUsage();
      }
      catch (Exception e)
      {
        log.error(this.strings[1], e);
      }
    }
    return valid;
  }
  
  public void reloadLicense()
  {
    boolean ok = false;
    boolean keyOk = false;
    boolean trialOk = false;
    boolean maintenanceOk = false;
    boolean featuresOk = false;
    // Every sub-check runs even when an earlier one fails, so each refreshes its state and logs;
    // when the key store is not loaded all stay false and the license is invalid.
    if (this.keyStore.isLoaded())
    {
      ok = verifyKeyMatch();
      trialOk = refreshTrial();
      maintenanceOk = refreshMaintenance();
      featuresOk = validateLicense();
      keyOk = checkKeyPresent();
    }
    this.valid = (ok && trialOk && keyOk && maintenanceOk && featuresOk);
    if (!this.valid)
    {
      log.fatal(this.strings[6]);
      log.fatal(this.strings[7]);
    }
  }
  

  /**
   * Resets the trial and maintenance checks, then reloads under the refresh thread's lock;
   * refreshThread is only set once the constructor completes, so this relies on getInstance having
   * returned.
   */
  public void refresh()
  {
    resetSubChecks();
    this.refreshThread.revalidate();
  }
  
  /**
   * Only affects limits while the key is pooled, because findFeature reads the maintenance check's
   * list only in that case.
   */
  public void loadFeatureList(PooledLicenseFeatureList flist)
  {
    this.maintenanceCheck.setFeatureList(flist);
  }
  
  private Feature findFeature(long featureCode) {
    if (this.keyStore.isPooled()) {
      return this.maintenanceCheck.getFeature(featureCode);
    }
    return this.keyStore.getFeature(featureCode);
  }
}
