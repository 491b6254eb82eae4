/*
 * Archives files from a host's backup set into an output built from two pluggable stream wrappers,
 * which setters configure before the task runs. executeTask resolves the host from the task run,
 * picks the diskSafe and builds a FileArchiveWorker. It then opens the destination stream and
 * layers the archive stream on top of it, filling each wrapper's fields by reflection from an
 * option map. The worker writes through the archive stream, and the finally block closes both
 * streams, archive first. Log and error texts are decoded once into messages and looked up by
 * index.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.archive.DestinationOutputStreamWrapper;
import com.dalralin.backup.server.archive.DestinationType;
import com.dalralin.backup.server.archive.FileArchiveOutputStreamWrapper;
import com.dalralin.backup.server.archive.FileArchiveType;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.FileArchiveWorker;
import com.dalralin.util.ServerException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ArchiveFilesTask
  extends Task
  implements Serializable, TaskForSet
{
  private static final long serialVersionUID = 1L;
  private static Logger logger = Logger.getLogger(RestoreFilesTask.class.getName());
  public static final int[] REQUIRED_PERMISSIONS = { 4, 2 };
  public static final String NAME;
  public static final String DESCRIPTION;
  public static final int TYPE = 5;
  /**
   * setHost(Host) sets this, but executeTask overwrites it from the task run when it calls
   * setHost().
   */
  protected Host host = null;
  /**
   * Used as given unless useLatestRecoveryPoint is true, in which case setDiskSafe replaces it
   * with the host's active set.
   */
  protected Set diskSafe = null;
  protected Incremental incremental = null;
  /**
   * This and useRecoveryPointDate are unboxed during executeTask, so both must be non-null before
   * the task runs or a NullPointerException is thrown.
   */
  protected Boolean useLatestRecoveryPoint = null;
  protected Boolean useRecoveryPointDate = null;
  protected FileArchiveType archiveType = null;
  protected DestinationType destinationType = null;
  protected Boolean encrypted = Boolean.valueOf(false);
  protected String passphrase = null;
  protected List archiveFullDirs = null;
  protected List archiveSomeDirs = null;
  protected List archiveFiles = null;
  /**
   * Must be non-null. Each key must name a field declared directly on the archive type's wrapper
   * class, because getDeclaredField does not search superclasses; an unknown key ends in a
   * RuntimeException.
   */
  protected Map archiveOptions = null;
  /**
   * Follows the same rules as archiveOptions, applied to the destination type's wrapper class.
   */
  protected Map destinationOptions = null;
  
  @Override
  public String getClassName()
  {
    return ArchiveFilesTask.class.getName();
  }
  
  @Override
  public int[] getRequiredPermissions()
  {
    return REQUIRED_PERMISSIONS;
  }
  
  @Override
  public String getTaskDescription()
  {
    return DESCRIPTION;
  }
  
  @Override
  public String getTaskName()
  {
    return NAME;
  }
  
  @Override
  public int getTaskType()
  {
    return TYPE;
  }
  
  @Override
  public boolean needsTaskLock()
  {
    return true;
  }
  
  @Override
  public String toString()
  {
    return NAME;
  }
  
  public FileArchiveType getArchiveType()
  {
    return archiveType;
  }
  
  public void setArchiveType(FileArchiveType archiveType)
  {
    this.archiveType = archiveType;
  }
  
  public DestinationType getDestinationType()
  {
    return destinationType;
  }
  
  public void setDestinationType(DestinationType destinationType)
  {
    this.destinationType = destinationType;
  }
  
  public Boolean getEncrypted()
  {
    return encrypted;
  }
  
  public void setEncrypted(Boolean encrypted)
  {
    this.encrypted = encrypted;
  }
  
  @Override
  public String getPassphrase()
  {
    // Reads the transient realPassphrase, so a serialized task does not carry the passphrase.
    return realPassphrase;
  }
  
  @Override
  public void setPassphrase(String passphrase)
  {
    realPassphrase = passphrase;
  }
  
  public List getArchiveFullDirs()
  {
    return archiveFullDirs;
  }
  
  public void setArchiveFullDirs(List archiveFullDirs)
  {
    this.archiveFullDirs = archiveFullDirs;
  }
  
  public List getArchiveSomeDirs()
  {
    return archiveSomeDirs;
  }
  
  public void setArchiveSomeDirs(List archiveSomeDirs)
  {
    this.archiveSomeDirs = archiveSomeDirs;
  }
  
  public List getArchiveFiles()
  {
    return archiveFiles;
  }
  
  public void setArchiveFiles(List archiveFiles)
  {
    this.archiveFiles = archiveFiles;
  }
  
  public Map getArchiveOptions()
  {
    return archiveOptions;
  }
  
  public void setArchiveOptions(Map archiveOptions)
  {
    this.archiveOptions = archiveOptions;
  }
  
  public Map getDestinationOptions()
  {
    return destinationOptions;
  }
  
  public void setDestinationOptions(Map destinationOptions)
  {
    this.destinationOptions = destinationOptions;
  }
  
  public Boolean getUseLatestRecoveryPoint()
  {
    return useLatestRecoveryPoint;
  }
  
  public void setUseLatestRecoveryPoint(Boolean useLatestRecoveryPoint)
  {
    this.useLatestRecoveryPoint = useLatestRecoveryPoint;
  }
  
  public Incremental getRecoveryPoint()
  {
    return incremental;
  }
  
  public void setRecoveryPoint(Incremental incremental)
  {
    this.incremental = incremental;
  }
  
  public Set getDiskSafe()
  {
    return diskSafe;
  }
  
  public void setDiskSafe(Set diskSafe)
  {
    this.diskSafe = diskSafe;
  }
  
  public Boolean getUseRecoveryPointDate()
  {
    return useRecoveryPointDate;
  }
  
  public void setUseRecoveryPointDate(Boolean useRecoveryPointDate)
  {
    this.useRecoveryPointDate = useRecoveryPointDate;
  }
  
  @Override
  public boolean supportsRecurrenceWhenEncrypted()
  {
    return false;
  }
  
  /**
   * Per-run streams marked transient so they are never serialized; executeTask opens and closes
   * them.
   */
  protected transient FileArchiveOutputStreamWrapper archOS = null;
  protected transient OutputStream destOS = null;
  protected transient String fullFilePath = null;
  
  @Override
  protected TaskRun cleanupTask()
    throws ServerException, InterruptedException
  {
    return null;
  }
  
  @Override
  protected TaskRun executeTask()
    throws ServerException, InterruptedException
  {
    // The host must be resolved first, because setDiskSafe reads its active set.
    setHost();
    setDiskSafe();
    // The guard keeps these string concatenations from running unless debug logging is on.
    if (logger.isDebugEnabled())
    {
      logger.debug(messages[4] + host.getHostID());
      logger.debug(messages[3] + diskSafe.getSetID());
      logger.debug(messages[9] + archiveType);
      logger.debug(messages[5] + destinationType);
      logger.debug(messages[10] + encrypted);
    }
    try
    {
      FileArchiveWorker worker = new FileArchiveWorker(signal, run, host, diskSafe, incremental);
      worker.setPassphrase(realPassphrase);
      worker.setLastSetMode(useLatestRecoveryPoint);
      worker.setPathLists(archiveFullDirs, archiveSomeDirs, archiveFiles);
      // filenameDate must be set before openDestinationOutputStream, which passes it to the
      // wrapper through setSourceDate. true takes the worker's latest incremental time, and false
      // takes the current time.
      filenameDate = (useRecoveryPointDate.booleanValue() ? worker.getLatestIncrementalTime() : Calendar.getInstance().getTime());
      
      // The destination opens first because openArchiveOutputStream hands destOS to the archive
      // wrapper's open.
      openDestinationOutputStream();
      
      openArchiveOutputStream();
      
      worker.setArchive(archOS);
      
      // Runs only after setArchive, since the worker writes through archOS.
      worker.doWork();
    }
    catch (com.dalralin.util.ServerException e)
    {
      // Rethrows with messages[7] prefixed to the original localized message.
      throw new com.dalralin.util.ServerException(messages[7] + e.getLocalizedMessage());
    }
    finally
    {
      // The archive stream is closed before the destination it was opened on; the null checks skip
      // any stream that was never opened because an earlier step failed.
      if (archOS != null) {
        try
        {
          archOS.close();
        }
        catch (IOException e)
        {
          throw new com.dalralin.util.ServerException(messages[8], e);
        }
      }
      if (destOS != null) {
        try
        {
          destOS.close();
        }
        catch (IOException e)
        {
          throw new com.dalralin.util.ServerException(messages[8], e);
        }
      }
    }
    // Reached only when the work and both closes succeed.
    setStateFinishedOK();
    logger.info(new com.dalralin.backup.server.task.log.TaskLog4JMsg(run.getTaskRunID(), messages[6]));
    
    return run;
  }
  
  /**
   * Transient, and because deserialization does not run this class's field initializers, a
   * deserialized task holds null here rather than an empty list.
   */
  protected transient List archiveFullCleanedPaths = new ArrayList();
  protected transient Date filenameDate = null;
  protected transient String realPassphrase = null;
  
  protected void openDestinationOutputStream()
    throws com.dalralin.util.ServerException
  {
    // The destination type supplies the wrapper class, which needs a public no-argument
    // constructor because getConstructor only finds public ones.
    Class destStreamClass = destinationType.getOutputStreamClass();
    
    DestinationOutputStreamWrapper realDestOS = null;
    try
    {
      realDestOS = (DestinationOutputStreamWrapper)destStreamClass.getConstructor(new Class[0]).newInstance(new Object[0]);
      
      Iterator i = destinationOptions.keySet().iterator();
      while (i.hasNext())
      {
        String key = (String)i.next();
        
        // setAccessible allows private fields to be written; each map value must match its field's
        // type, or set throws IllegalArgumentException.
        Field f = destStreamClass.getDeclaredField(key);
        f.setAccessible(true);
        f.set(realDestOS, destinationOptions.get(key));
      }
      // Options and the source date are applied before open, so the wrapper has its settings when
      // it opens the stream.
      realDestOS.setSourceDate(filenameDate);
      destOS = realDestOS.open(); return;
    }
    catch (SecurityException e)
    {
      // Every reflection failure is rethrown wrapped in RuntimeException; the finally block in
      // executeTask still closes any stream already opened.
      throw new RuntimeException(e);
    }
    catch (NoSuchMethodException e)
    {
      throw new RuntimeException(e);
    }
    catch (IllegalArgumentException e)
    {
      throw new RuntimeException(e);
    }
    catch (InstantiationException e)
    {
      throw new RuntimeException(e);
    }
    catch (IllegalAccessException e)
    {
      throw new RuntimeException(e);
    }
    catch (InvocationTargetException e)
    {
      throw new RuntimeException(e);
    }
    catch (NoSuchFieldException e)
    {
      throw new RuntimeException(e);
    }
  }
  
  protected void openArchiveOutputStream()
    throws com.dalralin.util.ServerException
  {
    Class archClass = archiveType.getOutputStreamClass();
    try
    {
      Constructor constr = archClass.getConstructor(new Class[0]);
      // Class.cast checks the new instance against the archive type's class before the narrowing
      // cast to the wrapper type.
      archOS = ((FileArchiveOutputStreamWrapper)archClass.cast(constr.newInstance(new Object[0])));
      
      Iterator i = archiveOptions.keySet().iterator();
      while (i.hasNext())
      {
        String key = (String)i.next();
        
        Field f = archClass.getDeclaredField(key);
        f.setAccessible(true);
        f.set(archOS, archiveOptions.get(key));
      }
      // Opened on destOS, so openDestinationOutputStream must have run first.
      archOS.open(destOS);
    }
    catch (SecurityException e)
    {
      throw new RuntimeException(e);
    }
    catch (NoSuchMethodException e)
    {
      throw new RuntimeException(e);
    }
    catch (IllegalArgumentException e)
    {
      throw new RuntimeException(e);
    }
    catch (InstantiationException e)
    {
      throw new RuntimeException(e);
    }
    catch (IllegalAccessException e)
    {
      throw new RuntimeException(e);
    }
    catch (InvocationTargetException e)
    {
      throw new RuntimeException(e);
    }
    catch (NoSuchFieldException e)
    {
      throw new RuntimeException(e);
    }
  }
  
  @Override
  public long getSetID()
  {
    // Always -1, not the ID of the diskSafe.
    return -1L;
  }
  
  public void setHost(Host host)
  {
    this.host = host;
  }
  
  /**
   * Replaces any host given through setHost(Host) with the one attached to the task run, then logs
   * its name between messages[2] and messages[1].
   */
  protected void setHost()
    throws com.dalralin.util.ServerException
  {
    host = run.getHost();
    
    logger.info(new com.dalralin.backup.server.task.log.TaskLog4JMsg(run.getTaskRunID(), messages[2] + host.getHostName() + messages[1]));
  }
  
  protected void setDiskSafe()
    throws com.dalralin.util.ServerException
  {
    // Only latest-recovery-point mode consults the host, and it needs an active set or throws
    // messages[0]; in the other mode the diskSafe already set is kept.
    if (useLatestRecoveryPoint.booleanValue()) {
      if (!host.hasActiveSet()) {
        throw new com.dalralin.util.ServerException(messages[0]);
      }
    } else {
      return;
    }
    diskSafe = host.getActiveSet();
  }
  
  private static final String[] messages;
  
  // Decodes an obfuscated string constant
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      // The key cycles every five chars: indices 0–3 use '3', '"', '\n', 'u', and index 4 keeps
      // '&'; e.g. index 9 gives 9 % 5 = 4, so key '&'.
      char c = '&';
      
      switch (i % 5)
      {
      case 0: 
        c = '3';
        break;
      case 1: 
        c = '"';
        break;
      case 2: 
        c = '\n';
        break;
      case 3: 
        c = 'u';
      }
      chars[i] = ((char)(chars[i] ^ c));
    }
    return new String(chars).intern();
  }
  
  /**
   * Runs at class load, so NAME, DESCRIPTION and the eleven message texts, at indices 0 through
   * 10, exist before any instance reports or logs them.
   */
  static
  {
    DESCRIPTION = decode("");
    
    NAME = decode("");
    
    messages = new String[] {
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode("")
    };
  }
}
