/*
 * Describes a numeric text-field parameter and turns submitted text into an Integer. validate runs
 * two stages in order: validateString handles blank and non-numeric input, then validateInteger
 * checks the parsed number against the optional inclusive bounds. The six-argument constructor
 * rejects inconsistent bounds. maxLength and fieldSize are held through getters and setters and
 * play no part in validate. Every failure is reported as a UIInputValidationException that names
 * the parameter.
 */
package com.dalralin.backup.server.web.option;

import java.io.Serializable;

/**
 * Represents an integer user input parameter
 *
 */

public class IntegerUIInputOption implements UIInputOption, Serializable{
  static final long serialVersionUID = 1L;
  
  protected String paramName;
  protected String paramLabel;
  protected Integer defaultValue;
  protected Boolean optional;
  protected Integer minValue;
  protected Integer maxValue;
  protected Integer maxLength;
  protected Integer fieldSize;
  
  /**
   * Creates a parameter with no default and no bounds.
   */
  public IntegerUIInputOption(String paramName, String paramLabel, Boolean optional){
    this(paramName, paramLabel, optional, null);
  }

  public IntegerUIInputOption(String paramName, String paramLabel, Boolean optional, Integer defaultValue) {
    this(paramName, paramLabel, optional, defaultValue, null, null);
  }

  /**
   * Either bound may be null to leave that side open. When both are set, min must be strictly
   * below max, so (5, 5) or (10, 1) throws IllegalArgumentException.
   */
  public IntegerUIInputOption(String paramName, String paramLabel, Boolean optional, Integer defaultValue, Integer minValue, Integer maxValue) {
    this.paramName = paramName;
    this.paramLabel = paramLabel;
    this.defaultValue = defaultValue;
    this.optional = optional;
    if (minValue != null && maxValue != null && minValue >= maxValue) {
      throw new IllegalArgumentException(lookupTexts[ 2 ]);
    }
    this.minValue = minValue;
    this.maxValue = maxValue;
  }
  
  
  public Boolean isOptional(){
    return this.optional;
  }

  public Integer getDefaultValue() {
    return defaultValue;
  }

  public String getParamLabel() {
    return paramLabel;
  }

  public String getParamName() {
    return paramName;
  }

  public Integer getMaxLength() {
    return maxLength;
  }

  public void setMaxLength(Integer maxLength) {
    this.maxLength = maxLength;
  }

  public Integer getFieldSize() {
    return fieldSize;
  }

  public void setFieldSize(Integer fieldSize) {
    this.fieldSize = fieldSize;
  }

  public Integer getMinValue() {
    return minValue;
  }

  public void setMinValue(Integer minValue) {
    this.minValue = minValue;
  }

  /**
   * Returns null only for a blank value on an optional parameter, and then the range check is
   * skipped because there is no number to compare.
   */
  public Integer validate(String paramValue) throws UIInputValidationException {
    Integer result = validateString(paramValue);
    if (null != result) {
      validateInteger(result);
    }
    return result;
 }
  
  
  protected Integer validateString(String paramValue) throws UIInputValidationException {
    // Blank means null or only whitespace, and a required parameter with a blank value fails here.
    if ( (paramValue == null || paramValue.trim().equals("")) && !optional ) {
      throw new UIInputValidationException(paramLabel + lookupTexts[ 4 ], paramName);
    }
    if ((paramValue == null || paramValue.trim().equals("")) && optional) {
      return null;
    }
    // The raw value is parsed without trimming, so " 42" is rejected as non-numeric while "42" and
    // "-7" pass. Values outside the int range also fail with NumberFormatException.
    try{
      return Integer.parseInt(paramValue);
    } catch(NumberFormatException e){
      throw new UIInputValidationException(lookupTexts[ 3 ] + paramLabel, paramName);
    }
  }
  
  protected void validateInteger(Integer paramValue) throws UIInputValidationException {
    // Both bounds are inclusive: with min 1 and max 10, 1 and 10 pass while 0 and 11 fail. The
    // message reports the bound that was crossed.
    if ( this.minValue != null && paramValue < this.minValue ){
      throw new UIInputValidationException(lookupTexts[ 0 ] + this.paramLabel + lookupTexts[ 1 ]+ minValue, this.paramName);
    }
    if ( this.maxValue != null && paramValue > this.maxValue ){
      throw new UIInputValidationException(lookupTexts[ 0 ] + this.paramLabel + lookupTexts[ 1 ]+ maxValue, this.paramName);
    }
  }
  
  /**
   * Holds five message texts at indices 0 to 4, filled by the static block below.
   */
  private static final String[] lookupTexts;
  // decodes the validation message texts, one per index
  static {
      String[] strings = new String[5];
      int index = 0;
      String source = "";
      int next = -1;
      // Each pass XORs one source string with a key picked by position modulo 5 and stores the
      // result at index, then the switch picks the next slot. next starts at -1, so the default
      // branch runs first and the slots fill in order 0, 1, 2, 3, 4; case 3 ends the loop once
      // index 4 is stored.
      for (;;) {
          char[] buffer = source.toCharArray();
          for (int count = 0, max = buffer.length;
               max > 1 ? count < max : count < max;
               ++count) {
            buffer[count] ^= (count % 5) >= 3 ?
              (count % 5) == 3 ? 82 : 49 :
              (count % 5) == 2 ? 67 : (count % 5) == 1 ? 45 : 98;
          }
          strings[index] = new String(buffer).intern();
          switch (next) {
              case 0 : next = 1; index = 2; source = ""; continue;
              case 1 : next = 2; index = 3; source = ""; continue;
              case 2 : next = 3; index = 4; source = ""; continue;
              default : next = 0; index = 1; source = ""; continue;
              case 3 : break;
          }
          break;
      }
      lookupTexts = strings;
  }
}
