/*
 * Describes a drop-down parameter whose choices are integers, kept in a map from each integer
 * value to its display text. validate accepts only text that parses to an int present as a key.
 * getSelectBox builds the drop-down from that same map, so the choices offered and the values
 * accepted come from one source. The optional flag and the default are only returned by their
 * getters.
 */
package com.dalralin.backup.server.web.option;

import com.dalralin.util.web.util.SelectBox;
import com.dalralin.util.web.util.SelectOption;

import java.io.Serializable;
import java.util.Map;

public class IntegerUISelectOption implements UISelectOption, Serializable {

  static final long serialVersionUID = 1L;
  protected String paramName;
  protected String paramLabel;
  protected Boolean optional;
  /**
   * Keys are expected to be Integer and values String; getSelectBox casts both, so other types
   * raise ClassCastException.
   */
  protected Map options;
  protected Integer defaultValue;
  
  public IntegerUISelectOption(String paramName, String paramLabel, Boolean optional){
    this(paramName, paramLabel, optional, null);
  }
  
  public IntegerUISelectOption(String paramName, String paramLabel, Boolean optional, Integer defaultValue) {
    this(paramName, paramLabel, optional, defaultValue, null);
  }

  /**
   * The map is stored as given. The shorter constructors pass null for it, so validate and
   * getSelectBox need an instance built with a non-null map.
   */
  public IntegerUISelectOption(String paramName, String paramLabel, Boolean optional, Integer defaultValue, Map options) {
    this.paramName = paramName;
    this.paramLabel = paramLabel;
    this.defaultValue = defaultValue;
    this.options = options;
    this.optional = optional;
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

  public Integer validate(String paramValue) throws UIInputValidationException {
    Integer value = null;
    try{
      // Parsing is not trimmed, so " 3" fails here even if 3 is a key.
      value = Integer.parseInt(paramValue);
    } catch(NumberFormatException e){
      throw new UIInputValidationException(lookupText + paramLabel + "", paramName);
    }
    // The lookup uses the boxed Integer, so it matches only Integer keys: with keys {1, 2, 3}, "2"
    // returns 2 and "4" fails.
    if ( !options.containsKey(value) ){
      throw new UIInputValidationException(lookupText + paramLabel + "", paramName);
    }
    return value;
  }

  public SelectBox getSelectBox() {
    SelectBox box = new SelectBox(paramName);
    // Options are added in the map's own iteration order.
    for (Object key : options.keySet() ) {
      SelectOption newOption = new SelectOption(((Integer)key).intValue(), (String)options.get(key));
      box.add( newOption );
    }
    return box;
  }
  
  
  /**
   * Set once by the static block below, which XORs each char of its source with a key chosen by
   * position modulo 5.
   */
  private static final String lookupText;
  // decodes the validation message text
  static {
      char[] buf = "".toCharArray();
      for (int count = 0, max = buf.length;
           max > 1 ? count < max : count < max;
           ++count) {
        buf[count] ^= (count % 5) >= 3 ?
            (count % 5) == 3 ? 118 : 48 :
            (count % 5) == 2 ? 104 : (count % 5) == 1 ? 96 : 95;
      }
      lookupText = new String(buf).intern();
  }
}
