package com.dalralin.backup.server.om;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Every class of om and om.client initialises: the blanked string tables decode to "" without
 * hanging or throwing.
 */
public class OmClassesLoadTest
{
	@Test(timeout = 60000)
	public void everyOmClassLoads() throws Exception
	{
		File root = new File(Peer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		List<String> names = new ArrayList<String>();
		collect(new File(root, "com/dalralin/backup/server/om"), "com.dalralin.backup.server.om", names);
		assertTrue(names.toString(), names.size() > 100);
		for (String name : names)
		{
			Class.forName(name, true, getClass().getClassLoader());
		}
	}

	private static void collect(File dir, String pkg, List<String> names)
	{
		for (File f : dir.listFiles())
		{
			if (f.isDirectory())
			{
				collect(f, pkg + "." + f.getName(), names);
			}
			else if (f.getName().endsWith(".class"))
			{
				names.add(pkg + "." + f.getName().substring(0, f.getName().length() - 6));
			}
		}
	}
}
