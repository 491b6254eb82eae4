package com.dalralin.util.om;

import java.util.Vector;

/**
 * A page of records read from the database, with the number of records that
 * the whole query matched.
 */
public class Records
	extends Vector
{
	private static final long serialVersionUID = 1L;

	/** Number of records the query matched, of which this holds one page. */
	private int totalRecordsAvailable;

	public Records()
	{
		super();
	}

	public Records(int initialCapacity)
	{
		super(initialCapacity);
	}

	public int getTotalRecordsAvailable()
	{
		return totalRecordsAvailable;
	}

	public void setTotalRecordsAvailable(int totalRecordsAvailable)
	{
		this.totalRecordsAvailable = totalRecordsAvailable;
	}
}
