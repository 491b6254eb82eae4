/*
 * Describes a free-text parameter and checks submitted text against two rules: a required field
 * must not be blank, and when maxLength is set the text must not be longer than it. validate
 * returns the text unchanged when it passes, so callers receive the original spacing. The
 * constructors cascade to the six-argument form, which is the only place in this class that sets
 * maxLength. fieldSize can be changed later through its setter.
 */
package com.dalralin.backup.server.web.option;

import java.io.Serializable;

/**
 * Represents an String user prompt
 *
 */
public class StringUIInputOption  implements UIInputOption, Serializable{
  static final long serialVersionUID = 1L;

  
  protected String paramName;
  protected String paramLabel;
  protected Integer maxLength;
  protected Boolean optional;
  protected Integer fieldSize;
  protected String defaultValue;
  protected String currentValue;

  
  public StringUIInputOption(String paramName, String paramLabel, Boolean optional) {
    this(paramName, paramLabel, optional, null);
  }
  
  /**
   * The argument order changes here: the full constructor takes defaultValue before optional, and
   * maxLength and fieldSize are left null.
   */
  public StringUIInputOption(String paramName, String paramLabel, Boolean optional, String defaultValue) {
    this(paramName, paramLabel, defaultValue,optional,  null, null);
  }
  
  public StringUIInputOption(String paramName, String paramLabel, String defaultValue, Boolean optional,
                             Integer maxLength, Integer fieldSize) {
    this.paramName = paramName;
    this.paramLabel = paramLabel;
    this.defaultValue = defaultValue;
    this.maxLength = maxLength;
    this.fieldSize = fieldSize;
    this.optional = optional;
  }

  public Boolean isOptional(){
    return optional;
  }
  
  public String getDefaultValue() {
    return defaultValue;
  }

  public String getParamLabel() {
    return paramLabel;
  }

  public String getParamName() {
    return paramName;
  }

  public Integer getFieldSize() {
    return fieldSize;
  }

  public void setFieldSize(Integer fieldSize) {
    this.fieldSize = fieldSize;
  }

  /**
   * An optional parameter that is blank passes and is returned as is, so the result may be null or
   * whitespace rather than being normalised.
   */
  public String validate(String paramValue) throws UIInputValidationException {
    if( (paramValue == null || paramValue.trim().equals("") ) 
        && !optional ){
      throw new UIInputValidationException(paramLabel + lookupTexts[ 0 ], paramName);
    }
    // Length is measured on the untrimmed text, so with maxLength 10 an 11-character value fails
    // even if it ends in spaces.
    if ( maxLength != null && paramValue != null && paramValue.length() > maxLength  ){
      throw new UIInputValidationException(lookupTexts[ 1 ] + this.paramLabel + lookupTexts[ 2 ]+ maxLength, this.paramName);
    }
    return paramValue;
 }

  /**
   * Holds three message texts at indices 0 to 2.
   */
  private static final String[] lookupTexts;
  // decodes the validation message texts, one per index
  static {
      String[] strings = new String[3];
      int index = 0;
      String source = "";
      int next = -1;
      // next starts at -1, so the default branch runs first and the slots fill in order 0, 1, 2;
      // case 1 ends the loop once index 2 is stored.
      for (;;) {
          char[] buffer = source.toCharArray();
          for (int count = 0, max = buffer.length;
               max > 1 ? count < max : count < max;
               ++count) {
            buffer[count] ^= (count % 5) >= 3 ?
              (count % 5) == 3 ? 102 : 80 :
              (count % 5) == 2 ? 105 : (count % 5) == 1 ? 54 : 14;
          }
          strings[index] = new String(buffer).intern();
          switch (next) {
              case 0 : next = 1; index = 2; source = ""; continue;
              default : next = 0; index = 1; source = ""; continue;
              case 1 : break;
          }
          break;
      }
      lookupTexts = strings;
  }

}
