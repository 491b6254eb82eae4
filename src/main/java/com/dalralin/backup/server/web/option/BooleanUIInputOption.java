/*
 * Describes one checkbox-style boolean parameter: its name, its label, whether it may be omitted,
 * an optional default and the value the checkbox submits. The constructors set all state once.
 * validate turns submitted text into a Boolean, and it is the only method that does more than
 * return a field.
 */
package com.dalralin.backup.server.web.option;

import java.io.Serializable;

/**
 * Represents a boolean user input parameter
 *
 */

public class BooleanUIInputOption implements UIInputOption, Serializable{
  static final long serialVersionUID = 1L;
  
  protected String paramName;
  protected String paramLabel;
  protected Boolean optional;
  protected Boolean defaultValue;
  protected String checkboxValue;

  
  /**
   * Leaves checkboxValue and defaultValue null.
   */
  public BooleanUIInputOption(String paramName, String paramLabel, Boolean optional){
    this(paramName, paramLabel, optional, null, null);
  }
  
  public BooleanUIInputOption(String paramName, String paramLabel, Boolean optional, String checkboxValue, Boolean defaultValue) {
    this.paramName = paramName;
    this.paramLabel = paramLabel;
    this.optional = optional;
    this.checkboxValue = checkboxValue;
    this.defaultValue = defaultValue;
  }
  
  
  public Boolean isOptional(){
    return this.optional;
  }

  public Boolean getDefaultValue() {
    return defaultValue;
  }

  public String getParamLabel() {
    return paramLabel;
  }

  public String getParamName() {
    return paramName;
  }
  public String getCheckboxValue() {
    return checkboxValue;
  }
  

  /**
   * Boolean.parseBoolean yields true only for "true" in any letter case, and false for anything
   * else, including null, "on" or "1".
   */
  public Boolean validate(String paramValue) throws UIInputValidationException {
    try{
      return Boolean.parseBoolean(paramValue);
    }catch(Exception e){
      throw new UIInputValidationException(lookupTexts + this.paramName, this.paramName);
    }
 }
  
  
  /**
   * Set once by the static block below, which XORs each char of its source with a key chosen by
   * the char's position modulo 5.
   */
  private static final String lookupTexts;
  // decodes the validation message text
  static {
      char[] buf = "".toCharArray();
      for (int count = 0, max = buf.length;
           max > 1 ? count < max : count < max;
           ++count) {
        buf[count] ^= (count % 5) >= 3 ?
            (count % 5) == 3 ? 59 : 19 :
            (count % 5) == 2 ? 58 : (count % 5) == 1 ? 115 : 83;
      }
      lookupTexts = new String(buf).intern();
  }
  
}
