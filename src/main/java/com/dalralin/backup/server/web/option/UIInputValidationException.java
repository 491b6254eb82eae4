/*
 * Validation failure that records which parameter failed alongside the message, and exposes it
 * through getParamName to whoever catches it.
 */
package com.dalralin.backup.server.web.option;

import com.dalralin.backup.server.web.restore.WebValidationException;

public class UIInputValidationException  extends WebValidationException {
	static final long serialVersionUID = 1L;
	
	
	
	public UIInputValidationException(String message, String paramName) {
		super(message);
		this.paramName = paramName;
	}
	 protected String paramName;
	
	 public String getParamName() {
	   return paramName;
	 }

}
