/*
 * Holds the per-request state of a resource screen: backup identifiers, the selected host, disk,
 * storage and cluster objects, and the user and schedule. It exposes that state through the
 * BackupContext getters and setters, so helper classes can read and fill it. The applyOption and
 * performAction methods pass the current request and this screen to PageFlags and PageOperations,
 * which work on these same fields. recycle returns every field to its unset value, so nothing from
 * one use carries into the next. connectWorkerServer gets a worker server client, either from a
 * cluster node found through the selected objects or as a local client, and checks it with an echo
 * test before handing it back.
 */
package com.dalralin.backup.server.web.screens.resource;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.cluster.client.WorkerServerClientImpl;
import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.web.support.BackupContext;
import com.dalralin.backup.server.web.support.PageFlags;
import com.dalralin.backup.server.web.support.PageOperations;
import com.dalralin.backup.server.web.PageHandler;
import com.dalralin.backup.server.web.WebContext;
import com.dalralin.util.ErrorMessages;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;

public abstract class BackupResourceScreen
  extends ScreenState implements BackupContext, PageHandler
{
  /**
   * sessionId, sequenceId and totalSize use -1 to mean not set, and recycle restores that value;
   * the object and string fields use null the same way.
   */
  protected long sessionId = -1L;
  protected long sequenceId = -1L;
  protected Incremental incremental = null;
  protected MYSQLIncremental mysqlIncremental = null;
  protected String backupName = null;
  protected String description = null;
  protected String label = null;
  protected long totalSize = -1L;
  /**
   * Set is the imported om type, not java.util.Set.
   */
  protected Set set = null;
  protected Partition partition = null;
  protected Disk disk = null;
  protected BaseDevice device = null;
  protected Host host = null;
  protected String hostName = null;
  protected String storageDiskId = null;
  protected StorageDisk storageDisk = null;
  protected String volumeId = null;
  protected Volume volume = null;
  protected String storagePoolId = null;
  protected StoragePool storagePool = null;
  protected String userName = null;
  protected User user = null;
  protected String scheduleName = null;
  protected ScheduledTask scheduledTask = null;
  protected String clusterName = null;
  protected ClusterNode clusterNode = null;
  protected String instanceName = null;
  protected MYSQLInstance mysqlInstance = null;
  /**
   * Static, so one value is shared by every instance; recycle and the constructor are where this
   * class updates or reads it.
   */
  public static int flag;
  /**
   * Filled once by the static initializer. Indexes 0, 1, 3 and 5 build exception texts around
   * ServerType.WORKER_SERVER, index 2 is the echo test payload and index 4 is the attributes key
   * for the chosen cluster node.
   */
  private static final String[] STRINGS;
  
  /**
   * Only delegates to ScreenState; the resource fields are not touched, so they keep whatever the
   * setters or the last recycle left in them.
   */
  @Override
  protected void prepare(WebContext paramWebContext)
    throws WebException, InvalidUserException
  {
    super.prepare(paramWebContext);
  }
  
  @Override
  public void recycle()
    throws Exception
  {
    // flag is read before super.recycle, so the increment below starts from the value on entry and
    // not from anything the superclass call may leave.
    int i = flag;
    // Superclass state is reset first, then every field of this class goes back to its declared
    // initial value.
    super.recycle();
    this.sessionId = -1L;
    this.sequenceId = -1L;
    this.incremental = null;
    this.mysqlIncremental = null;
    this.backupName = null;
    this.description = null;
    this.label = null;
    this.set = null;
    this.totalSize = -1L;
    this.partition = null;
    this.disk = null;
    this.device = null;
    this.host = null;
    this.hostName = null;
    this.storageDisk = null;
    this.storageDiskId = null;
    this.volumeId = null;
    this.volume = null;
    this.storagePoolId = null;
    this.storagePool = null;
    this.userName = null;
    this.user = null;
    this.scheduleName = null;
    this.scheduledTask = null;
    this.clusterName = null;
    this.clusterNode = null;
    this.instanceName = null;
    this.mysqlInstance = null;
    // When the inherited flagCount is nonzero, flag becomes its entry value plus one; for example
    // 3 becomes 4. When flagCount is zero, flag keeps its current value.
    if (flagCount != 0) {
      flag = i + 1;
    }
  }
  
  /**
   * The accessors from here on implement BackupContext as plain field reads and writes with no
   * checks. A null or -1 from a getter means the value has not been set since construction or the
   * last recycle.
   */
  @Override
  public String getBackupName()
  {
    return this.backupName;
  }
  
  @Override
  public void setBackupName(String paramString)
  {
    this.backupName = paramString;
  }
  
  @Override
  public String getDescription()
  {
    return this.description;
  }
  
  @Override
  public void setDescription(String paramString)
  {
    this.description = paramString;
  }
  
  @Override
  public String getLabel()
  {
    return this.label;
  }
  
  @Override
  public void setLabel(String paramString)
  {
    this.label = paramString;
  }
  
  @Override
  public Host getHost()
  {
    return this.host;
  }
  
  @Override
  public void setHost(Host paramHost)
  {
    this.host = paramHost;
  }
  
  @Override
  public String getHostName()
  {
    return this.hostName;
  }
  
  @Override
  public void setHostName(String paramString)
  {
    this.hostName = paramString;
  }
  
  @Override
  public Incremental getIncremental()
  {
    return this.incremental;
  }
  
  @Override
  public void setIncremental(Incremental paramIncremental)
  {
    this.incremental = paramIncremental;
  }
  
  @Override
  public long getSessionId()
  {
    return this.sessionId;
  }
  
  @Override
  public void setSessionId(long paramLong)
  {
    this.sessionId = paramLong;
  }
  
  @Override
  public Partition getPartition()
  {
    return this.partition;
  }
  
  @Override
  public void setPartition(Partition paramPartition)
  {
    this.partition = paramPartition;
  }
  
  @Override
  public Disk getDisk()
  {
    return this.disk;
  }
  
  @Override
  public void setDisk(Disk paramDisk)
  {
    this.disk = paramDisk;
  }
  
  @Override
  public BaseDevice getDevice()
  {
    return this.device;
  }
  
  @Override
  public void setDevice(BaseDevice paramBaseDevice)
  {
    this.device = paramBaseDevice;
  }
  
  @Override
  public Set getSet()
  {
    return this.set;
  }
  
  @Override
  public void setSet(Set paramSet)
  {
    this.set = paramSet;
  }
  
  @Override
  public long getTotalSize()
  {
    return this.totalSize;
  }
  
  @Override
  public void setTotalSize(long paramLong)
  {
    this.totalSize = paramLong;
  }
  
  @Override
  public StorageDisk getStorageDisk()
  {
    return this.storageDisk;
  }
  
  @Override
  public String getStorageDiskId()
  {
    return this.storageDiskId;
  }
  
  @Override
  public void setStorageDisk(StorageDisk paramStorageDisk)
  {
    this.storageDisk = paramStorageDisk;
  }
  
  @Override
  public void setStorageDiskId(String paramString)
  {
    this.storageDiskId = paramString;
  }
  
  @Override
  public Volume getVolume()
  {
    return this.volume;
  }
  
  @Override
  public void setVolume(Volume paramVolume)
  {
    this.volume = paramVolume;
  }
  
  @Override
  public String getVolumeId()
  {
    return this.volumeId;
  }
  
  @Override
  public void setVolumeId(String paramString)
  {
    this.volumeId = paramString;
  }
  
  @Override
  public StoragePool getStoragePool()
  {
    return this.storagePool;
  }
  
  @Override
  public void setStoragePool(StoragePool paramStoragePool)
  {
    this.storagePool = paramStoragePool;
  }
  
  @Override
  public String getStoragePoolId()
  {
    return this.storagePoolId;
  }
  
  @Override
  public void setStoragePoolId(String paramString)
  {
    this.storagePoolId = paramString;
  }
  
  @Override
  public User getUser()
  {
    return this.user;
  }
  
  @Override
  public void setUser(User paramUser)
  {
    this.user = paramUser;
  }
  
  @Override
  public String getUserName()
  {
    return this.userName;
  }
  
  @Override
  public void setUserName(String paramString)
  {
    this.userName = paramString;
  }
  
  @Override
  public ScheduledTask getScheduledTask()
  {
    return this.scheduledTask;
  }
  
  @Override
  public void setScheduledTask(ScheduledTask paramScheduledTask)
  {
    this.scheduledTask = paramScheduledTask;
  }
  
  @Override
  public String getScheduleName()
  {
    return this.scheduleName;
  }
  
  @Override
  public void setScheduleName(String paramString)
  {
    this.scheduleName = paramString;
  }
  
  @Override
  public ClusterNode getClusterNode()
  {
    return this.clusterNode;
  }
  
  @Override
  public void setClusterNode(ClusterNode paramClusterNode)
  {
    this.clusterNode = paramClusterNode;
  }
  
  @Override
  public String getClusterName()
  {
    return this.clusterName;
  }
  
  @Override
  public void setClusterName(String paramString)
  {
    this.clusterName = paramString;
  }
  
  /**
   * Each applyOptionN passes the current request, this screen and the boolean to the PageFlags
   * method of the same number. The effect of each option is defined in PageFlags, which can read
   * and change this screen's fields through BackupContext.
   */
  protected void applyOption1(boolean paramBoolean)
  {
    PageFlags.applyOption1(request, this, paramBoolean);
  }
  
  protected void applyOption2(boolean paramBoolean)
  {
    PageFlags.applyOption2(request, this, paramBoolean);
  }
  
  protected void applyOption3(boolean paramBoolean)
  {
    PageFlags.applyOption3(request, this, paramBoolean);
  }
  
  protected void applyOption4(boolean paramBoolean)
  {
    PageFlags.applyOption4(request, this, paramBoolean);
  }
  
  protected void applyOption5(boolean paramBoolean)
  {
    PageFlags.applyOption5(request, this, paramBoolean);
  }
  
  protected void applyOption6(boolean paramBoolean)
  {
    PageFlags.applyOption6(request, this, paramBoolean);
  }
  
  protected void applyOption7(boolean paramBoolean)
  {
    PageFlags.applyOption7(request, this, paramBoolean);
  }
  
  protected void applyOption8(boolean paramBoolean)
  {
    PageFlags.applyOption8(request, this, paramBoolean);
  }
  
  protected void applyOption9(boolean paramBoolean)
  {
    PageFlags.applyOption9(request, this, paramBoolean);
  }
  
  protected void applyOption10(boolean paramBoolean)
  {
    PageFlags.applyOption10(request, this, paramBoolean);
  }
  
  protected void applyOption11(boolean paramBoolean)
  {
    PageFlags.applyOption11(request, this, paramBoolean);
  }
  
  protected void applyOption12(boolean paramBoolean)
  {
    PageFlags.applyOption12(request, this, paramBoolean);
  }
  
  protected void applyOption13(boolean paramBoolean)
  {
    PageFlags.applyOption13(request, this, paramBoolean);
  }
  
  protected void applyOption14(boolean paramBoolean)
  {
    PageFlags.applyOption14(request, this, paramBoolean);
  }
  
  /**
   * Each performActionN hands the request and this screen to the PageOperations method of the same
   * number. Any WebException or WebDisplayErrorException passes through to the caller unchanged.
   */
  protected void performAction1()
    throws WebException, WebDisplayErrorException
  {
    PageOperations.performAction1(request, this);
  }
  
  protected void performAction2()
    throws WebException, WebDisplayErrorException
  {
    PageOperations.performAction2(request, this);
  }
  
  protected void performAction3()
    throws WebException, WebDisplayErrorException
  {
    PageOperations.performAction3(request, this);
  }
  
  protected void performAction4()
    throws WebException, WebDisplayErrorException
  {
    PageOperations.performAction4(request, this);
  }
  
  protected void performAction5()
    throws WebException, WebDisplayErrorException
  {
    PageOperations.performAction5(request, this);
  }
  
  protected void performAction6()
    throws WebException, WebDisplayErrorException
  {
    PageOperations.performAction6(request, this);
  }
  
  protected void performAction7()
    throws WebException, WebDisplayErrorException
  {
    PageOperations.performAction7(request, this);
  }
  
  protected void performAction8()
    throws WebException, WebDisplayErrorException
  {
    PageOperations.performAction8(request, this);
  }
  
  protected void performAction9()
    throws WebException, WebDisplayErrorException
  {
    PageOperations.performAction9(request, this);
  }
  
  protected void performAction10()
    throws WebException, WebDisplayErrorException
  {
    PageOperations.performAction10(request, this);
  }
  
  protected void performAction11()
    throws WebException, WebDisplayErrorException
  {
    PageOperations.performAction11(request, this);
  }
  
  protected void performAction12()
    throws WebException, WebDisplayErrorException
  {
    PageOperations.performAction12(request, this);
  }
  
  /**
   * createWorkerServerClient calls this as its last way to find a node, after the host, storage
   * disk and storage pool give none. There a WebDisplayErrorException from it is dropped, and the
   * null check that follows reports the failure instead.
   */
  protected void refreshClusterNode()
    throws WebException, WebDisplayErrorException
  {
    PageOperations.refreshClusterNode(request, this);
  }
  
  @Override
  public MYSQLIncremental getMysqlIncremental()
  {
    return this.mysqlIncremental;
  }
  
  @Override
  public void setMysqlIncremental(MYSQLIncremental paramMYSQLIncremental)
  {
    this.mysqlIncremental = paramMYSQLIncremental;
  }
  
  @Override
  public long getSequenceId()
  {
    return this.sequenceId;
  }
  
  @Override
  public void setSequenceId(long paramLong)
  {
    this.sequenceId = paramLong;
  }
  
  @Override
  public MYSQLInstance getMysqlInstance()
  {
    return this.mysqlInstance;
  }
  
  @Override
  public void setMysqlInstance(MYSQLInstance paramMYSQLInstance)
  {
    this.mysqlInstance = paramMYSQLInstance;
  }
  
  @Override
  public String getInstanceName()
  {
    return this.instanceName;
  }
  
  @Override
  public void setInstanceName(String paramString)
  {
    this.instanceName = paramString;
  }
  
  protected void performAction13()
    throws WebException, WebDisplayErrorException
  {
    PageOperations.performAction13(request, this);
  }
  
  /**
   * Callers only get a client that has answered an echo of STRINGS[2]. If the echo throws
   * ServerException, it is wrapped in a WebException naming the worker server type, with the
   * original kept as its cause. WebExceptions from createWorkerServerClient propagate as they are.
   */
  protected WorkerServerClient connectWorkerServer()
    throws WebException
  {
    WorkerServerClient localWorkerServerClient = createWorkerServerClient();
    try
    {
      localWorkerServerClient.echoTest(STRINGS[2]);
    }
    catch (ServerException localServerException)
    {
      throw new WebException(STRINGS[0] + ServerType.WORKER_SERVER + STRINGS[1], localServerException);
    }
    return localWorkerServerClient;
  }
  
  /**
   * When this server is neither cluster manager nor cluster member, a new WorkerServerClientImpl
   * is returned and no field is read. Inside a cluster a node is required. An already set
   * clusterNode is used first, then the node of the host's volume's storage pool, then the storage
   * disk's node, then the storage pool's node, and last a lookup by clusterName.
   */
  private WorkerServerClient createWorkerServerClient()
    throws WebException
  {
    WorkerServerClient localObject = null;
    if ((BUServer.isClusterManager()) || (BUServer.isClusterMember()))
    {
      if (this.clusterNode == null)
      {
        // The first source that gives a non-null node is stored in clusterNode, and later calls on
        // this screen reuse it until recycle. For example, with host null and a storageDisk whose
        // node is N, clusterNode becomes N and the storagePool branch is never tried.
        if ((this.host != null) && (this.host.getVolume().getStoragePool().getClusterNode() != null)) {
          this.clusterNode = this.host.getVolume().getStoragePool().getClusterNode();
        } else if ((this.storageDisk != null) && (this.storageDisk.getClusterNode() != null)) {
          this.clusterNode = this.storageDisk.getClusterNode();
        } else if ((this.storagePool != null) && (this.storagePool.getClusterNode() != null)) {
          this.clusterNode = this.storagePool.getClusterNode();
        } else {
          // applyOption13(false) runs before the clusterName test, so it runs even when no name is
          // set and no lookup follows.
          applyOption13(false);
          if (this.clusterName != null) {
            try
            {
              refreshClusterNode();
            }
            // a node that cannot be found is reported below
            catch (WebDisplayErrorException localWebDisplayErrorException) {}
          }
        }
      }
      // clusterNode is still null here when every source failed, including a name lookup whose
      // error was dropped above.
      if (this.clusterNode == null) {
        throw new WebException(STRINGS[0] + ServerType.WORKER_SERVER + STRINGS[5]);
      }
      // The chosen node is put into the attributes under STRINGS[4] before the client is
      // requested, so the attribute is set even when getWorkerServerClient then fails.
      this.attributes.put(STRINGS[4], this.clusterNode);
      try
      {
        localObject = this.clusterNode.getWorkerServerClient();
      }
      catch (ServerException localServerException)
      {
        // The formatted text of the cause is added to the exception message, and the
        // ServerException is also kept as its cause.
        String str = ErrorMessages.format(localServerException);
        throw new WebException(STRINGS[0] + ServerType.WORKER_SERVER + STRINGS[3] + str, localServerException);
      }
    }
    else
    {
      localObject = new WorkerServerClientImpl();
    }
    return localObject;
  }
  
  // decodes the XOR-encoded message strings
  static
  {
    // Runs once when the class loads. Each character of an entry is combined with a key value that
    // repeats every five positions, so position 7 uses the same key as position 2, because 7 % 5 =
    // 2. Each result is stored at the same index as its source.
    String[] arrayOfString = new String[6];
    String[] encoded = { "", "", "", "", "", "" };
    for (int k = 0; k < encoded.length; k++)
    {
      char[] chars = encoded[k].toCharArray();
      for (int m = 0; m < chars.length; m++)
      {
        int j;
        switch (m % 5)
        {
        case 0: 
          j = 52;
          break;
        case 1: 
          j = 44;
          break;
        case 2: 
          j = 6;
          break;
        case 3: 
          j = 97;
          break;
        default: 
          j = 29;
        }
        chars[m] = ((char)(chars[m] ^ j));
      }
      // intern returns the pooled String instance, so equal strings elsewhere share one object.
      arrayOfString[k] = new String(chars).intern();
    }
    STRINGS = arrayOfString;
  }
  
  /**
   * After ScreenState's constructor, the inherited flagCount is incremented once per instance
   * while the static flag is nonzero. All resource fields begin at their declared unset values,
   * the same ones recycle restores.
   */
  public BackupResourceScreen()
  {
    super();
    if (flag != 0) {
      flagCount += 1;
    }
  }
}
