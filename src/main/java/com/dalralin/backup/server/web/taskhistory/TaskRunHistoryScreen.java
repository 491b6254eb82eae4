/*
 * Builds the filter form for a task-run history page: select boxes for host, run state, period,
 * time of day, task type, sort order, worker node, refresh interval and page size, each stored in
 * templateValues under its box name. Every text constant is produced once in the static
 * initializer by passing a char array through decode, and the methods look them up by position in
 * strings. initialize calls prepare and then addStaticFields. That in turn calls loadFilter, which
 * restores the saved TaskRunFilter before any box reads it. The static renderOnce flag is shared
 * by every instance and changes how several boxes are filled.
 */
package com.dalralin.backup.server.web.taskhistory;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRunFilter;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.properties.validation.DefaultResultsPerPageConfigOptionValidator;
import com.dalralin.backup.server.web.ScreenDefaults;
import com.dalralin.backup.server.web.WebContext;
import com.dalralin.backup.server.web.screens.resource.BackupResourceScreen;
import com.dalralin.backup.server.web.screens.resource.ScreenState;
import com.dalralin.backup.server.web.util.FormUtil;
import com.dalralin.util.DateFormatUtil;
import com.dalralin.util.om.Records;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.SelectBox;
import com.dalralin.util.web.util.SelectOption;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class TaskRunHistoryScreen extends BackupResourceScreen {

    /**
     * Used only for debug messages when a host or cluster-node lookup finds no records.
     */
    private static Logger log = Logger.getLogger(TaskRunHistoryScreen.class.getName());
    public static final String screenName;
    public static final String pageTitle;
    public static final String helpKey;
    public static final String[] statusLabels;
    public static final String[] typeLabels;
    public static final String[] taskTypes;
    /**
     * Per-instance saved filter; loadFilter reads it from settings on each initialize, it may be
     * null when nothing was saved, and recycle clears it.
     */
    protected TaskRunFilter filter;
    /**
     * Static, so one value is shared by every screen instance. Most box builders copy it into a
     * local at entry, so a change made inside addPeriodBox reaches only boxes built after it.
     */
    public static boolean renderOnce;
    /**
     * Entries are used by position (0 to 79), so adding or removing one shifts every later index
     * used below.
     */
    private static final String strings[];

    // All string constants are stored encoded and decoded once at class load.
    static {
        pageTitle = decode(toChars(""));
        helpKey = decode(toChars(""));
        screenName = decode(toChars(""));
        strings = new String[] {
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))
        };
        // Three entries that lead the combined taskTypes array.
        statusLabels = new String[] {
            decode(toChars("")), decode(toChars("")), decode(toChars(""))
        };
        // Twenty-two entries appended after statusLabels to form taskTypes.
        typeLabels = new String[] {
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars(""))
        };
        // ArrayUtils.addAll returns a new array, 3 + 22 = 25 entries, status labels first.
        // addTaskTypeBox later sorts this shared array in place.
        taskTypes = (String[])ArrayUtils.addAll(statusLabels, typeLabels);
    }

    public TaskRunHistoryScreen() {
    }

    @Override
    public String getName() {
        return screenName;
    }

    @Override
    public String getTitle() {
        // title is set by prepare, so this returns the page title only after prepare has run.
        return title;
    }

    @Override
    public void recycle()
            throws Exception {
        super.recycle();
        // Dropping the filter keeps a pooled, reused instance from showing the previous request's
        // selections; loadFilter fetches it again.
        filter = null;
    }

    @Override
    public void prepare(WebContext context)
            throws WebException, InvalidUserException {
        super.prepare(context);
        // Assigned after super.prepare, so this screen's title replaces any value set during the
        // superclass step.
        title = pageTitle;
    }

    @Override
    public void initialize(WebContext context)
            throws WebException, InvalidUserException {
        // prepare must come first because the box builders read settings, params, session and
        // templateValues.
        prepare(context);
        addStaticFields();
    }

    protected void addStaticFields()
            throws WebException {
        // Must run before the other steps: it loads filter, and every box built from the saved
        // filter reads it.
        loadFilter();
        addRefreshBox();
        createWorkerServerClient();
        templateValues.put(strings[12], strings[26]);
        templateValues.put(strings[23], strings[24]);
        templateValues.put(strings[11], strings[10]);
        templateValues.put(strings[15], strings[18]);
        templateValues.put(strings[29], strings[25]);
        templateValues.put(strings[20], strings[22]);
        templateValues.put(strings[28], strings[27]);
        templateValues.put(strings[21], strings[14]);
        templateValues.put(strings[17], strings[16]);
        Calendar calendar = Calendar.getInstance();
        TimeZone timezone = calendar.getTimeZone();
        templateValues.put(strings[13], calendar);
        // Passing 0 (TimeZone.SHORT) and the current daylight state gives the short zone name in
        // force right now, so a zone in summer time shows its daylight name.
        templateValues.put(strings[19], timezone.getDisplayName(timezone.inDaylightTime(calendar.getTime()), 0));
    }

    /**
     * Despite its name, this builds the results-per-page box. Each permitted value strictly
     * between 0 and 100 becomes an option whose label is the number itself: a valid value of 25 is
     * offered, while 100 or 250 would be skipped.
     */
    protected void createWorkerServerClient() {
        boolean _renderOnce = renderOnce;
        SelectBox selectbox = new SelectBox(strings[78]);
        int[] aint;
        int i = (aint = DefaultResultsPerPageConfigOptionValidator.VALID_RESULTS_PER_PAGE_VALUES).length;
        for(int j = 0; j < i;) {
            int k = aint[j];
            if(k < 100 && k > 0)
                selectbox.add(new SelectOption(k, k + ""));
            j++;
            // With renderOnce set, the loop stops after the first array element, whether or not it
            // was added.
            if(_renderOnce)
                break;
        }

        // The key joins a prefix, the screen name and the box name. The fallback is the system
        // property named by strings[79], or 10 when that property is absent or not an integer.
        selectbox.setSelected(settings.getInt((new StringBuilder(String.valueOf(strings[24]))).append(getName()).append(strings[78]).toString(), Integer.getInteger(strings[79], 10).intValue()));
        templateValues.put(selectbox.getName(), selectbox);
    }

    /**
     * Builds two boxes, sort column (values 0 to 5, listed in a fixed display order) and sort
     * direction (1 or 0). Each falls back to value 0 when no filter is saved.
     */
    protected void addOrderBoxes() {
        boolean _renderOnce = renderOnce;
        SelectBox selectbox = new SelectBox(strings[8]);
        selectbox.add(new SelectOption(2, strings[6]));
        selectbox.add(new SelectOption(3, strings[5]));
        selectbox.add(new SelectOption(5, strings[2]));
        selectbox.add(new SelectOption(1, strings[1]));
        selectbox.add(new SelectOption(0, strings[4]));
        selectbox.add(new SelectOption(4, strings[7]));
        if(filter != null) {
            selectbox.setSelected(filter.getOrderByCol());
            if(_renderOnce) {
                // This is the only place that raises ScreenState.counter, and addPeriodBox checks
                // it before flipping renderOnce.
                ScreenState.counter++;
                selectbox.setSelected(0);
            }
        } else {
            selectbox.setSelected(0);
        }
        templateValues.put(selectbox.getName(), selectbox);
        selectbox = new SelectBox(strings[9]);
        selectbox.add(new SelectOption(1, strings[0]));
        selectbox.add(new SelectOption(0, strings[3]));
        if(filter != null) {
            selectbox.setSelected(filter.getOrderByDir());
            if(_renderOnce)
                selectbox.setSelected(0);
        } else {
            selectbox.setSelected(0);
        }
        templateValues.put(selectbox.getName(), selectbox);
    }

    protected void loadFilter()
            throws WebException {
        // The saved filter lives in settings under the screen name plus a suffix. It is null when
        // none was stored, which every builder treats as use the defaults.
        filter = (TaskRunFilter)settings.getObject((new StringBuilder(String.valueOf(getName()))).append(strings[57]).toString());
        // The session's refresh-enabled flag is copied into the request parameters as the text of
        // the boolean.
        params.setString(strings[55], (new StringBuilder(String.valueOf(session.getTaskHistoryRefreshEnabled()))).append("").toString());
        // A value already present in the request wins; the saved host name is filled in only when
        // the parameter is absent.
        if(filter != null && filter.useHostNameFilter() && !params.containsKey(strings[56]))
            params.setString(strings[56], filter.getHostName());
        addHostBox();
        addTaskRunStateBox();
        addPeriodBox();
        addTaskTypeBox();
        addExtras();
        // Worker-node choice is offered only when this server runs as a manager or multi server.
        if(BUServer.isManagerServer() || BUServer.isMultiServer())
            addClusterNodeBox();
        addOrderBoxes();
        // Runs after all boxes are built, and like the host name it never overwrites a value the
        // request already carries.
        if(filter != null && filter.useRunByFilter() && !params.containsKey(strings[58]))
            params.setString(strings[58], filter.getRunBy());
    }

    protected void addHostBox()
            throws WebException {
        boolean _renderOnce = renderOnce;
        Object obj = null;
        try {
            // Superusers see every host ordered by host name; other users see only hosts tied to
            // their user ID. Both fetch records 0 through 99999.
            if(session.isSuperUser())
                obj = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetAllOrderByHostName(0, 99999);
            else
                obj = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetAllByUser(session.getUserID(), 0, 99999);
        }
        catch(OMException e) {
            // Lookup failures abort the page as a WebException, while a not-found result is only
            // logged and leaves obj null.
            throw new WebException(strings[62], e);
        }
        catch(OMNotFoundException e) {
            if(log.isDebugEnabled())
                log.debug(strings[60]);
        }
        SelectBox selectbox = FormUtil.makeSelectBox(messages, ((Records) (obj)), strings[61]);
        // An option with an empty value is inserted first, and selecting "" means no host filter.
        selectbox.add(0, new SelectOption("", strings[59]));
        if(filter != null) {
            if(filter.useHostIDFilter()) {
                // The saved host ID is matched as text against the option values. Without
                // renderOnce the method returns here, keeping this selection.
                selectbox.setSelected(filter.getHostID().toString());
                if(!_renderOnce) {
                    templateValues.put(selectbox.getName(), selectbox);
                    return;
                }
            }
            // Reached when the filter has no host restriction, or with renderOnce set, and resets
            // the choice to the empty option.
            selectbox.setSelected("");
            if(_renderOnce)
                selectbox.setSelected("");
        }
        else
            selectbox.setSelected("");
        templateValues.put(selectbox.getName(), selectbox);
    }

    protected void addExtras()
            throws WebException {
    }

    protected void addClusterNodeBox()
            throws WebException {
        boolean _renderOnce = renderOnce;
        Object obj = null;
        try {
            // Only worker-type cluster nodes are listed, with no upper limit on the count
            // (Integer.MAX_VALUE).
            obj = PeerClientFactory.getPeerClientFactory().getClusterNodePeerClient().doGetAllByServerType(ServerType.WORKER_SERVER, 0, 0x7fffffff);
        }
        catch(OMException e) {
            throw new WebException(strings[76], e);
        }
        catch(OMNotFoundException e) {
            if(log.isDebugEnabled())
                log.debug(strings[75]);
        }
        SelectBox selectbox = FormUtil.makeSelectBox(messages, ((Records) (obj)), strings[74]);
        // The blank first option's label embeds the worker server type's short name between two
        // constant parts.
        selectbox.add(0, new SelectOption("", (new StringBuilder(String.valueOf(strings[73]))).append(ServerType.WORKER_SERVER.getShortName()).append(strings[77]).toString()));
        if(filter != null) {
            if(filter.useClusterNodeIDFilter()) {
                selectbox.setSelected(filter.getClusterNodeID().toString());
                if(!_renderOnce) {
                    templateValues.put(selectbox.getName(), selectbox);
                    return;
                }
            }
            selectbox.setSelected("");
            if(_renderOnce)
                selectbox.setSelected("");
        }
        else
            selectbox.setSelected("");
        templateValues.put(selectbox.getName(), selectbox);
    }

    /**
     * Period box: -9 stands for no period restriction, and 7 is the only value for which saved
     * from and to dates are used.
     */
    protected void addPeriodBox() {
        boolean _renderOnce = renderOnce;
        SelectBox selectbox = new SelectBox(strings[45]);
        selectbox.add(new SelectOption(-9, strings[48]));
        selectbox.add(new SelectOption(1, strings[46]));
        selectbox.add(new SelectOption(2, strings[50]));
        selectbox.add(new SelectOption(3, strings[42]));
        selectbox.add(new SelectOption(4, strings[52]));
        selectbox.add(new SelectOption(5, strings[47]));
        selectbox.add(new SelectOption(6, strings[49]));
        selectbox.add(new SelectOption(7, strings[54]));
        selection:
        if(filter != null) {
            if(filter.usePeriodTypeFilter()) {
                selectbox.setSelected(filter.getPeriodType());
                // For any saved period other than 7, the labelled break keeps that selection and
                // skips the reset below.
                if(filter.getPeriodType() != 7)
                    break selection;
                // With period 7, the saved dates are formatted in the default zone and locale into
                // the date parameters, but only when the request does not already carry them.
                FastDateFormat dateformat = DateFormatUtil.getFormat(strings[44], TimeZone.getDefault(), Locale.getDefault());
                if(filter.getFromDate() != null && !params.containsKey(strings[43]))
                    params.setString(strings[43], dateformat.format(filter.getFromDate()));
                if(filter.getToDate() != null && !params.containsKey(strings[53]))
                    params.setString(strings[53], dateformat.format(filter.getToDate()));
                if(!_renderOnce)
                    break selection;
            }
            // Reached with no period restriction, or with renderOnce after period 7, and resets to
            // -9.
            selectbox.setSelected(-9);
            if(_renderOnce)
                selectbox.setSelected(-9);
        }
        else
            selectbox.setSelected(-9);
        templateValues.put(strings[51], "");
        templateValues.put(selectbox.getName(), selectbox);
        // The time boxes read filter and the static renderOnce directly, so they are built before
        // the flag may change below.
        addTimeBoxes();
        if(ScreenState.counter != 0)
            renderOnce = !_renderOnce;
    }

    /**
     * Makes hour and minute boxes for the start and end of a custom range. Each is filled from the
     * saved dates only when the saved period is 7.
     */
    protected void addTimeBoxes() {
        String s = "";
        String s1 = "";
        FastDateFormat dateformat = DateFormatUtil.getFormat(s, TimeZone.getDefault(), Locale.getDefault());
        FastDateFormat dateformat1 = DateFormatUtil.getFormat(s1, TimeZone.getDefault(), Locale.getDefault());
        SelectBox selectbox = FormUtil.makeHourSelectBox(strings[36], false);
        SelectBox selectbox1 = FormUtil.makeMinuteSelectBox(strings[31], 0, 59, strings[30]);
        SelectBox selectbox2 = FormUtil.makeHourSelectBox(strings[34], false);
        SelectBox selectbox3 = FormUtil.makeMinuteSelectBox(strings[35], 0, 59, strings[30]);
        selection: {
            if(filter != null && filter.usePeriodTypeFilter() && filter.getPeriodType() == 7) {
                if(filter.getFromDate() != null) {
                    selectbox.setSelected(dateformat.format(filter.getFromDate()));
                    selectbox1.setSelected(dateformat1.format(filter.getFromDate()));
                }
                // With no end date, the break keeps the start selection, and the end boxes keep
                // whatever they had when created.
                if(filter.getToDate() == null)
                    break selection;
                selectbox2.setSelected(dateformat.format(filter.getToDate()));
                selectbox3.setSelected(dateformat1.format(filter.getToDate()));
                if(!renderOnce)
                    break selection;
            }
            // Default: start hour and minute are cleared, and the end boxes get fixed default
            // values instead of blanks.
            selectbox.setSelected("");
            selectbox1.setSelected("");
            selectbox2.setSelected(strings[32]);
            selectbox3.setSelected(strings[33]);
        }
        templateValues.put(selectbox.getName(), selectbox);
        templateValues.put(selectbox1.getName(), selectbox1);
        templateValues.put(selectbox2.getName(), selectbox2);
        templateValues.put(selectbox3.getName(), selectbox3);
    }

    /**
     * Used only as the run-state box's fallback, so a subclass overriding it changes that box but
     * not the period box, which uses -9 directly.
     */
    protected int defaultPeriodType() {
        return -9;
    }

    protected void addTaskRunStateBox() {
        boolean _renderOnce = renderOnce;
        SelectBox selectbox = new SelectBox(strings[70]);
        selectbox.add(new SelectOption(-9, strings[69]));
        selectbox.add(new SelectOption(1, strings[67]));
        selectbox.add(new SelectOption(0, strings[66]));
        selectbox.add(new SelectOption(2, strings[72]));
        selectbox.add(new SelectOption(4, strings[68]));
        selectbox.add(new SelectOption(-1, strings[71]));
        if(filter != null) {
            if(filter.useTaskRunStateFilter()) {
                // Only the first saved run state is shown, even if the filter holds several.
                selectbox.setSelected(filter.getTaskRunStates()[0]);
                if(!_renderOnce) {
                    templateValues.put(selectbox.getName(), selectbox);
                    return;
                }
            }
            // Without a saved state restriction, the selection is -9, or defaultPeriodType() when
            // renderOnce is set.
            selectbox.setSelected(-9);
            if(_renderOnce)
                selectbox.setSelected(defaultPeriodType());
        }
        else
            selectbox.setSelected(defaultPeriodType());
        templateValues.put(selectbox.getName(), selectbox);
    }

    /**
     * Subclasses can override this to offer a different list; addTaskTypeBox sorts whatever array
     * comes back in place.
     */
    protected String[] getTaskTypes() {
        return taskTypes;
    }

    protected void addTaskTypeBox() {
        boolean _renderOnce = renderOnce;
        SelectBox selectbox = new SelectBox(strings[64]);
        // The leading option's value, strings[65], is also the fallback selection below.
        selectbox.add(new SelectOption(strings[65], strings[63]));
        String as[] = getTaskTypes();
        // Sorting mutates the returned array itself, so with the default list the shared static
        // taskTypes stays sorted afterwards.
        Arrays.sort(as);
        for(int i = 0; i < as.length;) {
            // Value and label are the same string, so the saved task type is matched by its text.
            selectbox.add(new SelectOption(as[i], as[i]));
            i++;
            if(_renderOnce)
                break;
        }

        if(filter != null) {
            if(filter.useTaskTypeFilter()) {
                // As with run states, only the first saved task type is selected.
                selectbox.setSelected(filter.getTaskTypes()[0]);
                if(!_renderOnce) {
                    templateValues.put(selectbox.getName(), selectbox);
                    return;
                }
            }
            selectbox.setSelected(strings[65]);
            if(_renderOnce)
                selectbox.setSelected(strings[65]);
        }
        else
            selectbox.setSelected(strings[65]);
        templateValues.put(selectbox.getName(), selectbox);
    }

    protected void addRefreshBox() {
        SelectBox selectbox = new SelectBox(strings[41]);
        // The interval is read with the site default as fallback and written straight back, so the
        // first visit stores the default in settings.
        int i = settings.getInt(getName() + strings[37], ScreenDefaults.getInt(ScreenDefaults.REFRESH_INTERVAL));
        settings.setInt(getName() + strings[37], i);
        // 0x80000000 is Integer.MIN_VALUE, used here as an option value beside 30000 and 40000.
        selectbox.add(new SelectOption(0x80000000, strings[40]));
        selectbox.add(new SelectOption(30000, strings[39]));
        selectbox.add(new SelectOption(40000, strings[38]));
        // The stored interval is selected as is, so a stored value equal to none of the three
        // options matches no option.
        selectbox.setSelected(i);
        templateValues.put(selectbox.getName(), selectbox);
    }

    // XORs every character with a repeating five-value key.
    private static String decode(char ac[]) {
        for(int j = 0; j < ac.length; j++) {
            int k;
            switch(j % 5) {
                case 0:
                    k = 29;
                    break;

                case 1:
                    k = 42;
                    break;

                case 2:
                    k = 10;
                    break;

                case 3:
                    k = 126;
                    break;

                default:
                    k = 89;
                    break;
            }
            // Each character is changed in place, so the caller's array holds the result.
            ac[j] ^= k;
        }
        // intern makes equal results share one String instance.
        return new String(ac).intern();
    }

    // Single-character values carry an extra mask on their only character.
    private static char[] toChars(String s) {
        char[] ac = s.toCharArray();
        // The test passes for a length of exactly one; longer and empty arrays are returned
        // unchanged, apart from being a fresh copy from toCharArray.
        if(ac.length > 0 && ac.length < 2)
            ac[0] ^= 0x59;
        return ac;
    }
}
