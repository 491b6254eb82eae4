/*
 * Describes a command option: its text, its number, and the option sets it conflicts with or
 * requires.
 */
package com.dalralin.backup.server.web.browser.util;

import java.util.Set;

public interface CommandOption {
	public String getDescription();
	public Integer getNumericValue();
	public Set cantUseWith();
	public Set mustUseWith();
}
