/*
 * Records, for one directory, which entry names were picked one by one and whether every entry
 * counts as picked, so CheckedFileList can tell which files inside it to return. Records are
 * ordered only by the Long passed to the constructor, and CheckedFileList also keys its
 * checkedDirectories map by that value. Only the name set, that Long and the flag are written when
 * serialized, because the path and inode fields inherited from CheckedFile are transient.
 */
package com.dalralin.backup.server.filelayer.list.checked;

import java.io.Serializable;
import java.util.Iterator;
import java.util.TreeSet;

public class CheckedDirectory extends CheckedFile implements Comparable, Serializable
{

    private static final long serialVersionUID = 1L;
    /**
     * A TreeSet keeps names sorted and drops duplicates, so checking the same name twice has no
     * extra effect and toString lists names in String order.
     */
    private TreeSet checkedChildren = new TreeSet();
    protected Long parentInode;
    protected boolean allFilesChecked;

    public CheckedDirectory(Long parentInode)
    {
        this.parentInode = parentInode;
    }

    public Long getParentInode()
    {
        return parentInode;
    }

    /**
     * Order depends only on the constructor's Long, so two records built with the same value
     * compare as equal even if their paths differ; a null value on either side throws
     * NullPointerException.
     */
    public int compareTo(CheckedDirectory o)
    {
        return parentInode.compareTo(o.parentInode);
    }

    public boolean isFileChecked(String file)
    {
        return checkedChildren.contains(file);
    }

    public void checkFile(String file)
    {
        checkedChildren.add(file);
    }

    public boolean isAllFilesChecked()
    {
        return allFilesChecked;
    }

    public void setAllFilesChecked(boolean allFilesChecked)
    {
        this.allFilesChecked = allFilesChecked;
    }

    /**
     * This is the live set, not a copy, so names added through it are seen by isFileChecked and by
     * CheckedFileList.findCheckedFiles.
     */
    public TreeSet getCheckedFileNames()
    {
        return checkedChildren;
    }

    /**
     * Writes one name per line, each followed by a newline, and gives an empty string when no name
     * was checked; while CheckedFile.singleStepMode is set only the first name is written.
     */
    public String toString()
    {
        boolean singleStepMode = CheckedFile.singleStepMode;
        StringBuffer buf = new StringBuffer();
        String nl = "\n";
        Iterator it = checkedChildren.iterator();
        while (it.hasNext())
        {
            buf.append(it.next()).append(nl);
            if (singleStepMode) return buf.toString();
        }
        return buf.toString();
    }

    // Comparable is raw, so the untyped comparison delegates to the typed one.
    public int compareTo(Object arg0)
    {
        return compareTo((CheckedDirectory) arg0);
    }

}
