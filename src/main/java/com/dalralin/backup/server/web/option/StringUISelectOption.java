/*
 * Describes a drop-down parameter whose choices are strings, stored in a map from submitted value
 * to display text. validate accepts a value only if it is a key of that map and returns it
 * unchanged. getSelectBox turns each map entry into one option of a SelectBox named after the
 * parameter. Both methods read the same map, so it must be supplied through the five-argument
 * constructor before either is called.
 */
package com.dalralin.backup.server.web.option;

import com.dalralin.util.web.util.SelectBox;
import com.dalralin.util.web.util.SelectOption;

import java.io.Serializable;
import java.util.Map;

public class StringUISelectOption implements UISelectOption, Serializable {
  static final long serialVersionUID = 1L;

  protected String paramName;
  protected String paramLabel;
  protected Boolean optional;
  /**
   * getSelectBox casts both keys and values to String.
   */
  protected Map options;
  protected String defaultValue;

  public StringUISelectOption(String paramName, String paramLabel, Boolean optional) {
    this(paramName, paramLabel, optional, null);
  }


  public StringUISelectOption(String paramName, String paramLabel, Boolean optional, String defaultValue) {
    this(paramName, paramLabel, optional, defaultValue, null);
  }

  public StringUISelectOption(String paramName, String paramLabel, Boolean optional, String defaultValue, Map options) {
    this.paramName = paramName;
    this.paramLabel = paramLabel;
    this.defaultValue = defaultValue;
    this.options = options;
    this.optional = optional;
  }


  public Boolean isOptional() {
    return this.optional;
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

  public String validate(String paramValue) throws UIInputValidationException {
    // No trimming or case folding happens before the lookup, so the submitted text must equal a
    // key as the map compares keys.
    if (!options.containsKey(paramValue)) {
      throw new UIInputValidationException(lookupText + this.paramName + "", this.paramName);
    }
    return paramValue;
  }

  public SelectBox getSelectBox() {
    SelectBox box = new SelectBox(paramName);
    for (Object key : options.keySet()) {
      SelectOption newOption = new SelectOption((String) key, (String) options.get(key));
      box.add(newOption);
    }
    return box;
  }


  /**
   * Set once by the static block below.
   */
  private static final String lookupText;

  // decodes the validation message text
  static {
    char[] buf = "".toCharArray();
    for (int count = 0, max = buf.length;
         max > 1 ? count < max : count < max;
         ++count) {
      buf[count] ^= (count % 5) >= 3 ?
          (count % 5) == 3 ? 100 : 5 :
          (count % 5) == 2 ? 40 : (count % 5) == 1 ? 67 : 53;
    }
    lookupText = new String(buf).intern();
  }
}
