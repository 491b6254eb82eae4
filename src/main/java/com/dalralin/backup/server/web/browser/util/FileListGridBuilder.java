/*
 * Builds the grid for one directory view of a backed-up partition snapshot, one row per entry with
 * a checked marker. createGrid parses the browse key, opens the inherited file system view for the
 * set and incremental, and gathers ListFile entries. At the root view a control panel user gets
 * their own directories; otherwise the entries of the directory the key names are used. The
 * entries are sorted and handed to addFileRowNamed one at a time, each call returning the running
 * checked-file count that the next call takes and the last row records. refresh runs in finally
 * after every build, whether it succeeded or failed.
 */
package com.dalralin.backup.server.web.browser.util;

import com.dalralin.backup.server.filelayer.list.FileCompare;
import com.dalralin.backup.server.filelayer.list.ListDirectory;
import com.dalralin.backup.server.filelayer.list.ListFile;
import com.dalralin.backup.server.filelayer.list.checked.CheckedDirectory;
import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.fs.DirectoryNode;
import com.dalralin.backup.server.fs.Extent;
import com.dalralin.backup.server.fs.FsEntry;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsInodeId;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.om.CPUser;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.task.util.CPUserDir;
import com.dalralin.backup.server.web.browser.BrowseKey;
import com.dalralin.backup.server.web.screens.ScreenRegistry;
import com.dalralin.util.DateFormats;
import com.dalralin.util.ErrorMessages;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.xml.Grid;
import com.dalralin.util.web.util.xml.GridRow;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class FileListGridBuilder extends AbstractBrowser {

	private static Logger log3  = Logger.getLogger( FileListGridBuilder.class.getName() );

	// File type value of a directory inode
	private static final int DIRECTORY_TYPE = 16384;

	/**
	 * Stored text decoded once at class load; its indexes supply row data keys, type labels, log
	 * text and the character set used for URLCodec and getBytes.
	 */
	private static final String[] strings = {
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode("")
	};

	// XOR-decodes a stored string with a repeating five-value key
	private static String decode(String value) {
		int[] key = { 59, 72, 2, 12, 58 };
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ key[i % 5]);
		}
		return new String(chars).intern();
	}

	/**
	 * user, fileSystemView, open and refresh used below are inherited from AbstractBrowser.
	 */
	public FileListGridBuilder(User user, Host host, String opcode) {
		super(user, host, opcode);
	}

	private Base64 base64Codec = new Base64();
	/**
	 * The same character set turns names into bytes in addFileRowNamed before Base64 and URL
	 * encoding.
	 */
	private URLCodec urlCodec = new URLCodec(strings[9]);
	
	/**
	 * fileEntryMode chooses how each row's checked marker is derived (1, 2 or any other value);
	 * filter holds entry keys tested for directories in mode 2; an IOException is rethrown as
	 * WebException.
	 */
	public Grid createGrid(
							Set set,
							Partition partition,
							Incremental incremental,
							String currentKey,
							int fileEntryMode,
							String filter,
							CheckedFileList checkedFileList)throws WebException{
		boolean shortCircuit = OptionSet.shortCircuit; 
		// Filled only for control panel user directories; for any other entry the lookup gives
		// null and the row falls back to the file's own name.
		Map<ListFile, String> listFileHashTable = new HashMap<ListFile, String>();
		// totalFiles counts non-directory entries only; rows are built after all listing, so every
		// row gets the final total.
		int totalFiles, numberCheckedFiles, filterTabLen =0;
		totalFiles=numberCheckedFiles =0;
		TreeSet filterTab = null;
		
		Grid grid = new Grid();
		
		// An incremental id of -1 in the key selects the root view; otherwise the key's directory
		// id names the directory to list.
		BrowseKey bk = BrowseKey.parse(currentKey);
		
		try {
			open(set,incremental);
			
			if(filter!=null){
				// filterTabLen keeps the token count before the TreeSet drops duplicates; later it
				// only tests whether any filter was given.
				String[] tab = StringUtils.split(filter,"");
				filterTabLen= tab.length;
				
				filterTab = new TreeSet();
				
				for (String item : tab) {
					filterTab.add(item);
					if(shortCircuit){ break;}
				}
			}
			
			if(log3.isDebugEnabled()){
				log3.debug(strings[16]+ currentKey + strings[26]+ bk.getIncrementalId()+ strings[24]);
			}
			
			
			// Either branch may leave this null; addFileRowNamed handles a null directory
			// separately for files in mode 2.
			CheckedDirectory checkedDirectory = checkedFileList.getDirectory( new Long( bk.getDirectoryId() ) );
			if(log3.isDebugEnabled() && checkedDirectory==null){
				log3.debug(strings[23]);
			}
			
			List<ListFile> listFiles = new Vector<ListFile>();
			if( (user.isCPUser() == true) && (bk.getIncrementalId() == -1) ){
				//Control panel user at the root view: list the user's directories
				
				CPUserDir [] cpUserDirs = ((CPUser)user).getUserDirs();

				for (int i = 0; i < cpUserDirs.length; i++) {
					// Only user directories stored on this partition's device are listed.
					if(partition.getDevicePath().equals( cpUserDirs[i].getDevice() ) ){
						//Only directories on this partition
						FsInodeId inodeId = fileSystemView.stat(cpUserDirs[i].getPathInDevice());
						Inode inode = null;
						FsEntry entry = null;
						
						// A directory whose node cannot be read is logged and left out, since
						// entry stays null.
						try {
							inode = fileSystemView.getNodeById(inodeId);
							if(inode!=null) {
								entry = fileSystemView.getNode(inode);
							}
						}catch(FsException e){
							log3.warn(strings[27]+cpUserDirs[i].getName() + strings[21]+ inodeId.getId() + strings[28] + e.getMessage());
							entry = null;
						}
						
						if(entry!=null){
							
							List<String> pathComps = fileSystemView.getPathComponents(cpUserDirs[i].getPathInDevice());
							// The last path component becomes the name; names equal to the empty
							// string or to strings[25] are not listed.
							String name = pathComps.get(pathComps.size()-1);
							
							if(!name.equals("") && !name.equals(strings[25])){
							
								ListFile lf = null;
								boolean listedAsDirectory = false;
								
								// A directory inode becomes a ListDirectory with its child count
								// taken from its entry map size; any other inode becomes a
								// ListFile and adds one to totalFiles.
								if( Extent.getFileType(inode) == DIRECTORY_TYPE){
									
									//Compute child count
									int cc = ((DirectoryNode)entry).getEntries().size();
								
									lf = new ListDirectory();
									((ListDirectory)lf).copyFromInode(name , inode , inodeId , cc);
									
									listedAsDirectory = !shortCircuit;
								}
								if(!listedAsDirectory){
									
									lf = new ListFile();
									lf.copyFromInode(inode.getMode(),name, inode, inodeId);
									totalFiles++;
									
								}

								lf.setFileLocatedAtOffet(0L);
								listFiles.add(lf);
								
								// The row shows the user directory's own name rather than the path
								// component.
								listFileHashTable.put(lf,cpUserDirs[i].getName());
							}
							
						}
							
					}
					if(shortCircuit){ break;}
				}
				
			}else{
				DirectoryNode dirNode = null;
				FsInodeId inodeId;
				boolean fetchFsEntries;
				// At the root the entries must be loaded with loadEntries before use; a directory
				// reached by id uses its entry map as returned.
				if( bk.getIncrementalId() == -1 ){
					//Boot at root of current Partition
					try{
						inodeId = fileSystemView.getRootId();
						
						Inode inode = fileSystemView.getNodeById(inodeId);
						dirNode = (DirectoryNode)fileSystemView.getNode(inode);
						
						fetchFsEntries = true;
					}catch(FsException fse){
						// Failing to read the root stops the build, naming incremental, set and
						// partition in the WebException.
						throw new WebException(strings[22]+ incremental.getIncrementalID() + strings[19] + set.getSetID() + strings[17] + partition.getDevicePath()+ strings[24], fse);
					}
				}else{
					//Directory ID comes from the current key
					inodeId = fileSystemView.getInodeIdByDirectoryId(bk.getDirectoryId());
					Inode inode = fileSystemView.getNodeById(inodeId);
					dirNode = (DirectoryNode)fileSystemView.getNode(inode);

					fetchFsEntries=false;
				}

				

				Map<String,FsInodeId> entries = dirNode.getEntries();
				if(fetchFsEntries){
					fileSystemView.loadEntries(entries);
				}
				Iterator<String> entriesIterator = entries.keySet().iterator();
				while(entriesIterator.hasNext()){
					
					String entryName = entriesIterator.next();
					FsInodeId entryInodeId = entries.get(entryName);
					Inode inode = null;
					FsEntry entry = null;
					
					// A failed inode read is logged and inode stays null.
					try{
						inode = fileSystemView.getNodeById( entryInodeId );
					}catch(FsException ficm){
						log3.warn( strings[20] + entryName+ strings[21]+entryInodeId.getId() + strings[18] + strings[15] + inodeId.getId() + strings[28] + ficm.getMessage() );
					}

					if( !entryName.equals("") && !entryName.equals( strings[25] ) ){

						ListFile lf;

						if( Extent.getFileType(inode) == DIRECTORY_TYPE ){
							try{
								entry = inode != null ? fileSystemView.getNode(inode) : null;
							}catch(FsException se){
								log3.warn( strings[27] +entryName + strings[21]+entryInodeId.getId() + strings[28] + se.getMessage() );
								entry = null;
							}
							
							//Compute child count
							int cc = ((DirectoryNode)entry).getEntries().size();
							
							lf = new ListDirectory();
							((ListDirectory)lf).copyFromInode( entryName , inode , entryInodeId , cc );
						}else{
							lf = new ListFile();
							lf.copyFromInode(inode.getMode(),entryName , inode , entryInodeId);
							totalFiles++;
						}

						lf.setFileLocatedAtOffet(0L);
						listFiles.add(lf);
					}
					if(shortCircuit){ break;}
				}
			}
			
			
			
			// Sorting comes before row building so isLast marks the final displayed row, where the
			// checked count is written.
			Collections.sort(listFiles, new FileCompare());
			
			for (Iterator iterator = listFiles.iterator(); iterator.hasNext();) {
				ListFile listFile = (ListFile) iterator.next();
				
				String name = listFileHashTable.get(listFile);
				boolean isLast = iterator.hasNext() ? false : true;
				
				
				// The returned count is passed back into the next call, so the count accumulates
				// over all rows.
				numberCheckedFiles = addFileRowNamed(
												set, 
												partition, 
												incremental, 
												currentKey, 
												grid, 
												name,
												listFile, 
												totalFiles,
												 filterTabLen, filterTab,
												checkedDirectory,
												isLast, 
												numberCheckedFiles,
												fileEntryMode
				);
				
				if(shortCircuit){ break;}
			}
		} catch (IOException e) {
			throw new WebException( strings[14]+ErrorMessages.format(e), e);
		}finally{
			refresh();
		}
		
		if(ScreenRegistry.ScreenState.shortCircuitEnabled != 0) OptionSet.shortCircuit=!shortCircuit;
		return grid;
	}
	/**
	 * Same as addFileRowNamed with a null name, so the row shows the file's own name.
	 */
	protected int addFileRow(
							Set set, 
							Partition partition,
							Incremental incremental,
							String currentKey,
							Grid grid,
							ListFile listFile, 
							int totalFiles,
							int filterTabLen, 
							TreeSet filterTab,
							CheckedDirectory checkedDirectory, 
							boolean isLast, 
							int numberCheckedFiles,
							int fileEntryMode
	){
		return addFileRowNamed(
			set,
			partition,
			incremental,
			currentKey,
			grid,
			null,
			listFile,
			totalFiles,
			filterTabLen,filterTab,
			checkedDirectory,
			isLast,
			numberCheckedFiles,
			fileEntryMode
		);
	}

	/**
	 * Adds one row for listFile and returns numberCheckedFiles plus one when this file is counted
	 * as checked; a null listFile adds no row and returns the count unchanged.
	 */
	protected int addFileRowNamed(
							Set set, 
							Partition partition,
							Incremental incremental,
							String currentKey,
							Grid grid,
							String name,
							ListFile listFile, 
							int totalFiles,
							int filterTabLen, 
							TreeSet filterTab,
							CheckedDirectory checkedDirectory, 
							boolean isLast, 
							int numberCheckedFiles,
							int fileEntryMode
	){
		if(listFile==null) return numberCheckedFiles;
		
		String type;
		String checked;
		String userData;
		// entryKey is both the row id and the value looked up in filterTab.
		String entryKey = buildKey(listFile ,set, partition, incremental);
		String displayedName = null;

		// Directories: mode 1 and the default each set one marker; mode 2 tests the filter keys
		// only when filter tokens exist; no branch changes the count.
		if( listFile.isDirectory() == true ){
			userData = "";
			type = strings[0];
			if(fileEntryMode==1){
				checked = "";
			}else if(fileEntryMode==2){

				if( filterTabLen>0 ){
					if(filterTab.contains(entryKey)){
						checked = "";
					}else{
						checked = "";
					}
				}else {
					checked = "";
				}
			}else{
				checked = "";
			}
		} else {
			userData = "";
			type = strings[4];
			
			// Files: mode 1 counts every file; mode 2 counts only files individually checked in
			// checkedDirectory, so a directory with all files checked sets the marker without
			// counting.
			if(fileEntryMode==1){
				checked = "";
				numberCheckedFiles++;
			}else if(fileEntryMode==2){
				if(checkedDirectory!=null){
					if(checkedDirectory.isAllFilesChecked() == true){
						checked = "";
					}else{
						try {
							if(checkedDirectory.isFileChecked(listFile.getName())){
								checked = "";
								numberCheckedFiles++;
								if(log3.isDebugEnabled()){
									log3.debug(strings[6] + listFile.getInodeNumber()+ strings[11]);
								}
							}else {
								checked = "";
							}
							
							
						}catch(Exception e){
							checked = "";
						}

						

					}
				}else{
					checked = "";
				}
			}else{
				checked = "";
			}
		}
		
		GridRow row = new GridRow(entryKey);
		row.addUserData(strings[13], userData);
		row.addUserData(strings[7], currentKey);
		try{
			// The name goes through bytes, Base64 and URL encoding so any characters survive as a
			// data value; if the character set is unsupported, strings[3] is Base64-encoded with
			// the platform default instead.
			String b64_name = new String(base64Codec.encode(listFile.getName().getBytes(strings[9])));
			String url_b64_name = new String(urlCodec.encode(b64_name.getBytes(strings[9])));
			row.addUserData(strings[12], url_b64_name);
		}catch(UnsupportedEncodingException uee){
			row.addUserData(strings[12], new String(base64Codec.encode(strings[3].getBytes())));
		}
		row.addUserData(strings[8], listFile.getSize());
		row.addUserData(strings[2], listFile.getModifiedTime());
		row.addUserData(strings[1], totalFiles);
		row.addUserData(strings[5], checked);
		
		// Only the last row carries the checked count, after every earlier row has added to it.
		if(isLast == true){
			row.addUserData(strings[10], numberCheckedFiles);
		}
		
		
		if(name==null)
		{
			name = listFile.getName();
		}
		
		/*
		* Display name escaped for HTML and XML.
		*/
		displayedName  = StringEscapeUtils.escapeXml(StringEscapeUtils.escapeHtml(name));
		
		row.addCell( checked );
		row.addCell( type );
		row.addCell( displayedName );
		row.addCell( Quota.getFriendlyDiskString( listFile.getSize()));
		row.addCell( DateFormats.getFormat().format(listFile.getRealModifiedTime()) );
		row.addCell( Extent.formatMode( (int)listFile.getMode() ));
		row.addCell( listFile.getUserID() );
		row.addCell( listFile.getGroupID() );
		row.addCell( listFile.getInodeNumber() );
		

			
		grid.addRow(row);
		return numberCheckedFiles;
	}
}
