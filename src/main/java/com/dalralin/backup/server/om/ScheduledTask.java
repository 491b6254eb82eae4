/*
 * Models a scheduled backup job: a host, a task and a recurrence held by the base class, plus
 * display and export helpers. getLastTaskRun fetches the most recent ended run through the peer
 * client factory and caches it in lastTaskRun until refresh() clears it. The next run time is
 * computed from the recurrence relative to the current clock, and the static builders make a
 * weekly recurrence at midnight. The object serves as a selectable option (ID as value, name as
 * label) and can be flattened to an array or map. All display text comes from the strings table,
 * which the static initializer fills before any method can run.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.util.recurrenceUtil.RecurrenceUtil;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.util.Option;

import edu.columbia.cpl.DayAndPosition;
import edu.columbia.cpl.Recurrence;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ScheduledTask extends BaseScheduledTask implements Option {

  private static final long serialVersionUID = 1L;
  private static Logger logger = Logger.getLogger(ScheduledTask.class.getName());

  /**
   * Cached result of getLastTaskRun. Null means either not loaded yet or no ended run exists, so
   * in the not-found case every call queries again.
   */
  TaskRun lastTaskRun = null;

  /**
   * init() is empty, so this constructor only passes the ID to the base class.
   */
  protected ScheduledTask(UUID scheduledTaskID) {
    super(scheduledTaskID);
    init();
  }

  public ScheduledTask(String scheduledTaskName, Host host, Task task, Recurrence recurrence, int recurrenceType) {
    super(scheduledTaskName, host, task, recurrence, recurrenceType);
  }

  public ScheduledTask(String scheduledTaskName, Host host, Task task, Recurrence recurrence, boolean enabled) {
    super(scheduledTaskName, host, task, recurrence, enabled);
  }

  private void init() {

  }

  /**
   * Only the first call with an empty cache hits the peer client. An OMException is rethrown with
   * the strings[0] message and the original as its cause. A not-found result leaves the cache null
   * instead of failing.
   */
  public TaskRun getLastTaskRun() throws OMException {
    if (lastTaskRun == null) {
      try {
        lastTaskRun =
            PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetLastEndedByScheduledTask(this);
      } catch (OMException ex) {
        throw new OMException(strings[0], ex);
      } catch (OMNotFoundException ex) {
        lastTaskRun = null;
      }
    }
    return lastTaskRun;
  }

  /**
   * Codes 0 to 7 each map to a fixed entry of the table. Any other code returns the strings[4]
   * prefix followed by the number, so 9 yields strings[4] + "9". Code 4, which
   * createDefaultWeeklyRecurrence sets, maps to strings[7].
   */
  public static String frequencyToString(int frequency) {
    switch (frequency) {
      case 0 :
        return strings[8];
      case 1 :
        return strings[2];
      case 2 :
        return strings[5];
      case 3 :
        return strings[3];
      case 4 :
        return strings[7];
      case 5 :
        return strings[6];
      case 6 :
        return strings[1];
      case 7 :
        return strings[9];
      default :
        return strings[4] + frequency;
    }
  }

  public String getRecurrenceTypeAsString() {

    // -1 marks the type as unset. It is filled from the recurrence's frequency and stored, so
    // later calls skip the lookup. This path requires a non-null recurrence.
    if (getRecurrenceType() == -1) {
      this.setRecurrenceType(getRecurrence().getFrequency());
    }
    return frequencyToString(getRecurrenceType());
  }

  /**
   * The task name is cached in taskType on first use. If getTask throws OMException, the
   * strings[10] default is returned and nothing is cached.
   */
  public String getTaskName() {
    String ret = strings[10];

    try {
      if (getTaskType() == null) {
        this.setTaskType(getTask().getTaskName());
      }
      ret = getTaskType();
    } catch (OMException ex) {

    }

    return ret;
  }

  /**
   * Returns null when there is no recurrence or when a NullPointerException occurs while computing
   * the candidate start from the current Calendar.
   */
  public Date getNextRunTime() {
    Date d = null;
    if (this.recurrence != null) {
      try {
        d = recurrence.getCandidateStartTime(Calendar.getInstance(), true, false).getTime();
      } catch (NullPointerException ex) {

      }

    }
    return d;

  }

  /**
   * Clears only the run cache; the next getLastTaskRun queries again.
   */
  public void refresh() {
    lastTaskRun = null;
  }

  /**
   * Anchored at RecurrenceUtil.EPOCH, with frequency 4 and interval 1. It fires on the given day
   * with position 0 at hour 0, minute 0. dayOfWeek takes Calendar day constants, as the
   * no-argument overload passes Calendar.SUNDAY.
   */
  public static Recurrence createDefaultWeeklyRecurrence(int dayOfWeek) {
    Recurrence recurrence = new Recurrence(RecurrenceUtil.EPOCH, RecurrenceUtil.DURATION);

    recurrence.setFrequency(4);
    recurrence.setInterval(1);
    recurrence.setByDay(new DayAndPosition[] { new DayAndPosition(dayOfWeek, 0) });
    recurrence.setByHour(new int[] { 0 });
    recurrence.setByMinute(new int[] { 0 });

    return recurrence;
  }

  public static Recurrence createDefaultWeeklyRecurrence() {
    return createDefaultWeeklyRecurrence(Calendar.SUNDAY);
  }

  @Override
  public String getValue() {
    return getScheduledTaskID().toString();
  }

  @Override
  public String getLabel() {
    return getScheduledTaskName();
  }

  /**
   * Returns a clone so callers can change the copy without touching this schedule's task. A
   * CloneNotSupportedException becomes an OMException naming the task's class.
   */
  public Task getClonedTask() throws OMException {
    Task t = getTask();
    try {
      return (Task) t.clone();
    } catch (CloneNotSupportedException e) {
      throw new OMException(strings[17] + t.getClass().getName());
    }
  }
  
  /**
   * Reads the raw recurrenceType and taskType fields, not the lazy getters. Until those getters
   * have run, the values can still be -1 or null. A missing host gives "".
   */
  public Object[] toArray(){
    return new Object[]{
      getScheduledTaskID().toString(),
      new Boolean(isEnabled()),
      getScheduledTaskName(),
      getHost() != null ? getHost().getHostID().toString() : "",
      new Integer(recurrenceType),
      taskType
    };
  }
  
  /**
   * Holds the same six values as toArray, keyed by strings[11] to strings[16].
   */
  public Map toMapForApi(){
    Map h = new HashMap();
    h.put(strings[14],getScheduledTaskID().toString());
    h.put(strings[16], new Boolean(isEnabled()));
    h.put(strings[15], getScheduledTaskName());
    h.put(strings[13], getHost() != null ? getHost().getHostID().toString() : "");
    h.put(strings[12], new Integer(recurrenceType));
    h.put(strings[11], taskType);
    return h;
  }

  // Decodes the XOR-masked string constants.
  private static final String[] strings; static {
    String[] decoded = new String[18];
    String[] d = decoded;

    // Each pass XORs the characters of key, interns the result and stores it at decoded[index].
    // The phase then advances from -1 to 16, filling slots 0 to 17 in order. Case 16 breaks out of
    // the switch, and the break after the switch ends the loop.
    String key = "";
    int phase = -1;
    int index = 0;
    while(true){
      char[] data = key.toCharArray();
      int xorLen = data.length;

      // m cycles from 0 to 4, so character n uses the mask for position n % 5. For example,
      // character 6 uses m = 1, which is XOR 33.
      for (int m = 0, n = 0, u = xorLen; n < u; n++, m++) {
        if (m == 5)
          m = 0;
        char c = data[n];
        switch (m) {
          case 0:
            c ^= 125;
            break;
          case 1:
            c ^= 33;
            break;
          case 2:
            c ^= 52;
            break;
          case 3:
            c ^= 91;
            break;
          default:
            c ^= 59;
            break;
        }
        data[n] = c;
      }
      // Interning makes each decoded entry the shared canonical String instance.
      key = new String(data).intern();
      switch(phase){
        case -1:
          d[index] = key;
          index = 1;
          key = "";
          d = decoded;
          phase = 0;
          continue;
        case 0:
          d[index] = key;
          index = 2;
          key = "";
          d = decoded;
          phase = 1;
          continue;
        case 1:
          d[index] = key;
          index = 3;
          key = "";
          d = decoded;
          phase = 2;
          continue;
        case 2:
          d[index] = key;
          index = 4;
          key = "";
          d = decoded;
          phase = 3;
          continue;
        case 3:
          d[index] = key;
          index = 5;
          key = "";
          d = decoded;
          phase = 4;
          continue;
        case 4:
          d[index] = key;
          index = 6;
          key = "";
          d = decoded;
          phase = 5;
          continue;
        case 5:
          d[index] = key;
          index = 7;
          key = "";
          d = decoded;
          phase = 6;
          continue;
        case 6:
          d[index] = key;
          index = 8;
          key = "";
          d = decoded;
          phase = 7;
          continue;
        case 7:
          d[index] = key;
          index = 9;
          key = "";
          d = decoded;
          phase = 8;
          continue;
        case 8:
          d[index] = key;
          index = 10;
          key = "";
          d = decoded;
          phase = 9;
          continue;
        case 9:
          d[index] = key;
          index = 11;
          key = "";
          d = decoded;
          phase = 10;
          continue;
        case 10:
          d[index] = key;
          index = 12;
          key = "";
          d = decoded;
          phase = 11;
          continue;
        case 11:
          d[index] = key;
          index = 13;
          key = "";
          d = decoded;
          phase = 12;
          continue;
        case 12:
          d[index] = key;
          index = 14;
          key = "";
          d = decoded;
          phase = 13;
          continue;
        case 13:
          d[index] = key;
          index = 15;
          key = "";
          d = decoded;
          phase = 14;
          continue;
        case 14:
          d[index] = key;
          index = 16;
          key = "";
          d = decoded;
          phase = 15;
          continue;
        case 15:
          d[index] = key;
          index = 17;
          key = "";
          d = decoded;
          phase = 16;
          continue;
        case 16:
          d[index] = key;
          break;
      }
      break; 
    }
    strings = decoded;
  }
}
