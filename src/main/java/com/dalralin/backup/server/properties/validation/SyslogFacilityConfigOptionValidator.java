/*
 * Supplies the fixed list of syslog facility names that a configuration option may take, with a
 * default drawn from that list. Each name is built once at class load by running a character array
 * through the two private helpers, which apply XOR transforms. getPossibleDisplayValues hands the
 * list to the predefined-string validator this class extends.
 */
package com.dalralin.backup.server.properties.validation;

public class SyslogFacilityConfigOptionValidator
  extends PredefinedStringConfigOptionValidator
{
  /**
   * Declared before FACILITIES so it is already initialized when the array below includes it; if
   * it were declared after, that slot would hold null.
   */
  public static final String DEFAULT_FACILITY = decodeToString(toXorChars(""));
  
  /**
   * Twenty entries; the default sits at index 17, so it is always one of the accepted values.
   */
  public static final String[] FACILITIES = {
    decodeToString(toXorChars("")),
    decodeToString(toXorChars("")),
    decodeToString(toXorChars("")),
    decodeToString(toXorChars("")),
    decodeToString(toXorChars("")),
    decodeToString(toXorChars("")),
    decodeToString(toXorChars("")),
    decodeToString(toXorChars("")),
    decodeToString(toXorChars("")),
    decodeToString(toXorChars("")),
    decodeToString(toXorChars("")),
    decodeToString(toXorChars("")),
    decodeToString(toXorChars("")),
    decodeToString(toXorChars("")),
    decodeToString(toXorChars("")),
    decodeToString(toXorChars("")),
    decodeToString(toXorChars("")),
    DEFAULT_FACILITY,
    decodeToString(toXorChars("")),
    decodeToString(toXorChars(""))
  };
  private static final long serialVersionUID = 1L;
  
  @Override
  public int getConfigOptionType()
  {
    return 7;
  }
  
  @Override
  public String[] getPossibleDisplayValues()
  {
    // Returns the shared static array itself, so a caller that writes into it changes the list for
    // every user of this class.
    return FACILITIES;
  }
  
  // Single-character strings get an extra XOR pass before decoding
  private static char[] toXorChars(String s)
  {
    char[] chars = s.toCharArray();
    // A one-character input is XORed with 0x4E here and then again with ')' in decodeToString,
    // because index 0 uses that key.
    if (chars.length == 1) {
      chars[0] = ((char)(chars[0] ^ 0x4E));
    }
    return chars;
  }
  
  private static String decodeToString(char[] chars)
  {
    for (int i = 0; i < chars.length; i++)
    {
      char c = 'N';
      
      // The key cycles every five chars: indices 0–3 use ')', '7', 'V', '#', and index 4 keeps
      // 'N'; e.g. index 7 gives 7 % 5 = 2, so key 'V'.
      switch (i % 5)
      {
      case 0: 
        c = ')';
        break;
      case 1: 
        c = '7';
        break;
      case 2: 
        c = 'V';
        break;
      case 3: 
        c = '#';
      }
      chars[i] = ((char)(chars[i] ^ c));
    }
    // Interning makes equal results share one String instance.
    return new String(chars).intern();
  }
}
