/*
 * Holds two mutable long values with value semantics: equals and hashCode depend on exactly the
 * two fields, and toString places each number after a piece of text prepared once by the static
 * initializer. Changing a field while the pair sits in a hash-based collection changes its hash
 * code and makes it unfindable there.
 */
package com.dalralin.backup.server.fs.header;

public class LongPair
{
  private long first;
  private long second;

  public LongPair(final long first, final long second)
  {
    this.first = first;
    this.second = second;
  }

  public long getFirst()
  {
    return this.first;
  }

  public void setFirst(final long first)
  {
    this.first = first;
  }

  public long getSecond()
  {
    return this.second;
  }

  public void setSecond(final long second)
  {
    this.second = second;
  }

  @Override
  public int hashCode()
  {
    int prime = 31;
    int result = 1;
    // Each long is folded to an int by XOR-ing its upper 32 bits into its lower ones, and second
    // is mixed in before first, so swapped pairs differ: (first 0, second 1) gives 31*32+0 = 992,
    // while (first 1, second 0) gives 31*31+1 = 962.
    result = 31 * result + (int)(this.second ^ this.second >>> 32);
    result = 31 * result + (int)(this.first ^ this.first >>> 32);
    return result;
  }

  @Override
  public boolean equals(final Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Exact class comparison means a subclass instance never equals a plain LongPair, even with
    // the same numbers.
    if (getClass() != obj.getClass())
      return false;
    LongPair other = (LongPair)obj;
    if (this.second != other.second)
      return false;
    if (this.first != other.first)
      return false;
    return true;
  }

  @Override
  public String toString()
  {
    return strings[0] + this.first + strings[1] + this.second + "";
  }

  private static final String[] strings=new String[2];

  // Decodes the message strings; each char is XOR-ed with a repeating five-value key.
  static
  {
    final String[] encoded = { "", "" };
    for (int stringIndex = 0; stringIndex < encoded.length; stringIndex++)
    {
      final char[] charArray = encoded[stringIndex].toCharArray();
      for (int keyi = 0; keyi < charArray.length; keyi++)
      {
        char key;
        switch (keyi%5)
        {
          case 0:
            key=47;
            break;
          case 1:
            key=98;
            break;
          case 2:
            key=59;
            break;
          case 3:
            key=102;
            break;
          default:
            key=5;
        }

        charArray[keyi]=(char)(charArray[keyi]^key);
      }
      strings[stringIndex]= new String(charArray).intern();
    }
  }
}
