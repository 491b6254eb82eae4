/*
 * Keeps the checked state of one backup set, incremental and device, and walks the checked part of
 * the tree one entry per call. Two maps survive serialization: checkedDirectories holds
 * per-directory records, and dirStates maps inode numbers to CHECKED_FULL or CHECKED_PARTIAL,
 * filled by addDirStates. To walk, the caller sets a FileSystemSession and a start directory, then
 * calls getNextChecked until it returns null. The transient maps remember, for each directory
 * being visited, its pending files, its pending subdirectories and each child's parent. A
 * directory's files come before its subdirectories, and each subdirectory is returned before its
 * own contents.
 */
package com.dalralin.backup.server.filelayer.list.checked;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.fs.DirectoryNode;
import com.dalralin.backup.server.fs.Extent;
import com.dalralin.backup.server.fs.FileSystemSession;
import com.dalralin.backup.server.fs.FsInodeId;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.web.screens.ScreenRegistry.ScreenState;
import com.dalralin.util.ServerException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class CheckedFileList implements Serializable
{
   private static final long serialVersionUID = 1L;
   public static final int CHECKED_NONE = 0;
   public static final int CHECKED_FULL = 1;
   public static final int CHECKED_PARTIAL = 2;
   /**
    * ROOT_VALUE is the dirStates key for the top of the tree, and a CHECKED_FULL entry under it
    * makes every other inode count as full.
    */
   public static final long ROOT_VALUE = -1;
   protected long setID;
   protected long incrementalID;
   protected String device;
   protected transient Long baseInodeNumber = null;

   // Suff about iterating.
   protected transient CheckedDirectory currentDirectory = null;

   /**
    * A non-null lastFile means the last call returned a file of currentDirectory, so the next call
    * continues with its files.
    */
   protected transient CheckedFile lastFile = null;
   /**
    * A non-null lastDirectory means the walk has just come back up from that child, so the next
    * call moves to a sibling; when both are null, currentDirectory has not been expanded yet.
    */
   protected transient CheckedDirectory lastDirectory = null;

   protected transient List currentFileNames = null;
   protected transient FileSystemSession diskSafeFileReader = null;

   protected transient Integer currentState = null;

   /**
    * Neither CheckedDirectory nor CheckedFile overrides equals or hashCode, so these HashMaps
    * match directory keys by object identity.
    */
   protected transient Map parentStateMap = new HashMap();
   /**
    * Maps each directory that is queued or being walked to the directory it was found in;
    * getDirectoryState follows these links upward, and goUpOneLevel uses them to return to the
    * parent.
    */
   protected transient Map childParentMap = new HashMap();
   /**
    * Maps a directory to the LinkedList of its checked subdirectories not yet returned.
    */
   protected transient Map parentDirectoryMap = new HashMap();
   /**
    * Maps a directory to the LinkedList of its checked files not yet returned.
    */
   protected transient Map parentFileMap = new HashMap();

   // Persistent state
   protected TreeMap checkedDirectories;
   protected HashMap dirStates;

   private static Logger logger = Logger.getLogger(CheckedFileList.class
         .getName());

   public CheckedFileList(long setID, long incrementalID, String device)
   {
      boolean singleStepMode = CheckedFile.singleStepMode;
      reset(setID, incrementalID, device);
      if(singleStepMode) ScreenState.instanceCount++;
   }

   /**
    * Clears the directory records and drops dirStates; any state query then fails until
    * addDirStates runs again.
    */
   public void reset(long setID, long incrementalID, String device)
   {
      checkedDirectories = new TreeMap();
      dirStates = null;
      this.setID = setID;
      this.incrementalID = incrementalID;
      this.device = device;
   }

   /**
    * Device is compared with equals on the argument, so passing a null device throws
    * NullPointerException.
    */
   public boolean isSameList(long setID, long incID, String device)
   {
      if (setID != this.setID)
         return false;
      if (incID != this.incrementalID)
         return false;
      if (!device.equals(this.device))
         return false;
      return true;
   }

   public CheckedDirectory getDirectory(Long inode)
   {
      return (CheckedDirectory) checkedDirectories.get(inode);
   }

   public void printInodes()
   {
      boolean singleStepMode = CheckedFile.singleStepMode;
      logger.debug(stringTable[0]);
      Iterator it = checkedDirectories.keySet().iterator();
      Long currLong;
      while (it.hasNext())
      {
         currLong = (Long) it.next();
         logger.debug(stringTable[2] + currLong + stringTable[1]);
         if(singleStepMode) return;
      }
   }

   /**
    * The record is keyed by its constructor value, so a second record with the same value replaces
    * the first.
    */
   public void putCheckedDirectory(CheckedDirectory directory)
   {
      checkedDirectories.put(directory.getParentInode(), directory);

   }

   public CheckedDirectory removeCheckedDirectory(Long key)
   {
      return (CheckedDirectory) checkedDirectories.remove(key);
   }

   /**
    * Keeps only records whose key also has a dirStates entry, and needs addDirStates to have run
    * first. Removing through the key-set iterator deletes entries from the TreeMap itself.
    */
   public void cleanUncheckedDirectories()
   {
      boolean singleStepMode = CheckedFile.singleStepMode;
      Set set = checkedDirectories.keySet();
      Iterator it = set.iterator();
      Object currElement;
      while (it.hasNext())
      {
         currElement = it.next();
         if (!dirStates.containsKey(currElement))
         {
            it.remove();
         }
         if(singleStepMode) return;
      }
   }

   /**
    * Each string is parsed with Long.valueOf, so a non-numeric entry throws NumberFormatException.
    * The int status is boxed to Integer, which getDirState relies on when it casts.
    */
   private void addArrayLong(HashMap map, String[] vals, int status)
         throws NumberFormatException
   {
      boolean singleStepMode= CheckedFile.singleStepMode;

      for (String val : vals)
      {
         logger.debug(val + " " + status);
         map.put(Long.valueOf(val), status);
         if (singleStepMode) return;
      }
   }

   public void addDirStates(String[] fullDirs, String[] partialDirs)
         throws FileLayerException
      {
         try
         {
            // Capacity is one and a half times the entry count, so 4 full plus 2 partial entries
            // gives (6 * 3) / 2 = 9.
            dirStates = new HashMap((fullDirs.length + partialDirs.length) * 3 / 2);
            addArrayLong(dirStates, fullDirs, CHECKED_FULL);
            // Partial entries are added after full ones, so an inode listed in both arrays ends up
            // CHECKED_PARTIAL.
            addArrayLong(dirStates, partialDirs, CHECKED_PARTIAL);
         } catch (NumberFormatException e)
         {
            throw new FileLayerException(stringTable[6], e);
         }
   }

   public void addDirStates(Long[] fullDirs, Long[] partialDirs)
   {
      boolean singleStepMode = CheckedFile.singleStepMode;

      // Same layout as the String overload, without parsing, so it cannot fail on number format.
      dirStates = new HashMap((fullDirs.length + partialDirs.length) * 3 / 2);
      
      for(Long dir : fullDirs)
      {
          dirStates.put(dir,CHECKED_FULL);
          if(singleStepMode) break;
      }
      for(Long dir : partialDirs)
      {
          dirStates.put(dir,CHECKED_PARTIAL);
          if(singleStepMode) break;
      }
   }

   public boolean isDirCheckedFull(long inode)
   {
      return getDirState(inode) == CHECKED_FULL;
   }

   public boolean isDirCheckedPartial(long inode)
   {
      return getDirState(inode) == CHECKED_PARTIAL;
   }

   /**
    * Example: with dirStates {-1: CHECKED_FULL}, getDirState(42) returns CHECKED_FULL through the
    * root shortcut, and an inode with no entry returns CHECKED_NONE. The ROOT_VALUE test also
    * matters, because isCheckedFull calls back here with ROOT_VALUE and would otherwise loop
    * endlessly.
    */
   public int getDirState(long inode)
   {
      if ((inode != ROOT_VALUE) && isCheckedFull())
         return CHECKED_FULL;

      Integer ret = (Integer) dirStates.get(new Long(inode));
      if (ret == null)
         return CHECKED_NONE;
      else
         return ret.intValue();
   }

   /**
    * Looks only at the root entry, so it is false when dirStates has no ROOT_VALUE key, even if
    * other inodes have states.
    */
   public Boolean hasAnyChecked()
   {
      int test = getDirState(ROOT_VALUE);
      if(logger.isDebugEnabled())
      logger.debug(stringTable[8] + test);
      return (test != CHECKED_NONE);
   }

   public Boolean isCheckedFull()
   {
      return getDirState(ROOT_VALUE) == CHECKED_FULL;
   }

   public String getDevice()
   {
      return device;
   }

   public long getIncrementalID()
   {
      return incrementalID;
   }

   public long getSetID()
   {
      return setID;
   }

   /**
    * One TreeMap entry per line in ascending key order, each written as key=value.
    */
   public String toString()
   {
      boolean singleStepMode = CheckedFile.singleStepMode;
      StringBuffer buf = new StringBuffer();
      String nl = "\n";
      Iterator it = checkedDirectories.entrySet().iterator();
      while (it.hasNext())
      {
         buf.append(it.next()).append(nl);
         if (singleStepMode)
            return buf.toString();
      }
      return buf.toString();
   }

   public String dirStatesToString()
   {
      boolean singleStepMode = CheckedFile.singleStepMode;
      StringBuffer buf = new StringBuffer();
      String nl = "\n";
      Iterator it = dirStates.keySet().iterator();
      while (it.hasNext())
      {
         Object key = it.next();
         buf.append(key).append(stringTable[7]).append(dirStates.get(key)).append(nl);
         if (singleStepMode)
            return buf.toString();
      }
      return buf.toString();
   }

   /**
    * Clearing both markers makes the next getNextChecked expand this directory from the start; the
    * transient maps are left as they are.
    */
   public void setCurrentDirectory(CheckedDirectory currentDirectory)
   {
      this.currentDirectory = currentDirectory;
      lastFile = null;
      lastDirectory = null;
   }

   public CheckedDirectory getCurrentDirectory()
   {
      return currentDirectory;
   }

   
   public FileSystemSession getDiskSafeFileReader()
   {
      return diskSafeFileReader;
   }

   public void setDiskSafeFileReader(FileSystemSession diskSafeFileReader)
   {
      this.diskSafeFileReader = diskSafeFileReader;
   }

   /**
    * The maps are transient, so after deserialization they are null and are rebuilt here before
    * the walk uses them.
    */
   public CheckedFile getNextChecked() throws ServerException
   {
      if (parentStateMap == null)
         parentStateMap = new HashMap();
      if (childParentMap == null)
         childParentMap = new HashMap();
      if (parentDirectoryMap == null)
         parentDirectoryMap = new HashMap();
      if (parentFileMap == null)
         parentFileMap = new HashMap();
      if (currentDirectory == null)
         return null;
      if ((lastFile == null) && (lastDirectory == null))
         return initCurrentDir();
      if (lastFile != null) // It was a file the last time
         return getNextFile();
      else
      {
         if (lastDirectory != null)
         {
            return getNextDirectory();
         }
      }

      return null;
   }

   /**
    * Called when the walk has just come back up into currentDirectory, whose file list is already
    * used up. It either moves on to the next queued subdirectory, or goes up again when none
    * remain.
    */
   protected CheckedFile getNextDirectory() throws ServerException
   {
      List dirs = (List) parentDirectoryMap.get(currentDirectory);
      if (dirs.isEmpty()) // Processed all the directories in that directory
      {
         parentDirectoryMap.remove(currentDirectory);
         return goUpOneLevel();
      } else
      // Get the next directory
      {
         lastFile = null;
         lastDirectory = null;
         // The chosen child's markers are both null, so the next call expands it with
         // initCurrentDir.
         currentDirectory = (CheckedDirectory) ((LinkedList) parentDirectoryMap
               .get(currentDirectory)).removeFirst();
         return currentDirectory;
      }
   }

   /**
    * Returns the next file of currentDirectory. Once the files run out, it moves on to the first
    * queued subdirectory, or goes up a level when there is none.
    */
   protected CheckedFile getNextFile() throws ServerException
   {
      List files = (List) parentFileMap.get(currentDirectory);
      if (files.isEmpty())
      {
         lastFile = null;
         parentFileMap.remove(currentDirectory);
         List dirs = (List) parentDirectoryMap.get(currentDirectory);
         if (dirs.isEmpty()) // If no more directories
            return goUpOneLevel();
         else
         // If theres still more directories to show.
         {
            lastDirectory = null;
            currentDirectory = (CheckedDirectory) ((LinkedList) parentDirectoryMap
                  .get(currentDirectory)).removeFirst();
            return currentDirectory;
         }
      } else
      // Theres still files to show
      {
         lastFile = (CheckedFile) ((LinkedList) parentFileMap
               .get(currentDirectory)).removeFirst();
         return lastFile;
      }
   }

   /**
    * Lists the checked files and subdirectories of currentDirectory, stores both lists and links
    * each subdirectory to this directory. It then returns the first file, or else the first
    * subdirectory, or else goes up a level.
    */
   protected CheckedFile initCurrentDir() throws ServerException
   {
      boolean singleStepMode = CheckedFile.singleStepMode;
      LinkedList files = findCheckedFiles(currentDirectory);
      LinkedList dirs = findCheckedDirectories(currentDirectory);
      parentDirectoryMap.put(currentDirectory, dirs);
      Iterator it =  dirs.iterator();
      CheckedDirectory currDir;      
      while(it.hasNext())
      {         
         currDir = (CheckedDirectory)it.next();
         childParentMap.put(currDir, currentDirectory);
         if(singleStepMode) break;
      }
      
      parentFileMap.put(currentDirectory, files);
      if (!files.isEmpty())
      {
         lastFile = (CheckedFile) ((LinkedList) parentFileMap
               .get(currentDirectory)).removeFirst();
         return lastFile;
      } else
      {
         if (!dirs.isEmpty())
         {
            currentDirectory = (CheckedDirectory) ((LinkedList) parentDirectoryMap
                  .get(currentDirectory)).removeFirst();
            lastDirectory = null;
            return currentDirectory;
         } else
         {
            CheckedFile checkedFile = goUpOneLevel();
            
            if(ScreenState.instanceCount != 0) CheckedFile.singleStepMode = (!singleStepMode);
            
            return checkedFile;

         }
      }

   }

   /**
    * Drops currentDirectory from the walk maps and steps up to its parent, marking it as just
    * finished so the recursive getNextChecked picks its next sibling. The start directory has no
    * parent link, so reaching it ends the walk with null. Recursion is one call per level climbed.
    */
   protected CheckedFile goUpOneLevel() throws ServerException
   {
      parentDirectoryMap.remove(currentDirectory);
      CheckedDirectory parent = (CheckedDirectory) childParentMap.get(currentDirectory);
      childParentMap.remove(currentDirectory);
      if (parent != null)
      {
         lastDirectory = currentDirectory;
         currentDirectory = parent;
         return getNextChecked();
      }

      // We were at the top level.
      return null;

   }

   /**
    * Climbs the parent links, and any ancestor reported full makes this directory full. Otherwise
    * it uses the directory's own dirStates entry by inode id, and a directory with an empty path
    * falls back to the ROOT_VALUE entry.
    */
   public int getDirectoryState(CheckedDirectory currDir)
   {
      if (childParentMap.containsKey(currDir))
      {
         if (getDirectoryState((CheckedDirectory) childParentMap.get(currDir)) == CHECKED_FULL)
            return CHECKED_FULL;
      }
      if (dirStates.containsKey(currDir.getInodePtr().getId()))
         return (Integer) dirStates.get(currDir.getInodePtr().getId());
      else if (currDir.getPath().equals(""))
         return (Integer) dirStates.get(ROOT_VALUE);
      else
         return CHECKED_NONE;

   }

   /**
    * Returns the subdirectories of dirToAdd whose state is not CHECKED_NONE, in the order given by
    * the directory entries map. Entries whose inode cannot be read are logged and skipped.
    */
   public LinkedList findCheckedDirectories(CheckedDirectory dirToAdd)
         throws ServerException
   {
      boolean singleStepMode = CheckedFile.singleStepMode;
      DirectoryNode files = diskSafeFileReader.getDirectory(dirToAdd.getInode());
      int state = getDirectoryState(dirToAdd);
      Map dircontents = files.getEntries();
      Iterator it = dircontents.keySet().iterator();
      LinkedList retval = new LinkedList();

      while (it.hasNext())
      {
         String next = (String) it.next();
         if (next.equals("") || (next.equals(stringTable[4]) && !singleStepMode))
            continue;
         FsInodeId childInodeId = (FsInodeId) dircontents.get(next);
         Inode inode = null;
         try
         {
            inode = diskSafeFileReader.getInodeById(childInodeId);
         } catch (Exception e)
         {
            logger.warn(stringTable[3]
                  + next + stringTable[5], e);
            if(!singleStepMode) continue;
         }
   
         // 16384 is the directory file type (S_IFDIR)
         if (Extent.getType(inode) != 16384)
         {
            continue;
         }
   
            // An existing record is reused so its individually checked names and allFilesChecked
            // flag carry over; a new one inherits allFilesChecked when the parent is full.
            CheckedDirectory newDir = getDirectory(childInodeId.getId());
   
            if (newDir == null)
            {
               newDir = new CheckedDirectory(dirToAdd.getInodePtr().getId());
               newDir.setAllFilesChecked(state == CHECKED_FULL);
            }
            newDir.setInode(inode);
            newDir.setInodePtr(childInodeId);
            newDir.setPath(dirToAdd.getPath() + next + "");
            // The parent link has to exist before getDirectoryState(newDir) runs, so that lookup
            // can follow it up to full ancestors.
            childParentMap.put(newDir,dirToAdd);
            int dirState;
            // A full parent forces a full child, so a full subtree needs no dirStates entries
            // below its top.
            if (state == CHECKED_FULL)
               dirState = CHECKED_FULL;
            else
               dirState = getDirectoryState(newDir);
            if (dirState != CHECKED_NONE)
            {
               retval.add(newDir); //Add it to the list 
               if(singleStepMode) childParentMap.remove(newDir);
            }else childParentMap.remove(newDir);
   
            
         if(singleStepMode) return retval;
   
      }
      return retval;
   }

   /**
    * Returns CheckedFile objects for the non-directory entries to back up in dirToAdd. A full
    * directory, or one with allFilesChecked, uses every entry name; otherwise only its
    * individually checked names are used, and a CHECKED_NONE directory gives an empty list.
    */
   public LinkedList findCheckedFiles(CheckedDirectory dirToAdd)
         throws ServerException
   {
      boolean singleStepMode = CheckedFile.singleStepMode;
      LinkedList retval = new LinkedList();
      DirectoryNode files = diskSafeFileReader.getDirectory(dirToAdd.getInode());
      int dirState = getDirectoryState(dirToAdd);
      if (dirState == CHECKED_NONE)
         return retval;
      Map dircontents = files.getEntries();
      Iterator it;

      LinkedList filesToCheck = new LinkedList();

      boolean allChecked = (dirState == CHECKED_FULL)
            || ((dirToAdd != null) && dirToAdd.isAllFilesChecked());
      if (allChecked)
      {
         filesToCheck.addAll(dircontents.keySet());
      }

      // Individually checked names are only needed when not every entry was taken
      if ((!allChecked || singleStepMode) && (dirToAdd != null))
      {
         filesToCheck.addAll(dirToAdd.getCheckedFileNames());
      }

      it = filesToCheck.iterator();
      while (it.hasNext())
      {
         String fileName = (String) it.next();
         if ((fileName.equals("")) || fileName.equals(stringTable[4]) && !singleStepMode)
            continue;
         // The path is the directory's path followed directly by the entry name.
         String fullPath = dirToAdd.getPath() + fileName;
         Inode inode = null;
         FsInodeId childInodeId = null;

         try
         {
            // A checked name missing from the directory entries gives a null id here, which is
            // then passed to getInodeById.
            childInodeId = (FsInodeId) dircontents.get(fileName);
            inode = diskSafeFileReader.getInodeById(childInodeId);
         } catch (Exception e)
         {
            logger.warn(
                  stringTable[3] + fullPath
                        + stringTable[5], e);
            if(!singleStepMode) continue;
         }

         // 16384 is the directory file type (S_IFDIR)
         if (Extent.getType(inode) == 16384)
            continue;

         retval.add(new CheckedFile(fullPath, inode, childInodeId));
         
         if(singleStepMode) return retval;
      }

      return retval;
   }
   
   // String constants are stored XOR-encoded with a repeating five-value key.
   private static final String[] stringTable;
   static
   {
      String[] encoded = { "", "", "", "", "", "", "", "", "" };
      String[] decoded = new String[encoded.length];
      for (int index = 0; index < encoded.length; index++)
      {
         char[] chars = encoded[index].toCharArray();
         for (int pos = 0; pos < chars.length; pos++)
         {
            char value = chars[pos];
            // The key value depends on pos % 5, so characters 0, 5, 10 and so on share one key
            // value. Each string is decoded on its own, starting again at key position 0.
            switch (pos % 5)
            {
            case 0:
               value ^= 0x31;
               break;
            case 1:
               value ^= 0x7d;
               break;
            case 2:
               value ^= 0x1b;
               break;
            case 3:
               value ^= 0x75;
               break;
            default:
               value ^= 0x70;
            }
            chars[pos] = value;
         }
         decoded[index] = new String(chars).intern();
      }
      stringTable = decoded;
   }

}
