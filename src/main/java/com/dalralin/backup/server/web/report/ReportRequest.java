package com.dalralin.backup.server.web.report;

import com.dalralin.util.web.WebException;

/** The key of a report tree item: the agent (or MySQL instance), the disk
 *	safe (set), the recovery point (incremental), the item's offset (the
 *	database index) and limit (the table index). Unset numbers are -1. The
 *	text is the numbers and the agent joined by '|', the agent last.
 */
public class ReportRequest
{
	private static final int FIELDS = 5;

	private String agentUUID = null;
	private long setId = -1L;
	private long incrementalId = -1L;
	private long offset = -1L;
	private long limit = -1L;

	/** Parses a text made by toRequestString(). */
	public static ReportRequest parse(String text) throws WebException
	{
		String[] parts = text == null ? new String[0] : text.split("\\|", FIELDS);
		if (parts.length != FIELDS) {
			throw new WebException("Invalid report request: " + text);
		}
		ReportRequest request = new ReportRequest();
		try {
			request.setId = Long.parseLong(parts[0]);
			request.incrementalId = Long.parseLong(parts[1]);
			request.offset = Long.parseLong(parts[2]);
			request.limit = Long.parseLong(parts[3]);
		} catch (NumberFormatException e) {
			throw new WebException("Invalid report request: " + text, e);
		}
		request.agentUUID = parts[4].length() == 0 ? null : parts[4];
		return request;
	}

	public void init(String instanceId, long setId, long incrementalId, long offset, long limit)
	{
		this.agentUUID = instanceId;
		this.setId = setId;
		this.incrementalId = incrementalId;
		this.offset = offset;
		this.limit = limit;
	}

	private static long value(Long l)
	{
		return l == null ? -1L : l.longValue();
	}

	public void setSetId(Long setId)
	{
		this.setId = value(setId);
	}

	public void setIncrementalId(Long incrementalId)
	{
		this.incrementalId = value(incrementalId);
	}

	public void setOffset(Long offset)
	{
		this.offset = value(offset);
	}

	public void setLimit(Long limit)
	{
		this.limit = value(limit);
	}

	public void setAgentUUID(String agentUUID)
	{
		this.agentUUID = agentUUID;
	}

	/** The request's text. */
	public String toRequestString()
	{
		return setId + "|" + incrementalId + "|" + offset + "|" + limit + "|" + (agentUUID == null ? "" : agentUUID);
	}

	@Override
	public String toString()
	{
		return toRequestString();
	}

	public String getAgentUUID()
	{
		return agentUUID;
	}

	public String getInstanceId()
	{
		return agentUUID;
	}

	public long getSetId()
	{
		return setId;
	}

	public long getIncrementalId()
	{
		return incrementalId;
	}

	public long getItemIndex()
	{
		return offset;
	}

	public long getDbIndex()
	{
		return offset;
	}

	public long getTableIndex()
	{
		return limit;
	}
}
