/*
 * Turns a checked-file selection over one partition snapshot into three lists of absolute paths:
 * fully checked directories, partly checked directories and single files. The constructor stores
 * its arguments and computes the lists at once, so getPaths has a result only once construction
 * has finished. computePaths opens a file system session, gives it to the list as its reader, and
 * binds the list's root entry (id -1) to the file system root. It then walks getNextChecked in
 * order and skips entries under a directory already recorded as fully checked. The session is
 * closed even when an exception is thrown.
 */
package com.dalralin.backup.server.web.browser.util;

import com.dalralin.backup.server.filelayer.list.checked.CheckedDirectory;
import com.dalralin.backup.server.filelayer.list.checked.CheckedFile;
import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.fs.FileSystemSession;
import com.dalralin.backup.server.fs.FsInodeId;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.ServerException;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class CheckedPathCollector {

	private Host host;
	private Set set;
	private Partition partition;
	private Incremental incremental;
	private String path;
	private CheckedFileList fileList;
	private CheckedFileListPaths paths;
	
	private static Logger log  = Logger.getLogger( CheckedPathCollector.class.getName() );
	
	/**
	 * Pattern passed to replaceAll on the partition mount point in computePaths; every match
	 * becomes a single slash.
	 */
	private final static String mountPointRegex = decode("");

	// XOR-decodes a stored string with a repeating five-value key
	private static String decode(String value) {
		int[] key = { 17, 79, 108, 90, 15 };
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ key[i % 5]);
		}
		return new String(chars).intern();
	}
	
	/**
	 * computePaths runs inside the constructor, so a ServerException from opening the session or
	 * reading the list escapes from new; every field must be assigned before that call.
	 */
	public CheckedPathCollector(	Host host,
									Set set,
									Partition pt, 
									Incremental incremental, 
									String path, 
									CheckedFileList fileList ) throws ServerException {
		super();
		this.host=host;
		this.set=set;
		this.partition = pt;
		this.incremental=incremental;
		this.path=path;
		this.fileList=fileList;
		computePaths();
	}
	
	/**
	 * paths is assigned at the end of computePaths, so any object that finished construction
	 * returns the lists built then.
	 */
	public CheckedFileListPaths getPaths(){
		return paths;
	}
	
	private void computePaths() throws ServerException {
		boolean shortCircuit = OptionSet.shortCircuit;
		FileSystemSession fileSystemSession = null;
		
		List<String> allFullDirPath = new ArrayList<String>();
		List<String> allPartDirPath = new ArrayList<String>();
		List<String> allFilePath = new ArrayList<String>();
	
		// The incremental's device must be a Partition, or the cast throws ClassCastException; the
		// trailing slash is trimmed so "/mnt/data/" becomes "/mnt/data" and joining with "/" +
		// path gives one separator.
		String mountPoint = Partition.class.cast(incremental.getDevice()).getDeviceMountPoint();
        mountPoint = mountPoint.replaceAll(mountPointRegex, "/");
		 
        if( mountPoint.endsWith("/")  ){
            mountPoint = mountPoint.substring(0, mountPoint.length()-1);
        }

	 	
        try{
        	fileSystemSession = new FileSystemSession(host,set,partition,incremental,path);
        	fileSystemSession.open();
        		
			// The list reads directory contents through this session, so the reader must be set
			// before getNextChecked is called.
			fileList.setDiskSafeFileReader(fileSystemSession);
			/*
			 * Set the session root from the file system root directory
			 */
			FsInodeId rootId = fileSystemSession.getRootId();
			Inode rootNode = fileSystemSession.getInodeById(rootId);
			fileSystemSession.setRootFrom(fileSystemSession.getDirectory(rootNode));

			
			
			// Id -1 is the root entry of the checked list; a state of 1 makes every file of the
			// root count as checked.
			int rootFileSetting = fileList.getDirState(-1L);
			
			CheckedDirectory currentCheckedDirectory;
			// Reuses the list's root entry when it exists, else creates one, then rebinds it to
			// the session's root inode with an empty relative path so child paths start from the
			// root.
			if( fileList.getDirectory( new Long(-1)) != null ){
				currentCheckedDirectory = fileList.getDirectory(new Long(-1));
			}
			else{
				currentCheckedDirectory = new CheckedDirectory(Long.valueOf(-1L));
			}
			
			currentCheckedDirectory.setPath("");
			currentCheckedDirectory.setInode(rootNode);
			currentCheckedDirectory.setInodePtr(rootId);
			if(	rootFileSetting == 1 ){
				currentCheckedDirectory.setAllFilesChecked(true);
			}
			
			fileList.setCurrentDirectory(currentCheckedDirectory);
			
			
			// Entries come back one by one with paths relative to the root; null ends the walk.
			CheckedFile checkedFile = fileList.getNextChecked();
			
			String lastFullCheckedDir = null;
			
			while( checkedFile != null ){
				
				// lastFullCheckedDir holds the latest fully checked directory; entries whose path
				// starts with it are covered by it and add nothing, e.g. after "etc" is recorded,
				// "etc/hosts" is skipped.
				if( ( lastFullCheckedDir== null ) || ( checkedFile.getPath().startsWith(lastFullCheckedDir) == false ) ){
					boolean fullyChecked = (checkedFile instanceof CheckedDirectory) && (fileList.isDirCheckedFull(checkedFile.getInodePtr().getId()) == true);
					if( fullyChecked ) {
						allFullDirPath.add(mountPoint + "/" + checkedFile.getPath());
						lastFullCheckedDir = checkedFile.getPath();
					}
					
					// A partly checked directory goes to the second list and clears
					// lastFullCheckedDir, so the entries after it are tested one by one again;
					// files outside a covered directory go to the file list.
					if( !fullyChecked || shortCircuit ){
						if(checkedFile instanceof CheckedDirectory){
							allPartDirPath.add(mountPoint + "/" + checkedFile.getPath());
							lastFullCheckedDir = null;
						}
						else if( (!(checkedFile instanceof CheckedDirectory)) && ( (lastFullCheckedDir == null) || ( checkedFile.getPath().startsWith(lastFullCheckedDir) == false) ) ){
							allFilePath.add(mountPoint + "/" + checkedFile.getPath());
						}
					}
				}
				checkedFile = fileList.getNextChecked();

                if(shortCircuit){ break;}
			}
			
	
	
			paths = new CheckedFileListPaths(allFullDirPath, allPartDirPath, allFilePath);
        }finally{
	        	// Closing in finally releases the session whether the walk finished or threw.
	        	if(fileSystemSession!=null) {
        		fileSystemSession.close();
        	}
        }
  

		
	}
	
}
