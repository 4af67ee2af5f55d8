/*
 * Computes timecard status and shift timing from per-weekday hours-of-operation settings, and
 * keeps the six timecard action records. Each day's schedule is read from UserSettings under
 * "mops." plus the Calendar day of week (1 to 7). It is a list of "start,end" minute-of-day pairs
 * joined by "-", and an unset day defaults to "0,0". The range helpers parse one day's string,
 * while the public timing methods walk forward day by day with nextDay and convert minutes to
 * milliseconds with toMillis. saveTimeCard stores the last status and times, and the getters read
 * them back; per-worker start times come from TimecardHistory records.
 */
package app.timecard;

import app.collect.SortComparator;
import app.collect.SortableList;
import app.di.ServiceManager;
import app.util.Logger;
import app.util.StringUtil;
import app.util.UserSettings;
import persistence.Condition;

import java.util.Calendar;
import java.util.Date;
import java.util.TimerTask;

/**
 * Utility class to manage the timecard actions.
 */
public class TimecardActionManager {
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static TimecardActionManager instance;
    private static final Logger log = Logger.getLogger("UIInfo");
    /**
     * Array of available timecard actions.
     */
    private TimecardAction[] timecardActions;
    private TimerTask refreshTask = null;

    /**
     * Constructing the manager loads or inserts all action records at once, so the first
     * getInstance call already goes to the polling service.
     */
    protected TimecardActionManager() {
        initActions();
    }

    /**
     * Initializes/retrieves the available actions.
     */
    private synchronized void initActions() {
        // Ids 0 through 5 double as indexes into timecardActions, which getAction relies on; ids
        // 0/1 and 4/5 share the same name and description keys.
        TimecardAction actionStartShift = findOrCreateAction(0, "timecardaction.startshift.name", "timecardaction.startshift.description");
        TimecardAction actionSyncStartShift = findOrCreateAction(1, "timecardaction.startshift.name", "timecardaction.startshift.description");
        TimecardAction actionStartBreak = findOrCreateAction(2, "timecardaction.startbreak.name", "timecardaction.startbreak.description");
        TimecardAction actionEndBreak = findOrCreateAction(3, "timecardaction.endbreak.name", "timecardaction.endbreak.description");
        TimecardAction actionEndShift = findOrCreateAction(4, "timecardaction.endshift.name", "timecardaction.endshift.description");
        TimecardAction actionSyncEndshift = findOrCreateAction(5, "timecardaction.endshift.name", "timecardaction.endshift.description");
        actionSyncStartShift.markSeen(actionEndShift);
        actionStartBreak.markSeen(actionSyncStartShift);
        actionStartBreak.markSeen(actionEndBreak);
        actionEndBreak.markSeen(actionStartBreak);
        actionEndShift.markSeen(actionSyncStartShift);
        actionEndShift.markSeen(actionEndBreak);

        // The array order must match the ids passed above, or getAction(id) would return a
        // different action.
        timecardActions = new TimecardAction[]{
                actionStartShift, actionSyncStartShift, actionStartBreak, actionEndBreak, actionEndShift, actionSyncEndshift
        };
    }

    public static TimecardActionManager getInstance() {
        if (instance == null) {
            instance = new TimecardActionManager();
        }

        return instance;
    }

