/*
 * Prints a stored file list to standard output: execute opens the file named name plus strings[1]
 * under root through a BackingFile, wraps it in a FileList kept in a field, prints a header, the
 * path and the list's own summary, then walks the tree from the root directory. printDirectory and
 * printEntry recurse into each other, printing each directory's entries sorted by name, and both
 * read through that field, so they work only while execute holds the list open. Both resources are
 * closed in the finally block, the list before the file it reads.
 */
package com.dalralin.backup.server.task.test;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.list.FileList;
import com.dalralin.backup.server.filelayer.list.ListDirectory;
import com.dalralin.backup.server.filelayer.list.ListFile;
import com.dalralin.backup.server.filelayer.list.ListSymLink;
import com.dalralin.util.ServerException;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class FileDumpTest extends TestTask {
	
	private static Logger log = Logger.getLogger(FileDumpTest.class.getName());
	
	private File root;
	private String name;
	private FileList fileList = null;
	
	public FileDumpTest(File root, String name) {
		this.root = root;
		this.name = name;
	}
	
	@Override
	public void execute() throws ServerException {
		BackingFile backingFile = null;
		try {
			File file;
			try {
				file = new File(this.root, name+strings[1]);
			} catch(NullPointerException e) {
				throw new ServerException(strings[5],e);
			}
			String mode = "";
			
			backingFile = new BackingFile(file, mode, true);
			fileList = new FileList(backingFile);
			fileList.open();
			System.out.println(strings[4]);
			System.out.println(strings[3] + file.getAbsolutePath());
			System.out.print(fileList.toString());
			System.out.println();
			System.out.println(strings[0]);
				ListDirectory root = (ListDirectory)fileList.readRoot();
			// Full paths are built only when the system property named strings[2] is true;
			// otherwise a null name is passed down and no prefix is built.
			printDirectory(root, (Boolean.getBoolean(strings[2])) ? "":null);
		} finally {
			if(fileList!=null)
				fileList.close();
			if(backingFile!=null)
				backingFile.close();
		}
	}
	
	
	/**
	 * Directories go to printDirectory, symbolic links to their own path form, other entries to
	 * the generic one. With TestTask.sharedFlag set, a directory or link also falls through to the
	 * later prints.
	 */
	public void printEntry(ListFile file, String name) throws ServerException {
		boolean sharedFlag = TestTask.sharedFlag;
		if(file.isDirectory()) {
			printDirectory((ListDirectory)file, name);
			if(!sharedFlag ) {
				return;
			}
		}
		if (file.isSymLink()){
			System.out.println(((ListSymLink)file).toStringWithFullPath(name));
			if(!sharedFlag ) {		
				return;
			}
		}
		System.out.println(file.toStringWithFullPath(name));
	}
	
	public void printDirectory(ListDirectory dir, String name) throws ServerException {
		boolean sharedFlag = TestTask.sharedFlag;
		long offset = -1;
		Map<String, ListFile> fileMap = null;
		List<String> fileList = null;
		Iterator<String> iter = null;
		ListFile curFile = null;
		String fullName = null;
		String msg = null;
		// A directory with an empty name or the name in strings[8] is not printed and its entries
		// are not listed.
		if(dir.getName().equals("") || dir.getName().equals(strings[8])) {
			return;
		}
		System.out.println(dir.toStringWithFullPath(name));
		fileMap = new HashMap<String, ListFile>((int)(dir.getNumInodes()*2));
		fileList = new Vector<String>((int)dir.getNumInodes());
		// Entry offsets come one at a time from the list until -1 marks the end; with
		// TestTask.sharedFlag set only the first one is read.
		offset = this.fileList.readNextInodeOffset(dir);
		 if(log.isDebugEnabled()) {
			 msg = dir.toDebugString();
			 log.debug(msg);
			 msg = new StringBuilder().append(strings[7]).append(offset).append(strings[6]).toString();
			 log.debug(msg);
		 }
		while(offset!=-1) {
			curFile = this.fileList.readFileAtOffset(offset);
			if(curFile!=null && (!curFile.getName().equals("") || curFile.getName().equals(strings[8]))) {
				// Keyed by name, so of entries sharing a name only the last one read is kept.
				fileMap.put(curFile.getName(), curFile);
			}
			offset = this.fileList.readNextInodeOffset(dir);
			if(sharedFlag ) {	
				break;
			}
		}
		fileList.addAll(fileMap.keySet());
		// Natural String order, so uppercase names sort before lowercase ones, e.g. B before a.
		Collections.sort(fileList);
		// Children get the parent's prefix plus this directory's name, or null when paths are off.
		fullName = (name == null) ? null : name + dir.getName() + "";
		iter = fileList.iterator();
		while(iter.hasNext()) {
			printEntry(fileMap.get(iter.next()), fullName);
			if(sharedFlag ) {	
				break;
			}
		}
	}
	private static final String strings[];
	static {
		String[] strings2 = new String[9];
		int index = 0;
		String name = "";
		int previous=-1;
		decode:
		do {
			char s[]=name.toCharArray();
			for(int h=0;h<s.length;h++) {
				switch(h % 5) {
				case 0:s[h]^=";".charAt(0);break;
				case 1:s[h]^=".".charAt(0);break;
				case 2:s[h]^="\u001c".charAt(0);break;
				case 3:s[h]^="o".charAt(0);break;
				default:s[h]^="G".charAt(0);break;
				}
			}
			String finalString=new String(s).intern();
			switch(previous) {
			case -1:
				name = "";
				previous = 0;
				strings2[index]=finalString;
				index = 1;
				break;
			case 0:
				strings2[index]=finalString;
				name = "";
				previous = 1;
				index = 2;
				break;
			case 1:
				strings2[index]=finalString;
				name = "";
				previous = 2;
				index = 3;
				break;
			case 2:
				strings2[index]=finalString;
				name = "";
				previous = 3;
				index = 4;
				break;
			case 3:
				strings2[index]=finalString;
				name = "";
				previous = 4;
				index = 5;
				break;
			case 4:
				strings2[index]=finalString;
				name = "";
				previous = 5;
				index = 6;
				break;
			case 5:
				strings2[index]=finalString;
				name = "";
				previous = 6;
				index = 7;
				break;
			case 6:
				strings2[index]=finalString;
				name = "";
				previous = 7;
				index = 8;
				break;
			default:
				strings2[index]=finalString;	
				break decode;
			}
		}
		while(true);
		strings = strings2;
	}
}
