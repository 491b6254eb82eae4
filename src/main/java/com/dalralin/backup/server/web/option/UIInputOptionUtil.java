/*
 * Type tests over UIInputOption, each returning false for null instead of failing.
 * PasswordUIInputOption extends StringUIInputOption, so isStringUIInputOption is also true for
 * password options. A caller that must tell them apart has to test isPasswordUIInputOption first.
 */
package com.dalralin.backup.server.web.option;

import java.io.Serializable;

public class UIInputOptionUtil implements Serializable {
	
	
	static final long serialVersionUID = 1L;
	
	public Boolean isStringUIInputOption(UIInputOption option) {
		if (option == null ) { return false; }
		return option instanceof StringUIInputOption;
	}
	public Boolean isPasswordUIInputOption(UIInputOption option) {
		if (option == null ) { return false; }
		return option instanceof PasswordUIInputOption;
	}
	public Boolean isIntegerUIInputOption(UIInputOption option) {
		if (option == null ) { return false; }
		return option instanceof IntegerUIInputOption;
	}
	public Boolean isBooleanUIInputOption(UIInputOption option) {
		if (option == null ) { return false; }
		return option instanceof BooleanUIInputOption;
	}
	/**
	 * True for both StringUISelectOption and IntegerUISelectOption, since each implements
	 * UISelectOption.
	 */
	public Boolean isUISelectOption(UIInputOption option) {
		if (option == null ) { return false; }
		return option instanceof UISelectOption;
	}
  public Boolean isStringUISelectOption(UIInputOption option) {
    if (option == null ) { return false; }
    return option instanceof StringUISelectOption;
  }
  public Boolean isIntegerUISelectOption(UIInputOption option) {
    if (option == null ) { return false; }
    return option instanceof IntegerUISelectOption;
  }
}