    /**
     * True when the time is earlier than the start of the day's last range. For "480,720-780,1020"
     * and 750, the last piece "780,1020" starts at 780, so the result is true; a start that fails
     * to parse gives false.
     */
    private boolean isBeforeRange(int timeOfDayMins, String range) {
        String[] freq = StringUtil.splitByAnyChar(range, "-");

        String[] startEnd = StringUtil.splitByAnyChar(freq[freq.length-1], ",");

        try {
            return timeOfDayMins < Integer.parseInt(startEnd[0]);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * saveTimeCard stores only statuses 1 to 4; values such as 0 or 5 are dropped there.
     */
    public static boolean isValidStatus(int r) {
        return r == 1 ||
                r == 2 ||
                r == 3 ||
                r == 4;
    }

    /**
     * Steps a Calendar.DAY_OF_WEEK value, wrapping 7 back to 1.
     */
    private int nextDay(int day) {
        return ((day + 1) <= 7) ? day + 1 : 1;
    }

    //converts a value in minutes, less the given seconds, to millis
    private long toMillis(long startTimeInMins, long endTimeInSecs) {
        // For 90 minutes less 15 seconds: (5400 - 15) * 1000 = 5,385,000 ms; a negative minute
        // count gives a negative result.
        long  timeValue = ((startTimeInMins*60) - endTimeInSecs) * 1000;
        return timeValue;
    }

    public void saveTimeCard(int r, Date timeCardDataTime) {
        // Nothing is written for an invalid status, so the previously saved values stay in place.
        if (isValidStatus(r)) {
            UserSettings.setString("lastTimeCardDateTime", Long.toString(timeCardDataTime.getTime()));
            UserSettings.setString("lastTimeCardStatus", Integer.toString(r));
            // Log the start break, and start shift times if applicable
            if (r == 1) {
                UserSettings.setString("startShiftTimeCardDateTime", Long.toString(timeCardDataTime.getTime()));
            } else if (r == 2) {
                UserSettings.setString("startBreakTimeCardDateTime", Long.toString(timeCardDataTime.getTime()));
            }
        }
    }

    public boolean shouldForceLogout(TimecardAction action) {
        boolean autoLogoutOnEndShift = UserSettings.getBoolean("device.end.shift.logout", false);

        // Logout is forced only for action id 4, and only when the device setting is on; the
        // setting defaults to off.
        return (autoLogoutOnEndShift && action.getId() == 4);
    }

    /**
     * Before today's last range starts, returns today's next range start. Otherwise scans up to
     * seven following days for the first day whose first range is not "0,0". On a parse failure
     * the catch returns nextRun as far as it had been adjusted.
     */
    public Date getNextStartTime() {
        // clear time fields for schedule day
        Calendar nextRun = Calendar.getInstance();

        int today = nextRun.get(Calendar.DAY_OF_WEEK);

        // Minute of the day, 0 to 1439; seconds are ignored here.
        int minuteOfDay = nextRun.get(Calendar.HOUR_OF_DAY) * 60 + nextRun.get(Calendar.MINUTE);

        String dayRange = UserSettings.getStringOrDefault("mops." + today, "0,0");
        try {

            if (isBeforeRange(minuteOfDay, dayRange)) {
                // The lenient Calendar rolls a minute count above 59 into hours: with firstHr 780,
                // MINUTE 780 and HOUR_OF_DAY 0 resolve to 13:00 today.
                int firstHr = getNextTransitionMinute(dayRange, minuteOfDay);

                nextRun.set(Calendar.MINUTE, firstHr);
                nextRun.set(Calendar.MILLISECOND, 0);
                nextRun.set(Calendar.SECOND, 0);
                nextRun.set(Calendar.HOUR_OF_DAY, 0);

            } else {
                int nextDay = nextDay(today);

                // Holds the minutes until midnight, then grows by the target start minute, or by a
                // full day for each day without operation. At 18:00 (1080) with tomorrow
                // "480,1020" it becomes 360 + 480 = 840, giving 08:00 tomorrow.
                int minuteOfHour = 24 * 60 - minuteOfDay;

                for (int dayCount = 0; dayCount < 7; dayCount++) {
                    String range = UserSettings.getStringOrDefault("mops." + nextDay, "0,0");

                    if (range != null && range.length() > 0) {
                        String[] freq = StringUtil.splitByAnyChar(range, "-");

                        String[] startEnd = StringUtil.splitByAnyChar(freq[0], ",");

                        int firstHr = Integer.parseInt(startEnd[0]);
                        int lastHr  = Integer.parseInt(startEnd[1]);
                        // A first range of "0,0" marks a day without operation, so that day is
                        // skipped by adding 1440 minutes.
                        if (firstHr != 0 || lastHr != 0) {
                            minuteOfHour += firstHr;

                            // The offset is added to the current instant, so the seconds and
                            // milliseconds of now carry over until they are zeroed below.
                            long timeInMillis = nextRun.getTime().getTime() + (minuteOfHour * 60000L);

                            nextRun.setTime(new Date(timeInMillis));
                            break;
                        }
                        minuteOfHour += 24 * 60;
                    }
                    nextDay = nextDay(nextDay);
                }

                nextRun.set(Calendar.MILLISECOND, 0);
                nextRun.set(Calendar.SECOND, 0);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return nextRun.getTime();
    }

    /**
     * Returns the manager's own array, indexed by action id.
     */
    public TimecardAction[] getActions() {
        return timecardActions;
    }

    public int getStatus() {
        // With no saved status, 4 is reported.
        return getStatusOrDefault(4);
    }

    public int getStatusOrDefault(int defaultVal) {
        int statusVal = UserSettings.getInt("lastTimeCardStatus", defaultVal);
        return statusVal;
    }

    public long getLastTimeCardTime() {
        return UserSettings.getLong("lastTimeCardDateTime", 0L);
    }

    public long getStartTime(int statusId) {
        return getStartTimeForWorker(statusId, null);
    }

    /**
     * Returns the millisecond time of the latest start for a status. With a worker, it matches
     * history records on WORKER_ID and on the stored action name, newest first; without one, only
     * statuses 1 and 2 have a saved value. 0 means nothing was found.
     */
    public long getStartTimeForWorker(int statusId, ManagedWorker worker) {
        long curStartTime = 0;

        if (worker != null) {
            Condition fetchCondition = new Condition("WORKER_ID", 1, new Integer(worker.getId()));
            // Sorted ascending by DATE, so the reverse loop below meets the newest record first.
            SortableList shifts = ServiceManager.getInstance().getPollingService().queryAll(TimecardHistory.TABLE, fetchCondition).sortedCopy(new SortComparator() {
                @Override
                public int compare(Object o, Object o1) {
                    TimecardHistory ts1 = (TimecardHistory)o;
                    TimecardHistory ts2 = (TimecardHistory)o1;

                    long o1Time = ts1.getDate("DATE").getTime();
                    long o2Time = ts2.getDate("DATE").getTime();

                    // Returns the sign of the long difference rather than casting it to int,
                    // because a cast could overflow and flip the order for dates far apart.
                    long timeDiff = o1Time - o2Time;

                    if( timeDiff < 0) {
                        return -1;
                    }
                    else if( timeDiff > 0) {
                        return 1;
                    }
                    else {
                        return 0;
                    }
                }
            });
            for(int i = shifts.size() - 1; i >=0; --i) {
                TimecardHistory ts = (TimecardHistory)shifts.get(i);
                // getAction indexes the action array, so statusId must be 0 to 5 here or the
                // lookup throws ArrayIndexOutOfBoundsException.
                if(ts != null && ts.getName2().equals(getAction(statusId).getName())) {
                    return ts.getDate().getTime();//will stop finding for the last item of the same statusId
                }
            }
        }
        else {
            // Only statuses 1 and 2 map to a stored key; any other status returns 0.
            String statusKey = null;
            if (statusId == 1) {
                statusKey = "startShiftTimeCardDateTime";
            } else if (statusId == 2) {
                statusKey = "startBreakTimeCardDateTime";
            } else {
                return curStartTime;
            }

            curStartTime = UserSettings.getLong(statusKey, 0);

        }
        return curStartTime;
    }

    /**
     * A half-open test: "480,720" covers 480 through 719 but not 720. A piece without a comma
     * gives false, and a non-numeric part throws NumberFormatException to the caller.
     */
    public boolean isInRange(String range, int currMin) {
        String[] startEnd = StringUtil.splitByAnyChar(range, ",");
        if (startEnd == null || startEnd.length < 2) { return false; }
        int startMins = Integer.parseInt(startEnd[0]);
        int endMins   = Integer.parseInt(startEnd[1]);
        return (currMin >= startMins && currMin < endMins);
    }

    public boolean canPerformAction() {
        // An unsaved status counts as 1 here, so actions are allowed until a status is stored; a
        // saved status of 2 or 4 blocks them.
        int timeCardStatus = getStatusOrDefault(1);

        return timeCardStatus != 2 && timeCardStatus != 4;
    }

    /**
     * Determines based on the defined hours of operation range whether the user is
     * presently working
     */
    public boolean isWithinOperation() {

        // The check is evaluated once for this log line and again for the return value.
        log.info("TimecardActionManager","isUserWithinMinsOfOperation "+isWithinMinsOfOperation(null));

        return isWithinMinsOfOperation(null);
    }

    /**
     * Determines whether the given time (or now, when null) falls within one of the
     * defined hours of operation ranges of its day
     */
    public boolean isWithinMinsOfOperation(Date date) {
        // When date is null, the current time is used.
        Calendar now = Calendar.getInstance();

        if(date != null) {
            now.setTime(date);
        }

        int minuteOfDay = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);

        // An unset day defaults to "0,0", which isInRange never matches because no minute is both
        // at least 0 and below 0.
        String dayRange = UserSettings.getStringOrDefault("mops." + now.get(Calendar.DAY_OF_WEEK), "0,0");

        String[] shiftTime = StringUtil.splitByAnyChar(dayRange, "-");

        for (int i=0; i<shiftTime.length;i++) {

            log.info("TimecardActionManager", "isUserWithinMinsOfOperation shiftTime values : " + shiftTime[i]);

            // Any one matching piece is enough.
            if (isInRange(shiftTime[i], minuteOfDay)) {
                return true;
            }

        }
        return false;
    }

    /**
     * Retrieves a timecard action instance by its action id.
     *
     * @param actionId action id.
     * @return the timecard action instance.
     */
    public TimecardAction getAction(int actionId) {
        // Ids outside 0 to 5 throw ArrayIndexOutOfBoundsException.
        return timecardActions[actionId];
    }

    /**
     * Creates a timecard action, or retrieves an existing action based on the ID.
     *
     * @param id          id.
     * @param name        name.
     * @param description description.
     * @return the timecard action object, either retrieved or created.
     */
    public TimecardAction findOrCreateAction(int id, String name, String description) {
        // An existing stored record is returned as is, so the name and description passed in are
        // used only when a new record is inserted.
        TimecardAction action = (TimecardAction) ServiceManager.getInstance().getPollingService().findByKey(TimecardAction.SCHEMA, new Integer(id));
        if (action == null) {
            action = new TimecardAction(id, name, description);
            ServiceManager.getInstance().getPollingService().insertRecord(action);
        }
        return action;
    }

    /**
     * Finds the next end of operation after minuteOfDay in the given day's ranges,
     * treating ranges that touch as one; 0 when none is found.
     */
    public int getNextBoundary(String dayRange, int minuteOfDay) {
        // For "480,720-720,1020" at minute 600, the first piece ends where the second starts, and
        // with only two pieces 1020 is returned. For "480,720-780,1020" at 750, 720 has already
        // passed, and the last piece, compared with itself, returns 1020.
        String[] freq = StringUtil.splitByAnyChar(dayRange, "-");
        try {
            for (int i = 0; i < freq.length; i++) {

                String[] currentSchedule = StringUtil.splitByAnyChar(freq[i], ",");
                int currentScheduleEndValue = Integer.parseInt(currentSchedule[1]);

                // The last piece is compared with itself, so it counts as touching only when its
                // start equals its end.
                String[] nextSchedule = StringUtil.splitByAnyChar((i + 1) == freq.length ? freq[i] : freq[(i + 1)], ",");

                int nextScheduleStartValue = Integer.parseInt(nextSchedule[0]);
                int nextScheduleEndValue = Integer.parseInt(nextSchedule[1]);

                if (currentScheduleEndValue == nextScheduleStartValue) {
                    // With three or more pieces, a touching piece is skipped and the next one
                    // decides; with two pieces, the joined end is returned at once.
                    if (freq.length > 2 && (i + 1) != freq.length) {
                        continue;
                    } else {
                        return nextScheduleEndValue;
                    }
                }

                // Returns the end of the first range that ends after minuteOfDay, including a
                // range that ends at midnight (1440).
                if ((minuteOfDay < currentScheduleEndValue && currentScheduleEndValue == 24 * 60) || (minuteOfDay < currentScheduleEndValue && currentScheduleEndValue != 24 * 60)) {
                    return currentScheduleEndValue;
                }
            }
        } catch (Exception e) {
            // A parse failure leaves the result at 0.
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Finds the start minute of the next range after minuteOfDay in the given day's ranges;
     * 0 when none is found.
     */
    public int getNextTransitionMinute(String dayRange, int minuteOfDay) {
        // For "480,720-780,1020": minute 300 gives 480, minute 600 lies inside the first range and
        // gives 780, and minute 1100 passes every piece and gives 0.
        String[] freq = StringUtil.splitByAnyChar(dayRange, "-");

        try {
            for (int i = 0; i < freq.length; i++) {
                String[] startEnd = StringUtil.splitByAnyChar(freq[i], ",");

                if(isInRange(freq[i], minuteOfDay)) {
                    // Inside a range, the answer is the start of the following range. Inside the
                    // last range, freq[i] runs past the array, and the catch turns that into 0.
                    i++;
                    startEnd = StringUtil.splitByAnyChar(freq[i], ",");
                }
                else if (minuteOfDay >= Integer.parseInt(startEnd[0])) {
                    // Ranges that began at or before now are skipped.
                    continue;
                }

                return Integer.parseInt(startEnd[0]);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;

    }

    public boolean isLogoutRequired()
    {
        // Reads the boolean setting stored under that key, default false, and also requires the
        // saved status, which defaults to 4, to be 4.
        return UserSettings.getBoolean("100075", false) &&
                getInstance().getStatus() == 4;
    }

    /**
     * Get the amount of time in millis until the next end of shift, or -1 when none is found.
     */
    public long getTimeUntilNextEndShift() {

        // Walks forward from today until a range ends without the next range continuing it, so
        // back-to-back ranges and shifts that run past midnight count as one shift. Returns -1
        // after a full week with no such end.
        Calendar now = Calendar.getInstance();

        int minuteOfDay = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);//current time of day

        int curDay = now.get(Calendar.DAY_OF_WEEK);

        int currentDay = curDay;

        int curSecond = now.get(Calendar.SECOND);

        boolean dayFound = false;
        int prevEndShiftTime = -1;
        // Counts the days stepped past today; the millisecond formulas add these as whole days.
        int initialDayDiff = 0;
        int newStartShift = 0;
        int newEndShift = 0;

        while (true) {

            String dayRange = UserSettings.getStringOrDefault("mops." + curDay, "0,0");

            log.debug("TimecardActionManager","timeTillNextNonContinuousEndShift = mops." + curDay + " dayRange = " + dayRange);

            if (!dayRange.equals("0,0")) {
                String[] freq;

                // a shift ending at midnight carries over into this day
                if (prevEndShiftTime != 1440) {
                    prevEndShiftTime = -1;
                } else {
                    // 0 lets a range starting at midnight continue the previous day's shift, while
                    // -1 matches no start.
                    prevEndShiftTime = 0;
                }

                freq = StringUtil.splitByAnyChar(dayRange, "-");

                int freqLen = freq.length;

                boolean firstShift = true;

                for (int i = 0; i < freqLen; i++) {
                    String range = freq[i];

                    // Pieces of three characters or fewer, such as "0,0", are ignored.
                    if (range.length() > 3) {

                        String[] startEnd = StringUtil.splitByAnyChar(range, ",");

                        newStartShift = Integer.parseInt(startEnd[0]);
                        int shiftEnd = Integer.parseInt(startEnd[1]);

                        log.debug("TimecardActionManager", "timeTillNextNonContinuousEndShift: newStartShift " + newStartShift + " newEndShift " + shiftEnd + " minuteOfDay " + minuteOfDay);

                        // Today, the first range that still ends after now starts the shift; on
                        // later days, the first range does. Inside the parentheses && binds
                        // tighter than ||, so initialDayDiff > 0 alone sets dayFound.
                        if( !dayFound && (initialDayDiff == 0 && (minuteOfDay < shiftEnd)||initialDayDiff >0)) {
                            dayFound = true;
                        }
                        else if( dayFound && newStartShift != prevEndShiftTime ) {
                            // the previous range ended the shift
                            if(currentDay == curDay) {
                                // At 600 with "480,720-780,1020", the first range sets newEndShift
                                // to 720 and the start 780 breaks the chain, giving toMillis(120,
                                // seconds).
                                return toMillis(( newEndShift - minuteOfDay ), curSecond);
                            }

                            // Here newEndShift can still be the previous day's end, so firstShift
                            // removes one more day. With today "480,1440" at 600 and tomorrow
                            // "480,600": (1440 - 600) + (1 - 1 - 1) * 1440 + 1440 = 840 minutes,
                            // which is midnight tonight.
                            return toMillis(((1440-minuteOfDay) + ((initialDayDiff - 1 - (firstShift ? 1 : 0)) * 1440) + newEndShift),curSecond);
                        }

                        newEndShift = shiftEnd;
                        prevEndShiftTime = newEndShift;
                        firstShift = false;

                    }

                }

                // A day whose last range ends at midnight continues into the next day, so only
                // other endings return here. With today "480,1440" at 600 and tomorrow "0,300":
                // (1440 - 600) + 0 + 300 = 1140 minutes.
                if(newEndShift !=1440 && dayFound) {
                    if(currentDay == curDay) {
                        return toMillis((( newEndShift - minuteOfDay )), curSecond);
                    }

                    return toMillis(((1440-minuteOfDay) + ((initialDayDiff - 1) * 1440) + newEndShift), curSecond);
                }

            } else {
                if(dayFound) {
                    // Reaching an empty day after the shift means the previous day ended at 1440,
                    // and subtracting 2 offsets that. With today "480,1440" at 600 and tomorrow
                    // "0,0", initialDayDiff 1 becomes -1, giving 840 - 1440 + 1440 = 840.
                    initialDayDiff -=2;
                    return toMillis(((1440-minuteOfDay) + ((initialDayDiff) * 1440) + newEndShift), curSecond);
                }
                // Before the shift is found, an empty day breaks any carry-over.
                prevEndShiftTime = -1;
                newEndShift = 0;
            }

            curDay++;

            if (curDay > 7) {
                curDay = 1;
            }
            initialDayDiff +=1;
            // Stops after seven days, back at the starting day.
            if(curDay == currentDay) {
                break;
            }
        }
        return -1;
    }

    /**
     * Get the amount of time until the next "Start Shift" action is permitted.
     */
    public long getTimeUntilNextStartShift() {
        // Returns the time until the next range start that does not continue the range before it.
        // A start still ahead today returns directly; otherwise ranges are chained through
        // prevEndShiftTime until a gap appears. Returns -1 after a week without a gap.
        Calendar now = Calendar.getInstance();
        int minuteOfDay = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);//current time of day

        int curDay = now.get(Calendar.DAY_OF_WEEK);

        int currentDay = curDay;

        int curSecond = now.get(Calendar.SECOND);
        int initialDayDiff = 0;
        int newStartShift = 0;
        int newEndShift = 0;
        int prevEndShiftTime = -1;
        boolean dayFound = false;

        while (true) {

            String dayRange = UserSettings.getStringOrDefault("mops." + curDay, "0,0");

            log.debug("TimecardActionManager","timeTillNextNonContinuousStartShift = mops." + curDay + " dayRange = " + dayRange);

            if (!dayRange.equals("0,0")) {

                // a shift ending at midnight carries over into this day
                if(prevEndShiftTime == 1440) {
                    prevEndShiftTime = 0;
                }
                else {
                    prevEndShiftTime = -1;
                }

                String[] freq;

                freq = StringUtil.splitByAnyChar(dayRange, "-");

                int freqLen = freq.length;

                for (int i = 0; i < freqLen; i++) {

                    String range = freq[i];

                    if (range.length() > 3) {

                        String[] startEnd = StringUtil.splitByAnyChar(range, ",");

                        newStartShift = Integer.parseInt(startEnd[0]);
                        newEndShift = Integer.parseInt(startEnd[1]);

                        log.debug("TimecardActionManager", "timeTillNextNonContinuousStartShift: newStartShift " + newStartShift + " newEndShift " + newEndShift + " minuteOfDay " + minuteOfDay);

                        // Before dayFound is set, a range that has already started is either the
                        // current one or one fully past; the past range's end is kept in case the
                        // next range touches it.
                        if( dayFound || (!dayFound && minuteOfDay >= newStartShift)) {
                            if( !dayFound && minuteOfDay >= newStartShift && minuteOfDay < newEndShift ) {//current time is within the current shift time.
                                dayFound = true;
                                prevEndShiftTime = newEndShift;
                                continue;
                            } else if(dayFound && newStartShift != prevEndShiftTime) { //there has been an endshift sometime during the current interval, therefore, the next start shift.
                                if(currentDay == curDay) {
                                    return toMillis((newStartShift - minuteOfDay ), curSecond);
                                }

                                // For "480,720-780,1020" every day and now 1100, today's ranges
                                // are already past. Tomorrow's start 480 differs from the reset
                                // -1, so (1440 - 1100) + 0 + 480 = 820 minutes.
                                return toMillis(((1440-minuteOfDay) + ((initialDayDiff -1) * 1440) + newStartShift), curSecond);
                            }
                            prevEndShiftTime = newEndShift;
                            continue;
                        }

                        // Reached only while dayFound is unset, which happens only on the starting
                        // day, for a range that has not begun yet.
                        return toMillis((newStartShift - minuteOfDay ), curSecond);
                    }
                }
            } else {
                prevEndShiftTime = -1;
            }
            curDay++;
            initialDayDiff +=1;
            if (curDay > 7) {
                curDay = 1;
            }
            // From the second day on, any range whose start breaks the chain counts as the next
            // start.
            dayFound = true;
            if(curDay == currentDay) {
                break;
            }
        }

        return -1;
    }

    /**
     * Returns milliseconds until operation ends. It uses today's next boundary when now is inside
     * a range or before today's last range, and extends into following days when operation runs to
     * midnight or today's ranges are over.
     */
    public long getRemainingOperationTime()
    {

        Calendar now = Calendar.getInstance();

        int today = now.get(Calendar.DAY_OF_WEEK);

        int minuteOfDay = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);

        int timeToEnd = 0;

        String dayRange = UserSettings.getStringOrDefault("mops." + today, "0,0");

        boolean isWithinOperation = isWithinOperation();

        System.out.println("enter the isUserWithinHoursOfOperation" + isWithinOperation());

        try {

            boolean backward = false;

            if (isBeforeRange(minuteOfDay, dayRange) || isWithinOperation) {
                timeToEnd = getNextBoundary(dayRange, minuteOfDay) - minuteOfDay;

                System.out.println("enter the totalTimeInMins" + timeToEnd);

                // the current operation runs until midnight
                backward = getNextBoundary(dayRange, minuteOfDay) == 24 * 60;
            }

            // Continues into following days when today's operation runs to midnight, or when now
            // is past today's last range start and outside every range.
            if( (isWithinOperation && backward) || (!isWithinOperation && !isBeforeRange(minuteOfDay, dayRange))) {
                int nextDay = nextDay(today);
                int dayCount = 0;
                while (nextDay != today) {
                    dayCount++;
                    if (dayCount == 7)
                        return 0;
                    String range = UserSettings.getStringOrDefault("mops." + nextDay, "0,0");

                    String[] freq = StringUtil.splitByAnyChar(range, "-");

                    String[] startEnd = StringUtil.splitByAnyChar(freq[0], ",");

                    int firstHr = Integer.parseInt(startEnd[0]);
                    int lastHr = Integer.parseInt(startEnd[1]);
                    // A next-day first range of "0,0" means operation stops at midnight.
                    if (firstHr == 0 && lastHr == 0) {
                        timeToEnd = (24 * 60) - minuteOfDay;
                        break;
                    }
                    else if(lastHr != 0) {
                        // When today ran to midnight but the next day's first range starts after
                        // 0, nothing carries over, so the end stays at midnight. With today
                        // "480,1440" at 1300 and tomorrow "480,1020": 1440 - 1300 + 0 = 140
                        // minutes; with tomorrow "0,300" it is 1440 - 1300 + 300 = 440.
                        if (backward && firstHr != 0) {
                            lastHr = 0;
                        }
                        // After hours, the end of the next day's first range is used: at 1100 with
                        // tomorrow "480,1020", 1440 - 1100 + 1020 = 1360 minutes.
                        timeToEnd = (dayCount * 24 * 60) - minuteOfDay + lastHr;

                        break;
                    }

                    nextDay = nextDay(nextDay);

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The current second is subtracted so the result counts down to the exact minute; a parse
        // failure returns whatever timeToEnd held.
        return ((timeToEnd * 60) - now.get(Calendar.SECOND)) * 1000L;
    }
}
