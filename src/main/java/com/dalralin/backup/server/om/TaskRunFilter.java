/*
 * Builds the condition text, extra table list and ORDER BY text for querying task runs, from
 * filter settings that callers put into mutable fields through the setters. Callers set IDs (as
 * UUID objects or strings), dates (as Date objects or parsed strings), run states, task types and
 * the ordering. toString() then calls getConditions(), which runs one private builder per filter
 * and joins their results with a shared fragment. A filter that is not in use contributes
 * DUMMY_CONDITION, so the joining fragment always has something on each side.
 * getPeriodTypeFilterString also writes the from/to calendars that getDescriptionString later
 * reads.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class TaskRunFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private static transient Logger logger = Logger.getLogger(TaskRunFilter.class.getName());

    /**
     * Returned by every filter builder in place of a real condition when its filter is not in use.
     * decode does not read sqlFragments, so these constants can be set before that array, declared
     * further down, is filled.
     */
    public static final String DUMMY_CONDITION = decode("");

    /**
     * Pattern that dateRangeDateFormat uses to parse the strings given to setFromDate(String) and
     * setToDate(String).
     */
    public static final String DATE_RANGE_DATE_FORMAT_STRING = decode("");

    /**
     * Codes that getOrderByClause maps to columns; setOrderByCol replaces any other value with
     * ORDER_BY_TIME_ENDED.
     */
    public static final int ORDER_BY_TIME_ENDED = 0;
    public static final int ORDER_BY_TIME_STARTED = 1;
    public static final int ORDER_BY_RUN_STATE = 2;
    public static final int ORDER_BY_TASK_TYPE = 3;
    public static final int ORDER_BY_RUN_BY = 4;
    public static final int ORDER_BY_PROGRESS = 5;

    /**
     * setOrderByDir turns any value other than ORDER_ASC into ORDER_DESC.
     */
    public static final int ORDER_DESC = 0;
    public static final int ORDER_ASC = 1;

    /**
     * A taskRunStates array holding just this value switches the run state filter off; see
     * useTaskRunStateFilter.
     */
    public static final int NO_RUN_STATE = -9;
    /**
     * A taskTypes array holding just this value switches the task type filter off; see
     * useTaskTypeFilter.
     */
    public static final String NO_TASK_TYPE = decode("");

    public static final int NO_TASK_RUN_PROGRESS = -9;

    /**
     * Default periodType; while it is set, usePeriodTypeFilter is false and no time condition is
     * built.
     */
    public static final int NO_PERIOD_TYPE = -9;

    /**
     * LAST_* windows count back from the moment getPeriodTypeFilterString runs, while DATE_RANGE
     * uses fromDate and toDate.
     */
    public static final int LAST_HOUR = 1;
    public static final int LAST_12_HOURS = 2;
    public static final int LAST_24_HOURS = 3;
    public static final int LAST_48_HOURS = 4;
    public static final int LAST_7_DAYS = 5;
    public static final int LAST_30_DAYS = 6;
    public static final int DATE_RANGE = 7;

    /**
     * Lowest calendar year that hasValidYear accepts; for example 999 fails and 1000 passes.
     */
    public static final int MIN_YEAR = 1000;

    /**
     * This is a per-instance SimpleDateFormat, which is not synchronized, so parallel
     * setFromDate/setToDate(String) calls on one filter would share it.
     */
    private DateFormat dateRangeDateFormat = new SimpleDateFormat(DATE_RANGE_DATE_FORMAT_STRING);

    /**
     * When hostID is set it wins over hostName, because useHostNameFilter returns false whenever
     * the host ID filter is in use.
     */
    private UUID hostID = null;
    private String hostName = null;

    /**
     * Null, or a one-element array holding the NO_ marker, means no filter. An empty array still
     * counts as in use and yields the opening and closing group fragments with nothing between
     * them.
     */
    private int[] taskRunStates = null;
    private String[] taskTypes = null;

    private int taskRunProgress = NO_TASK_RUN_PROGRESS;
    private int periodType = NO_PERIOD_TYPE;

    /**
     * When false, DATE_RANGE bounds lose their seconds and milliseconds, so 10:15:42.500 becomes
     * 10:15:00.000 and the range works at minute granularity.
     */
    private boolean useExactDateRange = false;

    // date strings mapped to Date objects
    private Date fromDate = null;
    private Date toDate = null;

    /**
     * Null, or a super user, means no permission condition is built and no permission table is
     * added.
     */
    private User user = null;
    /**
     * Null means no run-by condition; useExactRunBy chooses between the exact form and the
     * uppercased form in getRunByFilterString.
     */
    private String runBy;
    private boolean useExactRunBy;

    /**
     * Written as a side effect of every getPeriodTypeFilterString call with a period filter set,
     * and read by getDescriptionString; both stay null until the first such call.
     */
    private Calendar from;
    private Calendar to;

    private UUID scheduledTaskID;
    private UUID clusterNodeID;

    /**
     * column (one of the ORDER_BY_* values) and direction (ORDER_ASC or ORDER_DESC) of the ORDER BY clause
     */
    private int orderByCol = ORDER_BY_TIME_ENDED;
    private int orderByDir = ORDER_DESC;

    public UUID getHostID() {
        return hostID;
    }

    public void setHostID(UUID hostID) {
        this.hostID = hostID;
    }

    /**
     * Null clears the filter. If the UUID constructor throws, the assignment is skipped, so the
     * previous hostID remains.
     */
    public void setHostID(String hostIDString) throws UUIDFormatException {
        if (hostIDString == null) {
            this.hostID = null;
        } else {
            this.hostID = new UUID(hostIDString);
        }
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getRunBy() {
        return runBy;
    }

    public void setRunBy(String runBy) {
        this.runBy = runBy;
    }

    public int getPeriodType() {
        return periodType;
    }

    public void setPeriodType(int periodType) {
        this.periodType = periodType;
    }

    public int getTaskRunProgress() {
        return taskRunProgress;
    }

    public void setTaskRunProgress(int taskRunProgress) {
        this.taskRunProgress = taskRunProgress;
    }

    public int[] getTaskRunStates() {
        return taskRunStates;
    }

    public void setTaskRunStates(int[] taskRunStates) {
        this.taskRunStates = taskRunStates;
    }

    public String[] getTaskTypes() {
        return taskTypes;
    }

    public void setTaskTypes(String[] taskTypes) {
        this.taskTypes = taskTypes;
    }

    public UUID getScheduledTaskID() {
        return scheduledTaskID;
    }

    public void setScheduledTaskID(UUID scheduledTaskID) {
        this.scheduledTaskID = scheduledTaskID;
    }

    /**
     * Same null handling as setHostID(String); a constructor exception leaves the old
     * scheduledTaskID in place.
     */
    public void setScheduledTaskID(String scheduledTaskIDString) {
        if (scheduledTaskIDString == null) {
            this.scheduledTaskID = null;
        } else {
            this.scheduledTaskID = new UUID(scheduledTaskIDString);
        }
    }

    public boolean useScheduledTaskIDFilter() {
        return (scheduledTaskID != null);
    }

    /**
     * The UUID is matched against two 64-bit columns, one for each half. Each half is compared
     * through fragment 0, and the two tests are joined by fragment 1, the same joiner
     * getConditions uses. For example, ID 00000000-0000-0001-0000-000000000002 gives the most half
     * 1 and the least half 2. A half with its top bit set is appended as a negative decimal long.
     * The surrounding spaces keep neighbouring fragments from running together.
     */
    public String getScheduledTaskIDFilterString() {
        StringBuffer s = new StringBuffer(" ");

        if (useScheduledTaskIDFilter()) {
            s.append(TaskRunPeer.SCHEDULED_TASK_ID_MOST).append(sqlFragments[0]).append(scheduledTaskID.getMostSignificantBits());
            s.append(sqlFragments[1]);
            s.append(TaskRunPeer.SCHEDULED_TASK_ID_LEAST).append(sqlFragments[0]).append(scheduledTaskID.getLeastSignificantBits());
        } else {
            s.append(DUMMY_CONDITION);
        }

        s.append(" ");

        return s.toString();
    }

    public UUID getClusterNodeID() {
        return clusterNodeID;
    }

    public void setClusterNodeID(UUID clusterNodeID) {
        this.clusterNodeID = clusterNodeID;
    }

    /**
     * Same null and exception handling as setHostID(String).
     */
    public void setClusterNodeID(String clusterNodeIDString) {
        if (clusterNodeIDString == null) {
            this.clusterNodeID = null;
        } else {
            this.clusterNodeID = new UUID(clusterNodeIDString);
        }
    }

    public boolean useClusterNodeIDFilter() {
        return (clusterNodeID != null);
    }

    /**
     * Same two-column UUID comparison as the scheduled task ID filter, applied to the cluster node
     * columns.
     */
    public String getClusterNodeIDFilterString() {
        StringBuffer s = new StringBuffer(" ");

        if (useClusterNodeIDFilter()) {
            s.append(TaskRunPeer.CLUSTER_NODE_ID_MOST).append(sqlFragments[0]).append(clusterNodeID.getMostSignificantBits());
            s.append(sqlFragments[1]);
            s.append(TaskRunPeer.CLUSTER_NODE_ID_LEAST).append(sqlFragments[0]).append(clusterNodeID.getLeastSignificantBits());
        } else {
            s.append(DUMMY_CONDITION);
        }

        s.append(" ");

        return s.toString();
    }

    /**
     * A super user's query gets no permission condition and no permission table.
     */
    public boolean useUserFilter() {
        if (user == null) {
            return false;
        } else {
            return (!user.isSuperUser());
        }
    }

    /**
     * Matches the permission table's user ID halves to the current user's ID. It also ties the
     * permission table's host ID columns to the task run's host ID columns column to column, which
     * only makes sense because toString adds that table when useUserFilter is true. This needs
     * user.getUserID() to be non-null.
     */
    private String getUserFilterString() {
        StringBuffer s = new StringBuffer(" ");

        if (useUserFilter()) {
            s.append(UserHostPermissionsPeer.USER_ID_MOST).append(sqlFragments[0]).append(user.getUserID().getMostSignificantBits());
            s.append(sqlFragments[1]);
            s.append(UserHostPermissionsPeer.USER_ID_LEAST).append(sqlFragments[0]).append(user.getUserID().getLeastSignificantBits());
            s.append(sqlFragments[1]);
            s.append(UserHostPermissionsPeer.HOST_ID_MOST).append(sqlFragments[0]).append(TaskRunPeer.HOST_ID_MOST);
            s.append(sqlFragments[1]);
            s.append(UserHostPermissionsPeer.HOST_ID_LEAST).append(sqlFragments[0]).append(TaskRunPeer.HOST_ID_LEAST);
        } else {
            s.append(DUMMY_CONDITION);
        }

        s.append(" ");

        return s.toString();
    }

    public boolean useRunByFilter() {
        return (runBy != null);
    }

    /**
     * The value is passed through escapeSql, which doubles single quotes, so O'Brien becomes
     * O''Brien. In the non-exact branch the escaped value is also uppercased, and the column is
     * wrapped by fragment 18.
     */
    private String getRunByFilterString() {
        StringBuffer s = new StringBuffer(" ");

        if (useRunByFilter()) {
            if (useExactRunBy) {
                s.append(TaskRunPeer.RUN_BY).append(sqlFragments[32]).append(StringEscapeUtils.escapeSql(runBy)).append("");
            } else {
                s.append(sqlFragments[18]).append(TaskRunPeer.RUN_BY).append("");
                s.append(sqlFragments[33]).append(StringEscapeUtils.escapeSql(runBy).toUpperCase()).append(sqlFragments[31]);
            }
        } else {
            s.append(DUMMY_CONDITION);
        }

        s.append(" ");

        return s.toString();
    }

    /**
     * Unlike the other builders, the trailing space is added only in the in-use branch; the unused
     * branch gives a leading space plus DUMMY_CONDITION.
     */
    private String getHostIDFilterString() {
        StringBuffer s = new StringBuffer(" ");

        if (useHostIDFilter()) {
            s.append(TaskRunPeer.HOST_ID_MOST);
            s.append(sqlFragments[0]);
            s.append(hostID.getMostSignificantBits());
            s.append(sqlFragments[1]);
            s.append(TaskRunPeer.HOST_ID_LEAST);
            s.append(sqlFragments[0]);
            s.append(hostID.getLeastSignificantBits());
            s.append(" ");
        } else {
            s.append(DUMMY_CONDITION);
        }

        return s.toString();
    }

    public boolean useHostIDFilter() {
        return (hostID != null);
    }

    /**
     * Matches the uppercased, escaped host name against the host table's name column, then ties
     * task run host IDs to the host table's ID halves; toString adds the host table whenever
     * useHostNameFilter is true.
     */
    private String getHostNameFilterString() {
        StringBuffer s = new StringBuffer(" ");

        if (useHostNameFilter()) {
            s.append(sqlFragments[18]).append(HostPeer.HOST_NAME).append(sqlFragments[14]);
            s.append(sqlFragments[19]).append(StringEscapeUtils.escapeSql(hostName).toUpperCase()).append(sqlFragments[17]);
            s.append(sqlFragments[1]);
            s.append(TaskRunPeer.HOST_ID_MOST).append(sqlFragments[0]).append(HostPeer.HOST_ID_MOST);
            s.append(sqlFragments[1]);
            s.append(TaskRunPeer.HOST_ID_LEAST).append(sqlFragments[0]).append(HostPeer.HOST_ID_LEAST);
        } else {
            s.append(DUMMY_CONDITION);
        }

        s.append(" ");

        return s.toString();
    }

    public boolean useHostNameFilter() {
        return !useHostIDFilter() && (hostName != null);
    }

    /**
     * Every call resets from and to to the current time, then adjusts them, so repeated calls move
     * a relative window forward. The DATE_RANGE-with-missing-date, unknown-code and unused
     * branches return DUMMY_CONDITION without the leading space, leaving from and to at the
     * current time in the first two cases.
     */
    private String getPeriodTypeFilterString() {
        StringBuffer s = new StringBuffer(" ");

        if (usePeriodTypeFilter()) {
            s.append("");
            from = Calendar.getInstance();
            to = Calendar.getInstance();

            if (periodType == DATE_RANGE) {
                if (fromDate == null || toDate == null) {
                    return DUMMY_CONDITION;
                } else {
                    from.setTime(fromDate);

                    if (!useExactDateRange) {
                        // The minimum of SECOND and MILLISECOND is 0, so this truncates the bound
                        // to the start of its minute.
                        from.set(Calendar.SECOND, from.getMinimum(Calendar.SECOND));
                        from.set(Calendar.MILLISECOND, from.getMinimum(Calendar.MILLISECOND));
                    }

                    to.setTime(toDate);

                    if (!useExactDateRange) {
                        to.set(Calendar.SECOND, to.getMinimum(Calendar.SECOND));
                        to.set(Calendar.MILLISECOND, to.getMinimum(Calendar.MILLISECOND));
                    }

                    // In a date range, TIME_STARTED and TIME_ENDED are each tested against
                    // from..to through fragment 12, and the two tests are joined by fragment 4.
                    // Timestamp.toString yields the JDBC escape form yyyy-mm-dd hh:mm:ss.f...
                    s.append(TaskRunPeer.TIME_STARTED);
                    s.append(sqlFragments[12]);
                    s.append(sqlFragments[10]).append(new Timestamp(from.getTimeInMillis())).append(sqlFragments[13]);
                    s.append(sqlFragments[1]);
                    s.append(sqlFragments[10]).append(new Timestamp(to.getTimeInMillis())).append(sqlFragments[13]);
                    s.append(sqlFragments[4]);
                    s.append(TaskRunPeer.TIME_ENDED);
                    s.append(sqlFragments[12]);
                    s.append(sqlFragments[10]).append(new Timestamp(from.getTimeInMillis())).append(sqlFragments[13]);
                    s.append(sqlFragments[1]);
                    s.append(sqlFragments[10]).append(new Timestamp(to.getTimeInMillis())).append(sqlFragments[13]);
                    s.append(sqlFragments[14]);
                }
            } else {
                // Only from moves back; to stays at the current time. For LAST_48_HOURS called at
                // time T, from becomes T minus 48 hours. Calendar.DATE steps cross month and year
                // boundaries.
                switch (periodType) {
                case LAST_HOUR:
                    from.add(Calendar.HOUR, -1);
                    break;
                case LAST_12_HOURS:
                    from.add(Calendar.HOUR, -12);
                    break;
                case LAST_24_HOURS:
                    from.add(Calendar.HOUR, -24);
                    break;
                case LAST_48_HOURS:
                    from.add(Calendar.HOUR, -48);
                    break;
                case LAST_7_DAYS:
                    from.add(Calendar.DATE, -7);
                    break;
                case LAST_30_DAYS:
                    from.add(Calendar.DATE, -30);
                    break;
                default:
                    return DUMMY_CONDITION;
                }

                // A relative window uses only the from bound. Fragment 11 is applied to
                // TIME_ENDED, and that test, TIME_STARTED against from, and TIME_ENDED against
                // from are joined by fragment 4 inside the closing fragment 14.
                s.append(TaskRunPeer.TIME_ENDED);
                s.append(sqlFragments[11]);
                s.append(sqlFragments[4]);
                s.append(TaskRunPeer.TIME_STARTED);
                s.append(sqlFragments[9]);
                s.append(sqlFragments[10]).append(new Timestamp(from.getTimeInMillis())).append(sqlFragments[13]);
                s.append(sqlFragments[4]);
                s.append(TaskRunPeer.TIME_ENDED);
                s.append(sqlFragments[9]);
                s.append(sqlFragments[10]).append(new Timestamp(from.getTimeInMillis())).append(sqlFragments[13]);
                s.append(sqlFragments[14]);
            }
        } else {
            return DUMMY_CONDITION;
        }

        return s.toString();
    }

    /**
     * True for any code other than NO_PERIOD_TYPE, including unknown ones, which then produce
     * DUMMY_CONDITION in the builder.
     */
    public boolean usePeriodTypeFilter() {
        return (periodType != NO_PERIOD_TYPE);
    }

    /**
     * Each state becomes RUN_STATE, fragment 0 and the number. The states are joined by fragment 4
     * and wrapped in fragments 2 and 3.
     */
    private String getTaskRunStateFilterString() {
        StringBuffer s = new StringBuffer(" ");

        if (useTaskRunStateFilter()) {
            s.append(sqlFragments[2]);
            boolean first = true;
            for (int taskRunState : taskRunStates) {
                if (!first) {
                    s.append(sqlFragments[4]);
                } else {
                    first = false;
                }

                s.append(TaskRunPeer.RUN_STATE);
                s.append(sqlFragments[0]);
                s.append(taskRunState);
                s.append(" ");
            }
            s.append(sqlFragments[3]);
        } else {
            s.append(DUMMY_CONDITION);
        }

        return s.toString();
    }

    /**
     * For example, {NO_RUN_STATE} gives false, while {NO_RUN_STATE, 3} gives true and emits a test
     * for -9 as well as 3, because the marker is only honoured when it stands alone.
     */
    public boolean useTaskRunStateFilter() {
        if (taskRunStates == null) {
            return false;
        } else if (taskRunStates.length != 1) {
            return true;
        } else if (taskRunStates[0] != NO_RUN_STATE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each type is escaped with escapeSql before it is appended after TASK_NAME and fragment 0.
     * Grouping and joining work as in the run state builder.
     */
    private String getTaskTypeFilterString() {
        StringBuffer s = new StringBuffer(" ");

        if (useTaskTypeFilter()) {
            s.append(sqlFragments[2]);
            boolean first = true;
            for (String taskType : taskTypes) {
                if (!first) {
                    s.append(sqlFragments[4]);
                } else {
                    first = false;
                }

                s.append(TaskRunPeer.TASK_NAME);
                s.append(sqlFragments[0]);
                s.append("").append(StringEscapeUtils.escapeSql(taskType)).append("");
                s.append(" ");
            }
            s.append(sqlFragments[3]);
        } else {
            s.append(DUMMY_CONDITION);
        }

        return s.toString();
    }

    /**
     * A one-element array whose element is null throws NullPointerException at the equals call.
     */
    public boolean useTaskTypeFilter() {
        if (taskTypes == null) {
            return false;
        } else if (taskTypes.length != 1) {
            return true;
        } else if (!taskTypes[0].equals(NO_TASK_TYPE)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * All nine builders run even when unused, so the result always has nine parts and eight joins.
     * Calling the period builder here also refreshes from and to.
     */
    private String getConditions() {
        StringBuffer s = new StringBuffer();

        s.append(getPeriodTypeFilterString());
        s.append(sqlFragments[1]);
        s.append(getUserFilterString());
        s.append(sqlFragments[1]);
        s.append(getHostIDFilterString());
        s.append(sqlFragments[1]);
        s.append(getHostNameFilterString());
        s.append(sqlFragments[1]);
        s.append(getTaskRunStateFilterString());
        s.append(sqlFragments[1]);
        s.append(getTaskTypeFilterString());
        s.append(sqlFragments[1]);
        s.append(getRunByFilterString());
        s.append(sqlFragments[1]);
        s.append(getScheduledTaskIDFilterString());
        s.append(sqlFragments[1]);
        s.append(getClusterNodeIDFilterString());

        return s.toString();
    }

    /**
     * The extra table names depend on useUserFilter and useHostNameFilter, which read the same
     * fields as the builders, so a table is listed exactly when its columns appear in the
     * conditions. A combined text that is blank after trimming gives an empty string.
     */
    @Override
    public String toString() {
        StringBuffer s = new StringBuffer();

        String conditions = getConditions();

        if (conditions.trim().length() > 0) {
            if (useUserFilter()) {
                s.append(sqlFragments[16]).append(UserHostPermissionsPeer.TABLE_NAME).append(" ");
            }

            if (useHostNameFilter()) {
                s.append(sqlFragments[16]).append(HostPeer.TABLE_NAME).append(" ");
            }

            s.append(sqlFragments[15]);
            s.append(conditions).append(" ");
            s.append(sqlFragments[14]);
        }

        return s.toString();
    }

    /**
     * Unknown column codes fall back to TIME_ENDED. ORDER_ASC picks fragment 20 and any other
     * direction picks fragment 22, so column code 2 with direction 1 gives RUN_STATE followed by
     * fragment 20.
     */
    protected String getOrderByClause() {
        String col = null;

        switch (orderByCol) {
        case ORDER_BY_TIME_ENDED:
            col = TaskRunPeer.TIME_ENDED;
            break;
        case ORDER_BY_TIME_STARTED:
            col = TaskRunPeer.TIME_STARTED;
            break;
        case ORDER_BY_RUN_STATE:
            col = TaskRunPeer.RUN_STATE;
            break;
        case ORDER_BY_TASK_TYPE:
            col = TaskRunPeer.TASK_NAME;
            break;
        case ORDER_BY_RUN_BY:
            col = TaskRunPeer.RUN_BY;
            break;
        case ORDER_BY_PROGRESS:
            col = TaskRunPeer.PROGRESS;
            break;
        default:
            col = TaskRunPeer.TIME_ENDED;
            break;
        }

        return sqlFragments[21] + col + ((orderByDir == ORDER_ASC) ? sqlFragments[20] : sqlFragments[22]);
    }

    public Date getFromDate() {
        return fromDate;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    /**
     * A null or unparsable string stores null, which later makes a DATE_RANGE filter yield
     * DUMMY_CONDITION and makes validateDateRange throw.
     */
    public void setFromDate(String dateString) {
        this.fromDate = dateFromString(dateString);
    }

    public Date getToDate() {
        return toDate;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    public void setToDate(String dateString) {
        this.toDate = dateFromString(dateString);
    }

    /**
     * DateFormat.parse(String) reads from the start of the text and ignores trailing characters.
     * SimpleDateFormat is lenient by default, so an out-of-range field such as day 32 rolls into
     * the next month instead of failing. A null argument surfaces as NullPointerException and is
     * caught here, so both failures return null, logged only when debug is enabled.
     */
    private Date dateFromString(String dateString) {
        try {
            return dateRangeDateFormat.parse(dateString);
        } catch (ParseException e) {
            if (logger.isDebugEnabled()) {
                logger.debug(sqlFragments[8] + dateString);
            }
            return null;
        } catch (NullPointerException e) {
            if (logger.isDebugEnabled()) {
                logger.debug(sqlFragments[7]);
            }
            return null;
        }
    }

    /**
     * dates must have a year of at least MIN_YEAR and the from date must not be after the to date
     *
     * @throws InvalidDateRangeException if the date range is invalid
     */
    public void validateDateRange() throws InvalidDateRangeException {
        // The null checks come first so hasValidYear never receives null. Equal from and to dates
        // pass because after is strict. Other period types are not checked.
        if (periodType == DATE_RANGE) {
            if (fromDate == null || toDate == null || !hasValidYear(fromDate) || !hasValidYear(toDate)) {
                throw new InvalidDateRangeException(sqlFragments[6]);
            }
            if (fromDate.after(toDate)) {
                throw new InvalidDateRangeException(sqlFragments[5]);
            }
        }
    }

    /**
     * The year is read in the default time zone and locale calendar of the JVM.
     */
    private boolean hasValidYear(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);

        if (c.get(Calendar.YEAR) < MIN_YEAR) {
            return false;
        } else {
            return true;
        }
    }

    public void setUseExactDateRange(boolean useExactDateRange) {
        this.useExactDateRange = useExactDateRange;
    }

    public boolean isUseExactRunBy() {
        return useExactRunBy;
    }

    public void setUseExactRunBy(boolean useExactRunBy) {
        this.useExactRunBy = useExactRunBy;
    }

    /**
     * getPeriodTypeFilterString is called only for its side effect of setting from and to; its
     * string is discarded. With DATE_RANGE and a missing date, both bounds show the current time.
     * Task types have every match of the regular expression in fragment 27 removed, and run states
     * are turned into text by TaskRun.runStateToString.
     */
    public String getDescriptionString() {
        DateFormat dateFormat = new SimpleDateFormat(sqlFragments[30]);

        StringBuffer s = new StringBuffer();

        if (usePeriodTypeFilter()) {
            getPeriodTypeFilterString();
            s.append(dateFormat.format(from.getTime())).append("").append(dateFormat.format(to.getTime()));
            s.append("");
        }

        if (useUserFilter()) {
            s.append(sqlFragments[23]).append(user.getUsername());
            s.append("");
        }

        if (useHostIDFilter()) {
            s.append(sqlFragments[24]).append(hostID);
            s.append("");
        }

        if (useHostNameFilter()) {
            s.append(sqlFragments[28]).append(hostName);
            s.append("");
        }

        if (useTaskRunStateFilter()) {
            s.append(sqlFragments[25]);
            for (int runState : taskRunStates) {
                s.append("");
                s.append(TaskRun.runStateToString(runState));
            }
            s.append("");
        }

        if (useTaskTypeFilter()) {
            s.append(sqlFragments[29]);
            for (String taskType : taskTypes) {
                s.append("");
                s.append(taskType.replaceAll(sqlFragments[27], ""));
            }
            s.append("");
        }

        if (useRunByFilter()) {
            s.append(sqlFragments[26]).append(runBy);
            s.append("");
        }

        return s.toString();
    }

    public int getOrderByCol() {
        return orderByCol;
    }

    /**
     * Values outside the six ORDER_BY_* codes are stored as ORDER_BY_TIME_ENDED, so 9 becomes 0.
     */
    public void setOrderByCol(int orderByCol) {
        switch (orderByCol) {
        case ORDER_BY_TIME_ENDED:
        case ORDER_BY_TIME_STARTED:
        case ORDER_BY_RUN_STATE:
        case ORDER_BY_TASK_TYPE:
        case ORDER_BY_RUN_BY:
        case ORDER_BY_PROGRESS:
            break;
        default:
            orderByCol = ORDER_BY_TIME_ENDED;
        }

        this.orderByCol = orderByCol;
    }

    public int getOrderByDir() {
        return orderByDir;
    }

    /**
     * Any value other than ORDER_ASC is stored as ORDER_DESC, so 5 becomes 0.
     */
    public void setOrderByDir(int orderByDir) {
        if (orderByDir != ORDER_ASC) {
            orderByDir = ORDER_DESC;
        }
        this.orderByDir = orderByDir;
    }

    /**
     * The builders address these fragments by fixed index, 0 to 33, so a new fragment needs a
     * larger array and a new line in the static block.
     */
    private static final String[] sqlFragments = new String[34];

    static {
        sqlFragments[0] = decode("");
        sqlFragments[1] = decode("");
        sqlFragments[2] = decode("");
        sqlFragments[3] = decode("");
        sqlFragments[4] = decode("");
        sqlFragments[5] = decode("");
        sqlFragments[6] = decode("");
        sqlFragments[7] = decode("");
        sqlFragments[8] = decode("");
        sqlFragments[9] = decode("");
        sqlFragments[10] = decode("");
        sqlFragments[11] = decode("");
        sqlFragments[12] = decode("");
        sqlFragments[13] = decode("");
        sqlFragments[14] = decode("");
        sqlFragments[15] = decode("");
        sqlFragments[16] = decode("");
        sqlFragments[17] = decode("");
        sqlFragments[18] = decode("");
        sqlFragments[19] = decode("");
        sqlFragments[20] = decode("");
        sqlFragments[21] = decode("");
        sqlFragments[22] = decode("");
        sqlFragments[23] = decode("");
        sqlFragments[24] = decode("");
        sqlFragments[25] = decode("");
        sqlFragments[26] = decode("");
        sqlFragments[27] = decode("");
        sqlFragments[28] = decode("");
        sqlFragments[29] = decode("");
        sqlFragments[30] = decode("");
        sqlFragments[31] = decode("");
        sqlFragments[32] = decode("");
        sqlFragments[33] = decode("");
    }

    /**
     * strings are stored XOR-encoded with a five-character repeating key and decoded when the class loads
     */
    private static String decode(String encoded) {
        // Each character's position modulo 5 picks one of the five key values. XOR undoes itself,
        // so running this routine on plain text produces the stored form.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 55;
                break;
            case 1:
                key = 49;
                break;
            case 2:
                key = 83;
                break;
            case 3:
                key = 110;
                break;
            default:
                key = 78;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one String instance.
        return new String(chars).intern();
    }
}
