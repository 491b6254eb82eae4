package com.dalralin.backup.server.filelayer.freelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.filelayer.FreeLists.FreeList;
import com.dalralin.util.InvalidArgumentException;

import java.util.Map;

import org.junit.Test;

/**
 * The allocation of data pages to block size classes, as FLDriver and the
 * data files compute it.
 */
public class FreeListAllocationTest
{
	@Test
	public void sizeClassesFitThePage()
		throws Exception
	{
		int[] classes = FreeList.computeAllocation(4096, 0);
		assertEquals(4096, classes[0]);
		assertEquals(2048, classes[1]);
		assertEquals(256, classes[classes.length - 1]);
		Map map = FreeList.mapAllocation(4096, 0, classes);
		assertEquals(classes.length, map.size());

		int pageBytes = PageLayout.pageStride(4096, 0) - FreeListFile.getHeaderSize();
		for (int i = 0; i < classes.length; i++)
		{
			if (i > 0)
				assertTrue(classes[i] < classes[i - 1]);
			Integer count = (Integer) map.get(new Integer(classes[i]));
			assertNotNull(count);
			int used = count.intValue() * (classes[i] + FreeListEntry.SIZE);
			assertTrue(used <= pageBytes);
			assertTrue(used + classes[i] + FreeListEntry.SIZE > pageBytes);
		}
		assertEquals(((Integer) map.get(new Integer(4096))).intValue(), PageLayout.entriesPerPage(4096, 0));
		assertEquals(PageLayout.entriesPerPage(4096, 0) * 4096, PageLayout.usableBytes(4096, 0));
	}

	@Test
	public void encryptionAddsCipherPaddingToEachClass()
		throws Exception
	{
		int[] plain = FreeList.computeAllocation(1000, 0);
		int[] encrypted = FreeList.computeAllocation(1000, 1);
		assertEquals(plain.length, encrypted.length);
		for (int i = 0; i < plain.length; i++)
			assertEquals(plain[i] + BlockLayout.CIPHER_PADDING, encrypted[i]);
		assertEquals(((Integer) BlockLayout.layoutList(1000, 1, encrypted).get(encrypted[3])).intValue(),
			((Integer) FreeList.mapAllocation(1000, 1, encrypted).get(new Integer(encrypted[3]))).intValue());
	}

	@Test
	public void invalidArgumentsAreRefused()
	{
		try
		{
			FreeList.computeAllocation(0, 0);
			fail("record size 0 accepted");
		}
		catch (InvalidArgumentException expected)
		{
		}
		try
		{
			FreeList.computeAllocation(4096, 2);
			fail("encryption mode 2 accepted");
		}
		catch (InvalidArgumentException expected)
		{
		}
	}
}
