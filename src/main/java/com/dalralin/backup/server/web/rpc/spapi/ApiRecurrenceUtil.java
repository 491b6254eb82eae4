/*
 * Converts the API's numeric schedule settings into Recurrence objects, and converts Recurrence
 * objects back into maps for API responses. createRecurrence picks a builder by frequency code (1
 * to 5, or 7). Each builder checks its arguments, throws ServerException with text from the shared
 * messages table on bad input, and builds from RecurrenceUtil.EPOCH and RecurrenceUtil.DURATION.
 * toMapForApi reads the same fields back out, and frequencyToString supplies the label used in
 * both error text and responses.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.web.util.recurrenceUtil.RecurrenceUtil;
import com.dalralin.util.ServerException;

import edu.columbia.cpl.Recurrence;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

public class ApiRecurrenceUtil
{
  /**
   * Filled once by the static block and then read only by index; every index used below (0 to 23)
   * falls inside its 24 entries.
   */
  private static final String[] messages;

  static {
    // each message is stored XOR-encoded with a repeating five-value mask
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", ""
    };
    String[] decoded = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      char[] chars = encoded[index].toCharArray();
      for (int pos = 0; pos < chars.length; pos++) {
        int mask;
        switch (pos % 5) {
        case 0:
          mask = 45;
          break;
        case 1:
          mask = 47;
          break;
        case 2:
          mask = 94;
          break;
        case 3:
          mask = 123;
          break;
        default:
          mask = 67;
          break;
        }
        chars[pos] = (char) (chars[pos] ^ mask);
      }
      // Interning lets each message share one instance with any equal interned string.
      decoded[index] = new String(chars).intern();
    }
    messages = decoded;
  }

  /**
   * For codes 3, 4 and 5 the hour list must have exactly one entry, because those builders take a
   * single hour. For example, createRecurrence(3, 30, new int[]{2}, null) passes both checks and
   * returns a daily Recurrence with byHour {2} and byMinute {30}. Codes 1 and 2 leave checking to
   * their builders, and code 6 or any unknown code throws.
   */
  protected static Recurrence createRecurrence(int frequency, int minutesOffset, int[] offsetToHours, int[] monthlyDaysToRun)
    throws ServerException
  {
    Recurrence r = null;
    switch (frequency) {
    case 7:
      // Code 7 ignores the other arguments and starts from the current time.
      r = createRunNoRecurrence(Calendar.getInstance());
      break;
    case 1:
      r = createMinutelyRecurrence(minutesOffset);
      break;
    case 2:
      r = createHourlyRecurrence(minutesOffset, offsetToHours);
      break;
    case 3:
      if ((offsetToHours == null) || (offsetToHours.length == 0)) {
        throw new ServerException(messages[19]);
      }
      if (offsetToHours.length > 1)
        throw new ServerException(messages[18] + frequencyToString(frequency) + messages[11]);
      r = createDailyRecurrence(offsetToHours[0], minutesOffset);
      break;
    case 4:
      if ((offsetToHours == null) || (offsetToHours.length == 0)) {
        throw new ServerException(messages[19]);
      }
      if (offsetToHours.length > 1)
        throw new ServerException(messages[18] + frequencyToString(frequency) + messages[11]);
      // monthlyDaysToRun is passed on as the weekdays here; the weekly builder rejects it when it
      // is null or empty.
      r = createWeeklyRecurrence(offsetToHours[0], minutesOffset, monthlyDaysToRun);

      break;
    case 5:
      if ((offsetToHours == null) || (offsetToHours.length == 0)) {
        throw new ServerException(messages[19]);
      }
      if (offsetToHours.length > 1)
        throw new ServerException(messages[18] + frequencyToString(frequency) + messages[11]);
      r = createMonthlyRecurrence(offsetToHours[0], minutesOffset, monthlyDaysToRun);

      break;
    case 6:
    default:
      throw new ServerException(messages[20] + frequency);
    }
    return r;
  }

  /**
   * Sets only frequency 7 and a start date; no interval or by-rules are set.
   */
  protected static Recurrence createRunNoRecurrence(Calendar today) {
    Recurrence r = new Recurrence(RecurrenceUtil.EPOCH, RecurrenceUtil.DURATION);
    r.setFrequency(7);
    r.setDtStart(today);
    return r;
  }

  protected static Recurrence createMinutelyRecurrence(int interval) throws ServerException
  {
    Recurrence r;
    // interval is the number of minutes between runs and must be at least 1; no upper bound is
    // applied.
    if (interval < 1) {
      throw new ServerException(messages[23]);
    }

    r = new Recurrence(RecurrenceUtil.EPOCH, RecurrenceUtil.DURATION);
    r.setFrequency(1);
    r.setInterval(interval);
    return r;
  }

  /**
   * Every listed hour gets a run at minutesOffset, and the hour array is stored as given.
   */
  protected static Recurrence createHourlyRecurrence(int minutesOffset, int[] offsetToHours) throws ServerException
  {
    Recurrence r;
    if ((minutesOffset < 0) || (minutesOffset > 59)) {
      throw new ServerException(messages[10]);
    }

    if ((offsetToHours == null) || (offsetToHours.length == 0)) {
      throw new ServerException(messages[21]);
    }

    r = new Recurrence(RecurrenceUtil.EPOCH, RecurrenceUtil.DURATION);
    r.setFrequency(2);
    r.setInterval(1);
    r.setByMinute(new int[] { minutesOffset });
    r.setByHour(offsetToHours);
    return r;
  }

  protected static Recurrence createDailyRecurrence(int dayOffset, int minutesOffset) throws ServerException
  {
    Recurrence r;
    if ((minutesOffset < 0) || (minutesOffset > 59)) {
      throw new ServerException(messages[10]);
    }

    // dayOffset is used as the hour of day, so 0 to 23 is accepted and 24 throws.
    if ((dayOffset < 0) || (dayOffset > 23)) {
      throw new ServerException(messages[12]);
    }

    r = new Recurrence(RecurrenceUtil.EPOCH, RecurrenceUtil.DURATION);
    r.setFrequency(3);
    r.setInterval(1);
    r.setByMinute(new int[] { minutesOffset });
    r.setByHour(new int[] { dayOffset });
    return r;
  }

  protected static Recurrence createWeeklyRecurrence(int dayOffset, int minutesOffset, int[] daysOfWeekToRun) throws ServerException
  {
    Recurrence r;
    if ((minutesOffset < 0) || (minutesOffset > 59)) {
      throw new ServerException(messages[10]);
    }

    if ((dayOffset < 0) || (dayOffset > 23)) {
      throw new ServerException(messages[12]);
    }

    if ((daysOfWeekToRun == null) || (daysOfWeekToRun.length == 0)) {
      throw new ServerException(messages[22]);
    }

    r = new Recurrence(RecurrenceUtil.EPOCH, RecurrenceUtil.DURATION);
    r.setFrequency(4);
    r.setInterval(1);
    r.setByMinute(new int[] { minutesOffset });
    r.setByHour(new int[] { dayOffset });
    // RecurrenceUtil converts each weekday number using position 0.
    r.setByDay(RecurrenceUtil.intArrayToDayAndPositionArray(daysOfWeekToRun, 0));
    return r;
  }

  protected static Recurrence createMonthlyRecurrence(int dayOffset, int minutesOffset, int[] daysToRun) throws ServerException
  {
    Recurrence r;
    if ((minutesOffset < 0) || (minutesOffset > 59)) {
      throw new ServerException(messages[10]);
    }

    if ((dayOffset < 0) || (dayOffset > 23)) {
      throw new ServerException(messages[12]);
    }

    if ((daysToRun == null) || (daysToRun.length == 0)) {
      throw new ServerException(messages[8]);
    }

    // Only one day of the month is allowed: {15} passes, while {1, 15}, {0} and {32} each throw.
    if (daysToRun.length > 1) {
      throw new ServerException(messages[7] + frequencyToString(5) + messages[11]);
    }

    if ((daysToRun[0] < 1) || (daysToRun[0] > 31)) {
      throw new ServerException(messages[9]);
    }

    r = new Recurrence(RecurrenceUtil.EPOCH, RecurrenceUtil.DURATION);
    r.setFrequency(5);
    r.setInterval(1);
    r.setByMinute(new int[] { minutesOffset });
    r.setByHour(new int[] { dayOffset });
    // Copies the single checked day into a new one-element array.
    r.setByMonthDay(ArrayUtils.subarray(daysToRun, 0, 1));
    return r;
  }

  /**
   * The map keys are fixed entries of messages. When BaseApi.apiMode is 0, the minute entry is the
   * interval for code 1, otherwise the first byMinute value, otherwise 0. The days entry is
   * byMonthDay for code 5, the weekday numbers for code 4, and an empty array otherwise.
   */
  public static Map toMapForApi(Recurrence r)
  {
    int flag = BaseApi.apiMode;
    Map map = new HashMap();
    map.put(messages[17], new Integer(r.getFrequency()));
    map.put(messages[16], frequencyToString(r.getFrequency()));
    minute: {
      if (r.getFrequency() == 1) {
        map.put(messages[15], new Integer(r.getInterval()));
        if (flag == 0) {
          break minute;
        }
      }
      if ((r.getByMinute() != null) && (r.getByMinute().length > 0)) {
        map.put(messages[15], new Integer(r.getByMinute()[0]));
        if (flag == 0)
          break minute;
      }
      map.put(messages[15], new Integer(0));
    }

    // The hour list is written for every frequency, boxed into an Object array by TypeUtil.
    map.put(messages[13], TypeUtil.toObjectArray(r.getByHour()));
    if (r.getFrequency() == 5) {
      map.put(messages[14], TypeUtil.toObjectArray(r.getByMonthDay()));
      if (flag == 0) {
        return map;
      }
    }

    if (r.getFrequency() == 4) {
      // RecurrenceUtil turns the by-day entries back into plain integers before they are boxed.
      map.put(messages[14], TypeUtil.toObjectArray(RecurrenceUtil.dayAndPositionArrayToIntArray(r.getByDay())));
      if (flag == 0) {
        return map;
      }
    }
    map.put(messages[14], new Object[0]);

    return map;
  }

  /**
   * Returns the messages label for each known code. Code 6 and any unknown code reach the final
   * line, which appends the number to a prefix message; for example, 9 gives messages[6] followed
   * by "9".
   */
  public static String frequencyToString(int frequency)
  {
    switch (frequency) {
    case 7:
      return messages[3];
    case 1:
      return messages[0];
    case 2:
      return messages[5];
    case 3:
      return messages[4];
    case 4:
      return messages[2];
    case 5:
      return messages[1];
    case 6:
    }
    return messages[6] + frequency + "";
  }
}
