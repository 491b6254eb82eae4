/*
 * Sorts list entries by their stored mode type and then by name. The raw Comparator overload casts
 * both arguments and hands them to the typed overload, so passing anything that is not a ListFile
 * fails with a ClassCastException.
 */
package com.dalralin.backup.server.filelayer.list;

import java.util.Comparator;

/*
 * Orders directories before all other files; within each group by name, ignoring case.
 * 16384 is the directory mode bit (S_IFDIR).
 */
public class FileCompare implements Comparator

 {
  public FileCompare() {}

  public int	compare( com.dalralin.backup.server.filelayer.list.ListFile file1,  com.dalralin.backup.server.filelayer.list.ListFile file2)
    {
      int	type1;
      int	type2;

      type1 = file1.getType();
      type2 = file2.getType();

      // Two entries of the same group, both non-directories or both directories, tie-break on a
      // case-insensitive name comparison.
      if ((type1 != 16384) && (type2 != 16384))
	{
	  return (file1.getName().compareToIgnoreCase(file2.getName()));
	}
      else if ((type1 == 16384) && (type2 == 16384))
	{
	  return (file1.getName().compareToIgnoreCase(file2.getName()));
	}
      else
	{
	  // A mixed pair reaches here: a directory compared with a regular file gives -1, and the
	  // reverse pair gives 1.
	  if (type1 == 16384 && type2 != 16384)
	    {
	      return (-1);
	    }
	  else
	    {
	      return (1);
	    }
	}
    }

  @Override
  public int	compare( java.lang.Object object1,  java.lang.Object object2)
    {
      //cast down

      return (compare((com.dalralin.backup.server.filelayer.list.ListFile) object1, (com.dalralin.backup.server.filelayer.list.ListFile) object2));
    }
}
