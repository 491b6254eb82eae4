package com.dalralin.util.web.util;

import com.dalralin.util.web.RequestContext;

import java.io.Serializable;

/** The step reached by a page that takes several requests. The step is kept
 * in the session from one request to the next: {@link #get} takes it out
 * (a page seen without an update starts again at step 0), and
 * {@link #update} puts it back for the next request.
 */
public class Transaction
	implements Serializable
{
	private static final long serialVersionUID = 1L;

	private static final String KEY_PREFIX = Transaction.class.getName() + ".";

	private final String name;
	private int step;

	private Transaction(String name)
	{
		this.name = name;
	}

	/** The transaction of the named page, at step 0 if none was kept. */
	public static Transaction get(RequestContext rc, String name)
	{
		Parameters stored = rc.getStoredValues();
		Object o = stored.remove(KEY_PREFIX + name);
		if (o instanceof Transaction)
		{
			return (Transaction) o;
		}
		return new Transaction(name);
	}

	public int getStep()
	{
		return this.step;
	}

	/** Moves to the step and keeps the transaction for the next request. */
	public void update(RequestContext rc, int step)
	{
		this.step = step;
		rc.getStoredValues().setObject(KEY_PREFIX + this.name, this);
	}
}
