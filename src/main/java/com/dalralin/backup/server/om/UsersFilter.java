/*
 * Holds optional search criteria for user records and turns them into two text fragments for a
 * query: a filter clause built from username, email and permission-flag tests, and an ordering
 * clause. The literal pieces come from SQL_PARTS, which is decoded once when the class loads.
 * Callers set the values and their matching use flags, then call getFilterString and
 * getOrderByString. Each flag test is included only when its use flag is true, while username and
 * email are included whenever they are non-null.
 */
package com.dalralin.backup.server.om;

import java.io.Serializable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class UsersFilter implements Serializable
{

	private static transient Logger	logger	= Logger.getLogger(UsersFilter.class.getName());

	/**
	 * Text pieces that the builders splice around column names and values; their indexes are fixed
	 * by the slot each one is given in the static block below.
	 */
	private static final String[] SQL_PARTS;

	/**
	 * Decodes an encoded string by XOR-ing each character with a rotating key.
	 */
	private static final String decode(final String s)
	{
		char[] carray = s.toCharArray();
		int length = carray.length;
		// The key for each character depends only on its index and repeats every five positions,
		// and XOR with the same key is its own inverse, so feeding an output back through decode
		// yields the input again.
		for (int pos = 0; pos < length; pos++)
		{
			xor(carray, pos, key(pos % 5));
		}

		return new String(carray).intern();
	}

	/**
	 * Maps 0..4 to one of five fixed keys; decode only passes pos % 5, so default is reached only
	 * for 4. For example, character 7 uses key(2), which is 64.
	 */
	private static final int key(final int i)
	{
		int value;
		switch (i)
		{
			default:
				value = 9;
				break;
			case 1:
				value = 36;
				break;
			case 0:
				value = 8;
				break;
			case 3:
				value = 77;
				break;
			case 2:
				value = 64;
				break;
		}
		return value;
	}

	/**
	 * Rewrites chars[i] in place; the cast back to char keeps the low 16 bits of the XOR.
	 */
	private static final void xor(final char[] chars, final int i, final int i1)
	{
		chars[i] = (char) (chars[i] ^ i1);
	}

	/**
	 * Runs once at class load, before any builder can read SQL_PARTS. The slots must match the
	 * indexes used below: 0 to 2 wrap text matches, 3 joins clauses, 4 to 6 build the ordering,
	 * and 7 to 9 build flag tests.
	 */
	static
	{
		String[] parts = new String[10];
		parts[0] = decode("");
		parts[1] = decode("");
		parts[2] = decode("");
		parts[3] = decode("");
		parts[4] = decode("");
		parts[5] = decode("");
		parts[6] = decode("");
		parts[7] = decode("");
		parts[8] = decode("");
		parts[9] = decode("");
		SQL_PARTS = parts;
	}

	public static final long			serialVersionUID			= 1L;

	private String						username					= null;
	private String						email						= null;

	private Boolean						enabled						= null;
	/**
	 * Each use field gates whether its flag test is added. They default to false; if one is set to
	 * null, the if in getFilterString throws NullPointerException when it unboxes it.
	 */
	private Boolean						useEnabled					= false;
	private Boolean						superUser					= null;
	private Boolean						useSuperUser				= false;
	private Boolean						canAddHost					= null;
	private Boolean						useCanAddHost				= false;
	private Boolean						canAddUser					= null;
	private Boolean						useCanAddUser				= false;
	private Boolean						canChangePass				= null;
	private Boolean						useCanChangePass			= false;
	private Boolean						mustChangePass				= null;
	private Boolean						useMustChangePass			= false;

	private User						user						= null;

	public static final int				ORDER_BY_USER_NAME			= 0;
	public static final int				ORDER_BY_EMAIL				= 1;

	public static final int				ORDER_ASC					= 0;
	public static final int				ORDER_DESC					= 1;

	/**
	 * With these defaults, the ordering is ascending on the username column.
	 */
	private int							orderByCol					= ORDER_BY_USER_NAME;
	private int							orderByDir					= ORDER_ASC;

	public String getUsername()
	{
		return username;
	}

	public void setUsername(final String username)
	{
		this.username = username;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(final String email)
	{
		this.email = email;
	}

	public Boolean getEnabled()
	{
		return enabled;
	}

	public void setEnabled(final Boolean enabled)
	{
		this.enabled = enabled;
	}

	public Boolean getSuperUser()
	{
		return superUser;
	}

	public void setSuperUser(final Boolean superUser)
	{
		this.superUser = superUser;
	}

	public Boolean getCanAddHost()
	{
		return canAddHost;
	}

	public void setCanAddHost(final Boolean canAddHost)
	{
		this.canAddHost = canAddHost;
	}

	public Boolean getCanAddUser()
	{
		return canAddUser;
	}

	public void setCanAddUser(final Boolean canAddUser)
	{
		this.canAddUser = canAddUser;
	}

	public Boolean getCanChangePass()
	{
		return canChangePass;
	}

	public void setCanChangePass(final Boolean canChangePass)
	{
		this.canChangePass = canChangePass;
	}

	public Boolean getMustChangePass()
	{
		return mustChangePass;
	}

	public void setMustChangePass(final Boolean mustChangePass)
	{
		this.mustChangePass = mustChangePass;
	}

	public int getOrderByCol()
	{
		return orderByCol;
	}

	public void setOrderByCol(final int orderByCol)
	{
		this.orderByCol = orderByCol;
	}

	public int getOrderByDir()
	{
		return orderByDir;
	}

	public void setOrderByDir(final int orderByDir)
	{
		this.orderByDir = orderByDir;
	}

	/**
	 * Constructs and returns the filter string.
	 */
	public String getFilterString()
	{
		// Clauses are added in a fixed order: username, email, then the six flags. SQL_PARTS[3]
		// goes only between clauses, never before the first, so with username and useEnabled set
		// the result is the username clause, then the separator, then the enabled clause; with
		// nothing set the result is an empty string.
		StringBuffer buf = new StringBuffer("");

		if (username != null)
		{
			buf.append(getUsernameFilterString());
		}

		if (email != null)
		{
			if (!buf.toString().equals(""))
			{
				buf.append(SQL_PARTS[3]);
			}

			buf.append(getEmailFilterString());
		}

		if (useEnabled)
		{
			if (!buf.toString().equals(""))
			{
				buf.append(SQL_PARTS[3]);
			}

			buf.append(getEnabledFilterString());
		}
		if (useSuperUser)
		{
			if (!buf.toString().equals(""))
			{
				buf.append(SQL_PARTS[3]);
			}

			buf.append(getSuperUserFilterString());
		}
		if (useCanAddHost)
		{
			if (!buf.toString().equals(""))
			{
				buf.append(SQL_PARTS[3]);
			}

			buf.append(getCanAddHostFilterString());
		}
		if (useCanAddUser)
		{
			if (!buf.toString().equals(""))
			{
				buf.append(SQL_PARTS[3]);
			}

			buf.append(getCanAddUserFilterString());
		}
		if (useCanChangePass)
		{
			if (!buf.toString().equals(""))
			{
				buf.append(SQL_PARTS[3]);
			}

			buf.append(getCanChangePassFilterString());
		}
		if (useMustChangePass)
		{
			if (!buf.toString().equals(""))
			{
				buf.append(SQL_PARTS[3]);
			}

			buf.append(getMustChangePassFilterString());
		}

		return buf.toString();
	}

	protected String getMustChangePassFilterString()
	{
		// Each flag getter tests one bit of UserPeer.FLAGS_COL: 1 enabled, 2 super user, 4 can
		// change pass, 8 must change pass, 16 can add user and 32 can add host.
		return getFlagFilterString(UserPeer.FLAGS_COL, 8, mustChangePass);
	}

	protected String getCanChangePassFilterString()
	{
		return getFlagFilterString(UserPeer.FLAGS_COL, 4, canChangePass);
	}

	protected String getCanAddUserFilterString()
	{
		return getFlagFilterString(UserPeer.FLAGS_COL, 16, canAddUser);
	}

	protected String getCanAddHostFilterString()
	{
		return getFlagFilterString(UserPeer.FLAGS_COL, 32, canAddHost);
	}

	protected String getSuperUserFilterString()
	{
		return getFlagFilterString(UserPeer.FLAGS_COL, 2, superUser);
	}

	protected String getEnabledFilterString()
	{
		return getFlagFilterString(UserPeer.FLAGS_COL, 1, enabled);
	}

	protected String getEmailFilterString()
	{
		StringBuffer buf = new StringBuffer(SQL_PARTS[2]);

		// The value is uppercased and then passed through escapeSql, which doubles single quotes,
		// so ab'c becomes AB''C before SQL_PARTS[1] and SQL_PARTS[0] are put around it.
		buf.append(UserPeer.EMAIL_ADDRESS_COL).append(SQL_PARTS[1]).append(StringEscapeUtils.escapeSql(email.toUpperCase())).append(SQL_PARTS[0]);

		return buf.toString();
	}

	private Object getUsernameFilterString()
	{
		StringBuffer buf = new StringBuffer(SQL_PARTS[2]);
		// Same shape as the email clause but on UserPeer.USERNAME_COL; it is returned as Object,
		// and getFilterString appends its string form.
		buf.append(UserPeer.USERNAME_COL).append(SQL_PARTS[1]).append(StringEscapeUtils.escapeSql(username.toUpperCase())).append(SQL_PARTS[0]);

		return buf.toString();
	}

	public User getUser()
	{
		return user;
	}

	public void setUser(final User aUser)
	{
		user = aUser;
	}

	/**
	 * Constructs and returns the orderBy String
	 */
	public String getOrderByString()
	{
		StringBuffer buf = new StringBuffer(SQL_PARTS[4]);

		String orderBy = null;

		// An orderByCol other than the two constants leaves orderBy null, and StringBuffer then
		// appends the text null in its place.
		switch (orderByCol)
		{

			case ORDER_BY_USER_NAME:
				orderBy = UserPeer.USERNAME_COL;
				break;
			case ORDER_BY_EMAIL:
				orderBy = UserPeer.EMAIL_ADDRESS_COL;
				break;
			default:
				break;

		}

		buf.append(orderBy).append(" ");
		// Only ORDER_DESC selects SQL_PARTS[5]; every other value, including unknown ones, gets
		// SQL_PARTS[6].
		buf.append(orderByDir == ORDER_DESC ? SQL_PARTS[5] : SQL_PARTS[6]);

		return buf.toString();
	}

	/**
	 * Creates a flag filter string.
	 */
	protected String getFlagFilterString(final String flagsCol, final int mask, final boolean value)
	{
		StringBuffer buf = new StringBuffer("");

		// The layout is SQL_PARTS[8], the column name, the mask in decimal, then one of two
		// endings chosen by value; for the enabled test the mask appears as 1.
		buf.append(SQL_PARTS[8]).append(flagsCol).append("");
		buf.append(mask).append("");

		if (value)
		{
			buf.append(SQL_PARTS[7]);
		}
		else
		{
			buf.append(SQL_PARTS[9]);
		}

		return buf.toString();
	}

	public Boolean useEnabled()
	{
		return useEnabled;
	}

	public void setUseEnabled(final Boolean useEnabled)
	{
		this.useEnabled = useEnabled;
	}

	public Boolean useSuperUser()
	{
		return useSuperUser;
	}

	public void setUseSuperUser(final Boolean useSuperUser)
	{
		this.useSuperUser = useSuperUser;
	}

	public Boolean useCanAddHost()
	{
		return useCanAddHost;
	}

	public void setUseCanAddHost(final Boolean useCanAddHost)
	{
		this.useCanAddHost = useCanAddHost;
	}

	public Boolean useCanAddUser()
	{
		return useCanAddUser;
	}

	public void setUseCanAddUser(final Boolean useCanAddUser)
	{
		this.useCanAddUser = useCanAddUser;
	}

	public Boolean useCanChangePass()
	{
		return useCanChangePass;
	}

	public void setUseCanChangePass(final Boolean useCanChangePass)
	{
		this.useCanChangePass = useCanChangePass;
	}

	public Boolean useMustChangePass()
	{
		return useMustChangePass;
	}

	/**
	 * Setting a use flag to true while its value is still null makes getFilterString throw when
	 * the null is unboxed into getFlagFilterString's boolean parameter.
	 */
	public void setUseMustChangePass(final Boolean useMustChangePass)
	{
		this.useMustChangePass = useMustChangePass;
	}

}
