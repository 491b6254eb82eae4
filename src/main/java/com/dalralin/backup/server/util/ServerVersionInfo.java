/*
 * Captures the product code, the product name derived from it, and the server build version and
 * revision date at construction, reading them from BUServer, ProductCodeFormatter and ServerBuild.
 * The object keeps them as a fixed serializable value, and toString lists them by reflection.
 */
package com.dalralin.backup.server.util;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.ServerBuild;
import com.dalralin.util.key.ProductCodeFormatter;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;

public class ServerVersionInfo implements Serializable {
	private static Logger logger = Logger.getLogger(ServerVersionInfo.class.getName());
	private static final long serialVersionUID = 1L;
	/**
	 * The initial 0 is always overwritten by the constructor.
	 */
	private long productCode = 0;
	private String productName;
	private String serverVersion;
	private String revisionDate;

	public ServerVersionInfo() {
		super();

		this.productCode = BUServer.getProductCode();
		// Depends on the code fetched just above, so these two assignments must stay in this
		// order.
		this.productName = ProductCodeFormatter.getProductName(this.productCode);
		this.serverVersion = ServerBuild.getVersion();
		this.revisionDate = ServerBuild.getRevisionDate();

	}

	public long getProductCode() {
		return productCode;
	}

	public String getProductName() {
		return productName;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	public String getRevisionDate() {
		return revisionDate;
	}

	@Override
	public String toString() {
		// Reflection picks up every instance field, including any added later, and leaves out
		// static ones such as the logger.
		return ToStringBuilder.reflectionToString(this);
	}

}
