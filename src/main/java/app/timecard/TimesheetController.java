/*
 * Builds the timecard screen: a header, two tabs, an action page of shift and break buttons with
 * elapsed-time labels and a history log, and a summary list of weekly totals and daily shift
 * actions. A button tap goes through ClickHandler, which may first ask about open trips or running
 * job timers; dispatchAction then submits a timecard task whose ActionCallback refreshes the page
 * and updates notifications and trip detection. Checking the summary tab submits a
 * TimesheetSummaryTask, whose listener calls rebuildSummary to group local Shift and WeeklySummary
 * records into daysByKey and swap them into rows on the UI thread for SummaryAdapter. The action
 * page is refreshed by a one-minute timer, by sync results and by configuration changes, and each
 * of these is skipped while the summary tab is checked. The worker field selects whose timecard is
 * shown: null means the session's own, otherwise the managed worker's.
 */
package app.timecard;

import app.collect.SortableList;
import androidx.core.content.ContextCompat;
import app.controller.NotificationSettingsController;
import app.di.ServiceManager;
import app.forms.AbstractFormComponent;
import app.forms.Form;
import app.forms.FormController;
import app.job.Job;
import app.job.JobsSplitScreen;
import app.notifications.NotificationHelper;
import app.resources.AndroidColorManager;
import app.resources.AndroidFontManager;
import app.resources.TextResources;
import app.sync.SyncTask;
import app.sync.TimesheetSummaryTask;
import app.task.BaseTask;
import app.trip.TripSession;
import app.util.DateUtil;
import app.util.Logger;
import app.util.StringUtil;
import app.util.UiUtil;
import app.util.UserSettings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils.TruncateAt;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brasatix.biz.mileage.MileageTrip;
import com.brasatix.biz.mileage.TripController;
import com.brasatix.biz.mileage.TripMotionDetectionService;
import com.brasatix.device.ApplicationController;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.BaseViewController;
import com.brasatix.device.ui.Dimens;
import com.brasatix.device.ui.ConfirmDialog;
import com.brasatix.device.ui.FooterLayout;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.device.ui.PageHeader;
import com.brasatix.ffm.R;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;

import persistence.Condition;

/**
 * Besides being a page controller, it receives sync results through onSyncResult; onShow registers
 * it with the GPS service for those results and onHide removes it.
 */
public class TimesheetController extends BaseViewController implements SyncTask.ResultCallback {
    private static final Logger LOG = Logger.getLogger("UIInfo");
    /**
     * Null when the screen shows the signed-in user's own timecard. When set, the status, elapsed
     * times, history and dispatched tasks are all taken from this managed worker instead.
     */
    protected ManagedWorker worker = null;
    /**
     * Set by loadCurrentAction from the stored status. It decides which buttons are visible,
     * whether the minute refresh is scheduled, and how today's summary header reads.
     */
    protected TimecardAction currentAction;
    /**
     * Indexed by action id in buildActionList, which reads slots 1 to 4, so the manager's array
     * must hold at least five entries.
     */
    protected TimecardAction actions[] = TimecardActionManager.getInstance().getActions();
    /**
     * The action page root, kept so the tab listener can switch it between visible and gone.
     */
    View actionView = null;
    /**
     * Shown or hidden by the tab listener and by applySummaryVisible. It stays bound to the
     * adapter that bindSummaryList created.
     */
    ListView summaryList =null;
    LinearLayout tabsLayout;
    RadioGroup tabGroup;
    /**
     * At most one timer task is live at a time: scheduleRefresh cancels the previous one before it
     * schedules a new one, and onHide cancels it.
     */
    private RefreshTask refreshTask;
    SummaryAdapter summaryAdapter;
    LinearLayout lastUpdateLayout, emptyLayout;
    TextView lastUpdateText;
    /**
     * One shared listener for every action button; it reads the TimecardAction from the clicked
     * view's tag.
     */
    protected ClickHandler clickHandler = null;
    // Map of unique keys to 'ItemRef' objects.
    TreeMap<String, ItemRef> daysByKey = new TreeMap<>();
    // List of items, aligned with 'daysByKey' keyset.
    ArrayList<ItemRef> rows = new ArrayList<>();
    /**
     * Margins and spacing converted from scaled units to pixels once, when the controller is
     * created, and reused by the summary layouts.
     */
    int marginWide = UiUtil.scaleIntToPixels(10);
    int marginSmall = UiUtil.scaleIntToPixels(5);
    int spacing = UiUtil.scaleIntToPixels(5);
    // Rebuilds the summary table once the summary sync has finished.
    TimesheetSummaryTask.TaskListener syncCallback = new TimesheetSummaryTask.TaskListener() {
        @Override
        public void onComplete() {
            // Passes true, so bindLastUpdate hides the last-update bar after a successful sync.
            rebuildSummary(true);
        }

        @Override
        public void onFailure(Exception e) {
            // A failed sync still rebuilds from the records already stored locally. It passes
            // false, so the bar shows the time of the last successful sync in red.
            rebuildSummary(false);
        }
    };

    /**
     * Controller for the session user's own timecard, with worker left null.
     */
    public TimesheetController() {
        super("TimesheetController");
        clickHandler = new ClickHandler();
    }

    /**
     * Controller that acts on behalf of the given managed worker.
     */
    public TimesheetController(ManagedWorker worker) {
        super("TimesheetController");
        this.worker = worker;
        clickHandler = new ClickHandler();
    }

    /**
     * Builds the red "Last Update" bar, hidden until bindLastUpdate shows it. Its id and BELOW
     * rule chain it under the action page, and the empty-message layout is placed below this bar
     * by id.
     */
    private View buildLastUpdateLayout(Context ctx) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // 13131 is the id that buildContentView gives the action page root, so this bar sits right
        // under it.
        lp.addRule(RelativeLayout.BELOW, 13131);
        lastUpdateLayout = new LinearLayout(ctx);
        // The empty layout refers to this id in its own BELOW rule.
        lastUpdateLayout.setId(12121);
        lastUpdateLayout.setLayoutParams(lp);
        lastUpdateLayout.setBackgroundColor(ContextCompat.getColor(ctx,android.R.color.white));

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        llp.setMargins(marginWide, marginSmall, marginSmall, marginSmall);
        lastUpdateLayout.setOrientation(LinearLayout.VERTICAL);

        lastUpdateText = new TextView(ctx);
        lastUpdateText.setLayoutParams(llp);
        lastUpdateText.setTextColor(ContextCompat.getColor(ctx,R.color.red));
        AndroidFontManager.getInstance().applyToTextView(lastUpdateText, "timesheet.desc2");
        lastUpdateLayout.addView(lastUpdateText);
        lastUpdateLayout.setVisibility(View.GONE);
        return lastUpdateLayout;
    }

    /**
     * Builds the "no actions" message that applySummaryVisible shows when there are no shift
     * records at all. The summary list is laid out below it by its id.
     */
    private View buildEmptyLayout(Context ctx) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.BELOW, 12121);
        emptyLayout = new LinearLayout(ctx);
        // buildSummaryList places the summary list below this id.
        emptyLayout.setId(14141);
        emptyLayout.setLayoutParams(lp);
        emptyLayout.setBackgroundResource(R.drawable.background_no_watermark);

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        llp.setMargins(marginWide, marginSmall, marginSmall, marginSmall);
        emptyLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView emptyText = new TextView(ctx);
        emptyText.setLayoutParams(llp);
        emptyText.setGravity(Gravity.CENTER_HORIZONTAL);
        emptyText.setTextColor(AndroidColorManager.getInstance().getColor("listcontroller.noitem.text"));
        AndroidFontManager.getInstance().applyToTextView(emptyText, "timesheet.summary.header");
        emptyText.setText(TextResources.getInstance().getText("timecards.summary.noaction"));
        emptyLayout.addView(emptyText);
        emptyLayout.setVisibility(View.GONE);
        return emptyLayout;
    }

    /**
     * Create a popup dialog with simple message and "OK" button
     *
     * @param title  text resource key for title ("info.title", e.g.)
     * @param msg    message to be displayed
     */
    private void showMessageDialog(String title, final String msg) {

        // The only button just dismisses the dialog, and touching outside it also closes it. The
        // title is looked up as a text resource key, while msg is shown as given.
        DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                dialog.dismiss();
            }
        };
        ConfirmDialog db = new ConfirmDialog(TextResources.getInstance()
                .getText(title), msg, "confirm.ok", onclick);
        db.setFullWidth(true);
        db.setDismissOnTouchOutside(true);
        PageNavigator.getInstance().showDialog(db);
    }

    /**
     * Utility method to build a single text label button
     */
    private View buildActionButton(Context ctx, TimecardAction action) {

        // Ids 1, 3 and 4 fall through to the rich RelativeLayout button built below. Id 2 returns
        // early with a plain text button. Any other id reaches the rich layout with empty title
        // and description and no icon.
        String title = "";
        String desc = "";
        int icon = 0;
        // Id 1 shows the action name as its title, the button prompt plus the name as its
        // description, and the start icon.
        if (action.getId() == 1) {
            title = action.getName();
            desc = TextResources.getInstance().getText("timecardaction.button.text") + " " + action.getName();
            icon = R.drawable.common_start;
        } else if (action.getId() == 4) {
            title = TextResources.getInstance().getText("timecardaction.button.current.shift");
            desc = formatElapsed(1);
            icon = R.drawable.common_stop;
        } else if (action.getId() == 2) {
            TextView btn = new TextView(ctx);
            btn.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.common_pause, 0, 0);
            btn.setText(action.getName());
            btn.setTextColor(Color.BLACK);
            btn.setGravity(Gravity.CENTER_HORIZONTAL);
            btn.setEllipsize(TruncateAt.END);
            btn.setSingleLine();
            AndroidFontManager.getInstance().applyToTextView(btn, "timesheet.shift");
            btn.setClickable(true);
            btn.setFocusable(true);
            btn.setOnClickListener(clickHandler);
            btn.setPadding(Dimens.PADDING_INNER, Dimens.PADDING_OUTER,
                    Dimens.PADDING_INNER, Dimens.PADDING_INNER);
            btn.setTag(action);
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{android.R.attr.state_focused},ContextCompat.getDrawable(ctx,R.drawable.common_right_button_bgrd_selected));
            drawable.addState(new int[]{android.R.attr.state_pressed}, ContextCompat.getDrawable(ctx,R.drawable.common_right_button_bgrd_selected));
            drawable.addState(new int[]{0}, ContextCompat.getDrawable(ctx,R.drawable.common_right_button_bgrd));
            btn.setBackground(drawable);
            // Actions linked to a form get the form badge overlay from wrapWithFrame, and the
            // frame becomes the view added to the bar.
            if (action.getFormId() != 0) {
                return wrapWithFrame(ctx, btn);
            } else {
                return btn;
            }
        } else if (action.getId() == 3) {
            title = TextResources.getInstance().getText("timecardaction.button.current.break");
            desc = formatElapsed(2);
            icon = R.drawable.common_stop;
        }
        RelativeLayout btn = new RelativeLayout(ctx);
        btn.setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        btn.setClickable(true);
        btn.setFocusable(true);
        btn.setOnClickListener(clickHandler);
        // ClickHandler reads this tag back to learn which action was tapped, so every button must
        // carry its TimecardAction.
        btn.setTag(action);
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused},ContextCompat.getDrawable(ctx,R.drawable.shift_button_bgrd_selected));
        drawable.addState(new int[]{android.R.attr.state_pressed}, ContextCompat.getDrawable(ctx,R.drawable.shift_button_bgrd_selected));
        drawable.addState(new int[]{0}, ContextCompat.getDrawable(ctx,R.drawable.shift_button_bgrd));
        btn.setBackground(drawable);

        // When several buttons are built, the last one to call requestFocus keeps the focus.
        btn.requestFocus();

        TextView titleText = new TextView(ctx);
        titleText.setTextColor(Color.BLACK);
        titleText.setText(title);
        titleText.setSingleLine();
        titleText.setEllipsize(TruncateAt.END);


        AndroidFontManager.getInstance().applyToTextView(titleText, "timesheet.shift");
        // The title width is capped at the measured width of a fixed sample text in this font, so
        // long names are cut off with an ellipsis instead of widening the button.
        titleText.setMaxWidth((int) titleText.getPaint().measureText("Terminar Turno"));

        TextView descText = new TextView(ctx);
        descText.setTextColor(Color.BLACK);
        descText.setText(desc);

        AndroidFontManager.getInstance().applyToTextView(descText, "timesheet.desc");
        ImageView divider = new ImageView(ctx);
        divider.setId(R.id.timesheetDividerView);
        divider.setBackgroundResource(R.drawable.divider_thick);
        RelativeLayout.LayoutParams iconLayout = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        View nameView;
        // Id 1 shows only the icon, centred vertically at the left. Ids 3 and 4 show the action
        // name, parsed as HTML, with the icon above it, capped to the same sample width.
        if (action.getId() != 1) {
            nameView = new TextView(ctx);
            nameView.setId(R.id.timesheetNameView);
            ((TextView) nameView).setTextColor(Color.BLACK);
            ((TextView) nameView).setGravity(Gravity.CENTER_HORIZONTAL);
            ((TextView) nameView).setText(Html.fromHtml(action.getName()));
            ((TextView) nameView).setMaxWidth((int) ((TextView) nameView).getPaint().measureText("Terminar Turno"));
            ((TextView) nameView).setSingleLine();
            ((TextView) nameView).setEllipsize(TruncateAt.END);
            AndroidFontManager.getInstance().applyToTextView(((TextView) nameView), "timesheet.shift");
            nameView.setPadding(Dimens.PADDING_INNER, Dimens.PADDING_OUTER,
                    Dimens.PADDING_INNER, Dimens.PADDING_INNER);
            ((TextView) nameView).setCompoundDrawablesWithIntrinsicBounds(0,
                    icon, 0, 0);
        } else {
            nameView = new ImageView(ctx);
            nameView.setId(R.id.timesheetNameView);
            ((ImageView) nameView).setImageResource(icon);
            nameView.setPadding(Dimens.PADDING_OUTER, Dimens.PADDING_OUTER,
                    Dimens.PADDING_INNER, Dimens.PADDING_OUTER);
            iconLayout.addRule(RelativeLayout.CENTER_VERTICAL);
        }
        // The layout is left to right: name view, then a thick divider placed RIGHT_OF the name
        // view's id, then the title and description column placed RIGHT_OF the divider's id. Both
        // ids must be set for these rules to resolve.
        btn.addView(nameView, iconLayout);
        RelativeLayout.LayoutParams vlayout = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        vlayout.addRule(RelativeLayout.RIGHT_OF, nameView.getId());
        vlayout.addRule(RelativeLayout.CENTER_VERTICAL);
        btn.addView(divider, vlayout);
        LinearLayout vlinear = new LinearLayout(ctx);

        vlinear.setOrientation(LinearLayout.VERTICAL);
        vlinear.setGravity(Gravity.LEFT);
        vlinear.addView(titleText);
        vlinear.addView(descText);
        // Id 3 gets a wider right padding of 50 scaled units. All other ids get the standard outer
        // padding.
        if (action.getId() != 3) {
            vlinear.setPadding(Dimens.PADDING_INNER, 0, Dimens.PADDING_OUTER, 0);
        } else {
            vlinear.setPadding(Dimens.PADDING_INNER, 0,
                    UiUtil.scaleIntToPixels(50), 0);
        }
        RelativeLayout.LayoutParams rlayout = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlayout.addRule(RelativeLayout.RIGHT_OF, divider.getId());
        rlayout.addRule(RelativeLayout.CENTER_VERTICAL);
        rlayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        btn.addView(vlinear, rlayout);
        if (action.getFormId() != 0) {
            return wrapWithFrame(ctx, btn);
        } else {
            return btn;
        }
    }

    /**
     * get the name(label) for particular action.
     */
    private String getActionName(int action) {
        // Maps an action id to its display label. Ids 0 to 4 have their own text keys, and any
        // other id gets the same no-action label as 0. ActionAdapter uses this for each action
        // row.
        String actionName;
        switch (action) {
            case 0:
                actionName = TextResources.getInstance().getText("timecards.day.noaction");
                break;
            case 1:
                actionName = TextResources.getInstance().getText("timecardaction.startshift.name");
                break;
            case 2:
                actionName = TextResources.getInstance().getText("timecardaction.startbreak.name");
                break;
            case 3:
                actionName = TextResources.getInstance().getText("timecardaction.endbreak.name");
                break;
            case 4:
                actionName = TextResources.getInstance().getText("timecardaction.endshift.name");
                break;
            default:
                actionName = TextResources.getInstance().getText("timecards.day.noaction");
                break;
        }
        return actionName;
    }

    private void dispatchAction(TimecardAction action) {
        // With a managed worker the task is a ManagedTimecardTask bound to that worker; otherwise
        // it is a plain TimecardActionTask for the session user. Both report back to a new
        // ActionCallback holding the action.
        TimecardActionTask task = (worker != null)
                ? new ManagedTimecardTask(action, worker, new ActionCallback(
                action)) : new TimecardActionTask(action,
                new ActionCallback(action));
        ServiceManager.getInstance().getUiProvider().submit(task);
    }

    /**
     * Asks whether to log out after a shift ends. Yes exits the application with a shift-end
     * shutdown type, and no only closes the dialog.
     */
    private void confirmLogout() {
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ApplicationController.getInstance().exit(false,"APP_SHUT_DOWN_TYPE_SHIFT_END");
            }
        };
        DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        final ConfirmDialog confirm = new ConfirmDialog("logout.title",
                TextResources.getInstance()
                        .getText("logout.endshift.message"), "confirm.yes",
                "confirm.no", yesListener, noListener);
        // The dialog is not shown directly. It is submitted to the UI provider as a task.
        ServiceManager.getInstance().getUiProvider().submit(new BaseTask("Logout Task") {
            public void execute() {
                PageNavigator.getInstance().showDialog(confirm);
            }
        });
    }

    private void bindLastUpdate(boolean create) {
        // Reads the stored time of the last summary sync, falling back to the given default string
        // when none has been saved.
        String tmp_date = UserSettings.getStringOrDefault("timesheetSummarySyncDateTime", "20010101000000000");
        // Despite its name, create being true shows the bar. Callers pass the negation of their
        // own flag, so the bar appears only after a failed sync.
        if (create){
            Date d1 = DateUtil.parseDate(tmp_date);
            String sDate = DateUtil.formatDate(d1);
            String sTime = DateUtil.formatTime(d1);
            lastUpdateText.setText("Last Update: " + sDate + " " + sTime);
            lastUpdateLayout.setVisibility(View.VISIBLE);
        }else{
            lastUpdateLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Used when no shift records exist: the empty message replaces the list, and the last-update
     * bar follows the same rule as in bindLastUpdate (shown after a failed sync, hidden after a
     * successful one).
     */
    private void applySummaryVisible(boolean create){
        bindLastUpdate(!create);
        emptyLayout.setVisibility(View.VISIBLE);
        summaryList.setVisibility(View.GONE);
    }

    /**
     * Raised on ending a shift while a job timer runs. Yes opens the jobs screen and does not
     * dispatch the action. No dispatches the end action anyway.
     */
    private void confirmEndWithJobs(final TimecardAction action) {
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                PageNavigator.getInstance().push(new JobsSplitScreen(BaseViewController.Origin.ISFROM_TIMESHEET));
                dialog.dismiss();
            }
        };
        DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dispatchAction(action);
                dialog.dismiss();
            }
        };
        final ConfirmDialog confirm = new ConfirmDialog("",
                TextResources.getInstance()
                        .getText("timecards.endshift.jobs.alert"), "confirm.yes",
                "confirm.no", yesListener, noListener);

        confirm.setErrorIcon();

        PageNavigator.getInstance().showDialog(confirm);

    }

    /**
     * Raised on ending a shift while a trip without an end time exists. Yes opens the first such
     * trip, and the shift is not ended.
     */
    private void confirmEndWithTrip(final TimecardAction action, final SortableList<MileageTrip> trips) {
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                PageNavigator.getInstance().push(new TripController(trips.get(0).getClientId(), Origin.ISFROM_TIMESHEET));
                dialog.dismiss();
            }
        };
        DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // No runs the same open-jobs check that ClickHandler makes, so a running job timer
                // still gets its own prompt before the shift is ended.
                if (UserSettings.getBoolean("device.close.open.jobs", false) && (action.getId() == 4) && Job.hasRunningTimer()) {
                    confirmEndWithJobs(action);
                } else
                    dispatchAction(action);
                dialog.dismiss();
            }
        };
        final ConfirmDialog confirm = new ConfirmDialog("",
                TextResources.getInstance()
                        .getText("timecards.endshift.trip.alert"), "confirm.yes",
                "confirm.no", yesListener, noListener);

        confirm.setErrorIcon();

        PageNavigator.getInstance().showDialog(confirm);

    }

    public class ClickHandler implements View.OnClickListener {
        /**
         * Synchronized so that two quick taps cannot run the checks at the same time. The tapped
         * view is disabled first, so it cannot start the action again before the page is rebuilt.
         */
        public synchronized void onClick(View view) {
            view.setEnabled(false);
            view.setClickable(false);
            view.setFocusable(false);
            ServiceManager.getInstance().getStateProvider().beep(-2);

            TimecardAction action = (TimecardAction) view.getTag();
            // Only the end action (id 4) is checked for open trips, and only when the
            // close-open-trip setting is on and a trip session has started.
            if (UserSettings.getBoolean("device.close.open.trip", false) && (action.getId() == 4) && TripSession.isTripStarted()) {
                // Queries every trip row whose END_TIME is missing. The dialog's yes branch opens
                // the first of these.
                SortableList<MileageTrip> trips = ServiceManager.getInstance().getPollingService().queryAll(MileageTrip.tripTable, new Condition("END_TIME", 1, Condition.MISSING));
                // If the trip flag is set but no trip without an end time is found, the open-jobs
                // check and the dispatch follow as for any other end shift.
                if (trips.size() > 0) {
                    confirmEndWithTrip(action, trips);
                    return;
                }
            }
            // The same rule for jobs: when the setting is on and a job timer runs, ending the
            // shift needs confirmation. Every other action is dispatched at once.
            if (UserSettings.getBoolean("device.close.open.jobs", false) && (action.getId() == 4) && Job.hasRunningTimer()) {
                confirmEndWithJobs(action);
            } else
                dispatchAction(action);

        }
    }

    /**
     * Returns how long ago the given action started, formatted by DateUtil.formatDuration. For
     * example, a start 90 minutes ago gives 5,400,000 ms to format.
     */
    protected String formatElapsed(int actionId) {
        // The start time stored for this action and worker. A value of 0 means none is stored.
        Long startTime = TimecardActionManager.getInstance().getStartTimeForWorker(actionId, worker);
        // For the session user only, when the current action is the one being timed, the time of
        // the last timecard entry is used instead.
        if ((startTime == 0) && (currentAction.getId() == actionId) && (worker == null))
            startTime = TimecardActionManager.getInstance().getLastTimeCardTime();
        // An empty string means no time is known, and the button shows an empty description.
        if (startTime == 0)
            return "";
        Calendar cal = Calendar.getInstance();
        long ms = cal.getTimeInMillis() - startTime;
        String elapsed = DateUtil.formatDuration(ms, false);
        return elapsed;
    }

    /**
     * A recurring task to update the label for the current action
     */
    class RefreshTask extends TimerTask {
        public void run() {
            // Skipped while the summary tab is checked, so the summary list is left as it is.
            // Otherwise the whole page is refreshed, which updates the elapsed-time labels.
            if (tabGroup.getCheckedRadioButtonId() == R.id.tab_timesheet_summary)
                return;
            PageNavigator.getInstance().refresh();
        }
    }

    /**
     * Convert duration in minutes into "Hh Mm" format.
     */
    String formatHours(String minutes) {
        // Integer.parseInt throws on blank or non-numeric input. For example, "135" becomes "2h
        // 15m", and "45" becomes "0h 45m".
        int m = Integer.parseInt(minutes);
        return "" + (m / 60) + "h " + (m % 60) + "m";
    }

    protected void loadCurrentAction() {
        // The status id comes from the timecard manager for the session user, or from the managed
        // worker's own record. It is resolved into the TimecardAction that drives visibility.
        int status = (worker == null) ?
                TimecardActionManager.getInstance().getStatus() : worker.getStatusId();
        currentAction = TimecardActionManager.getInstance().getAction(status);

    }

    protected void scheduleRefresh() {
        // Cancelling first keeps repeated rebuilds from stacking timer tasks, since every
        // buildActionList call schedules again.
        cancelRefresh();
        // No repeating refresh is set up while the current action's id is 4. Otherwise the page is
        // refreshed once a minute, starting one minute from now.
        if (currentAction.getId() != 4) {
            refreshTask = new RefreshTask();
            ApplicationController.getInstance().getTimer().schedule(
                    refreshTask, 60000, 60000);
        }
    }

    /**
     * Safe to call repeatedly: the field is cleared after cancelling, so a second call does
     * nothing.
     */
    private void cancelRefresh() {
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
    }

    /**
     * Receives the outcome of a dispatched timecard task for one action. The outcome can be a
     * failure dialog, a form to fill, or a completed change that refreshes the page.
     */
    class ActionCallback implements TimecardActionTask.TimecardActionListener {
        TimecardAction action;

        public ActionCallback(TimecardAction action) {
            this.action = action;
        }

        /**
         * Every failure shows the same scrollable server-error dialog with an error icon, whatever
         * the cause.
         */
        public void onFailure() {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
            ConfirmDialog db = new ConfirmDialog("error.title",
                    TextResources.getInstance().getText(
                            "error.serverError.message"), "confirm.ok",
                    listener);
            db.setScrollable(true);
            db.setErrorIcon();
            PageNavigator.getInstance().showDialog(db);
        }

        /**
         * Opens the form for this action, titled with its name and given the start-time component
         * passed in by the task.
         */
        public void onExisting(Form form, AbstractFormComponent startTime) {
            PageNavigator.getInstance().push(
                    new FormController(form, action.getName(),
                            null, startTime, true, false));
        }

        /**
         * Leaves the current page once the task has prepared its form.
         */
        public void onPrepared(Form form) {
            PageNavigator.getInstance().back();
        }

        /**
         * Status text from the task is shown as-is in an info dialog.
         */
        public void setStatus(String status) {
            showMessageDialog("info.title", status);
        }

        public void onComplete() {
            // While the summary tab is checked, the whole completion is skipped: no notification,
            // refresh, logout prompt or trip-detection change.
            if (tabGroup.getCheckedRadioButtonId() == R.id.tab_timesheet_summary)
                return;
            NotificationSettingsController controller = new NotificationSettingsController(NativeActivity.instance);
            controller.notifyTimecardStatusChanged(action.getId());

            PageNavigator.getInstance().refresh();
            // The logout prompt applies only to the session user's own timecard, and only when the
            // manager says this action forces a logout.
            if ((worker == null) && (TimecardActionManager.getInstance().shouldForceLogout(action))) {
                confirmLogout();
            }
            // Notification ids 19 and 27 are cleared here, and 5 in onShow, by number alone.
            NotificationHelper.cancel(19);
            // Trip motion detection is switched only when the setting is on and auto-detect is
            // enabled: id 4 stops the service, and id 1 starts it if the auto drive detection
            // setting is also on.
            if (UserSettings.getBoolean("100075", false) && (TripMotionDetectionService.isAutoDetectEnabled())) {
                NotificationHelper.cancel(27);
                if (action.getId() == 4)
                    TripMotionDetectionService.getInstance().stop();
                else if (action.getId() == 1 && UserSettings.getBoolean("auto.drive.detection.setting", false))
                    TripMotionDetectionService.getInstance().start();
            }
        }

    }


    /**
     * Caches the child views of one summary row so they are looked up only once. Weekly rows fill
     * the first three text views, and daily rows fill the header, action list and empty text.
     */
    public class ViewHolder {
        TextView weekRangeText, workHoursText, breakHoursText, dailyHeader, emptyText;
        ListView actionList;
    }

    /**
     * Adapter for the action rows of the shifts of a single day.
     */
    public class ActionAdapter extends BaseAdapter {
        /**
         * Each daily row in the summary builds its own adapter over the sorted actions of that
         * day.
         */
        Context ctx;
        LayoutInflater inflater;
        ListView listView;
        ArrayList<ShiftAction> actions;
        /**
         * Keyed by shift id. Each entry holds the shift start Date, its work minutes and its break
         * minutes (the minutes as strings), in that order.
         */
        HashMap<Integer, Object[]> shiftsData;
        /**
         * The row of the first break start (id 2) in the current shift. Only that row shows the
         * shift's total break time.
         */
        int breakPosition = -1;

        /**
         * actions holds one day's actions: each shift's actions by date, with separator entries
         * between shifts.
         */
        public ActionAdapter(Context context, ListView listView, ArrayList<ShiftAction> actions, HashMap<Integer, Object[]> shiftsData) {
            this.ctx = context;
            this.actions = actions;
            this.shiftsData = shiftsData;
            this.inflater = LayoutInflater.from(context);
            this.listView = listView;
        }

        @Override
        public int getCount() {
            return actions.size();
        }

        @Override
        public Object getItem(int position) {
            return actions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return actions.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ShiftAction action;
            // A fresh row is inflated on every call, and convertView is not reused.
            View view = inflater.inflate(R.layout.timesheet_summary_action_layout, null);
            TextView tvAction = (TextView)view.findViewById(R.id.tv_shift_action);
            ImageView ivAction = (ImageView)view.findViewById(R.id.iv_action_icon);
            TextView tvHours = (TextView)view.findViewById(R.id.tv_action_hours);
            String actionName;
            Date shiftDate;
            String workTime;
            String breakTime;
            int country;

            AndroidFontManager.getInstance().applyToTextView(tvAction, "timesheet.desc2");
            AndroidFontManager.getInstance().applyToTextView(tvHours, "timesheet.desc2");
            tvAction.setTextColor(AndroidColorManager.getInstance().getColor("timesheet.summary.text"));
            tvHours.setTextColor(AndroidColorManager.getInstance().getColor("timesheet.summary.text"));

            // breakPosition carries over between getView calls. Position 0 and each id-0 row reset
            // it, and the first id-2 row after a reset takes it.
            action = actions.get(position);
            // We need this information so we can display the position of 'worked hours' and 'break hours' in the view.
            if (position == 0) {
                breakPosition = -1;
            }
            if ((breakPosition == -1) && (action.getActionId() == 2)) {
                breakPosition = position;
            }
            // Id-0 rows keep their height but hide all their content, so they show as blank gaps
            // between shifts.
            if (action.getActionId() == 0) {
                breakPosition = -1;
                tvAction.setVisibility(View.INVISIBLE);
                ivAction.setVisibility(View.INVISIBLE);
                tvHours.setVisibility(View.INVISIBLE);
            } else {
                // The shift id must be in shiftsData, or data is null and the indexing throws.
                Object[] data = shiftsData.get(action.getShiftId());
                shiftDate = (Date) data[0];
                workTime = (String) data[1];
                breakTime = (String) data[2];
                // This is posible to know if it started in one day and ended in other day.
                country = DateUtil.daysBetween(DateUtil.parseDate(action.getActionDate()), shiftDate);
                // The row text is the time of the action, a dash, then the label from
                // getActionName.
                StringBuilder sb = new StringBuilder();
                Date d = DateUtil.parseDate(action.getActionDate());
                String hour = DateUtil.formatTime(d);

                sb.append(hour);
                sb.append(" - ");

                actionName = getActionName(action.getActionId());
                sb.append(actionName);

                // An action after the shift's start date gets a coloured day offset, and
                // start-shift rows (id 1) never do. For example, 1 gives " (+1 day)", and 3 gives
                // " (+3 days)" with the plural key.
                if ((country > 0) && (action.getActionId() != 1)) {
                    String extraTime;
                    if (country == 1) {
                        extraTime = " (+1 " + TextResources.getInstance().getText("time.day") + ")";
                    } else {
                        extraTime = " (+" + country + " " + TextResources.getInstance().getText("time.days") + ")";
                    }
                    // start and end mark the appended suffix, so only the day offset is coloured
                    // with the timesheet.extraTime colour.
                    int start = sb.length();
                    sb.append(extraTime);
                    int end = sb.length();
                    Spannable spannableString = new SpannableString(sb.toString());
                    spannableString.setSpan(new ForegroundColorSpan(AndroidColorManager.getInstance().getColor("timesheet.extraTime")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    tvAction.setText(spannableString);
                } else {
                    tvAction.setText(sb.toString());
                }

                // The start-shift row shows the shift's work total in black, the first break start
                // shows the break total, and every other row hides both the icon and the hours.
                if (action.getActionId() == 1) {
                    ivAction.setImageResource(R.drawable.icon_work_hours);
                    tvHours.setText(formatHours(workTime));
                    tvHours.setTextColor(ContextCompat.getColor(ctx,android.R.color.black));
                } else if ((action.getActionId() == 2) && (position == breakPosition)) {
                    ivAction.setImageResource(R.drawable.icon_break_hours);
                    tvHours.setText(formatHours(breakTime));
                } else {
                    ivAction.setVisibility(View.INVISIBLE);
                    tvHours.setVisibility(View.INVISIBLE);
                }
            }
            return view;
        }
    }

    /**
     * Summary table adapter for all weeks/days rows.
     */
    class SummaryAdapter extends BaseAdapter {
        /**
         * Backed by the outer rows list. rebuildSummary replaces that list on the UI thread and
         * then notifies this adapter.
         */
        Context ctx;
        LayoutInflater inflater;

        public SummaryAdapter(Context ctx) {
            this.ctx = ctx;
            this.inflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return rows.get(position).hashCode();
        }

        @Override
        public int getViewTypeCount() {
            // Two row types (0 weekly total, 1 day), so the list hands back only a recycled view
            // of the same type.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // ItemRef.kind is used as the view type, so it must be 0 or 1, matching
            // getViewTypeCount.
            return rows.get(position).kind;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A convertView of the same type is reused with the holder stored in its tag. A new
            // view is inflated only when none is passed in.
            ItemRef ref = rows.get(position);
            String text, onShift;
            int type = getItemViewType(position), days;
            ViewHolder viewHolder;
            if(view == null) { // no view to re-use, create new
                viewHolder = new ViewHolder();
                if (type == 0) { // weekly summary
                    view = inflater.inflate(R.layout.timesheet_summary_weekly_layout, null);
                    viewHolder.weekRangeText = (TextView)view.findViewById(R.id.tv_weekly_range);
                    viewHolder.workHoursText = (TextView)view.findViewById(R.id.tv_work_hours);
                    viewHolder.breakHoursText = (TextView)view.findViewById(R.id.tv_break_hours);
                    AndroidFontManager.getInstance().applyToTextView(viewHolder.workHoursText, "timesheet.desc2");
                    AndroidFontManager.getInstance().applyToTextView(viewHolder.breakHoursText, "timesheet.desc2");
                } else if (type == 1){
                    view = inflater.inflate(R.layout.timesheet_summary_daily_layout, null);
                    viewHolder.dailyHeader = (TextView)view.findViewById(R.id.tv_daily_header);
                    viewHolder.dailyHeader.setBackgroundColor(AndroidColorManager.getInstance().getColor("timesheet.summaryheader"));
                    viewHolder.actionList = (ListView)view.findViewById(R.id.lv_shift_actions);
                    viewHolder.emptyText = (TextView)view.findViewById(R.id.tv_empty);
                    AndroidFontManager.getInstance().applyToTextView(viewHolder.emptyText, "timesheet.desc2");
                    viewHolder.emptyText.setText(TextResources.getInstance().getText("timecards.day.noaction"));
                    viewHolder.emptyText.setTextColor(AndroidColorManager.getInstance().getColor("timesheet.summary.text"));
                }
                view.setTag(viewHolder);
            } else { // we've just avoided calling findViewById() on resource everytime
                viewHolder = (ViewHolder)view.getTag();
            }
            
            // Weekly rows show the start to end date range, then the work and break totals built
            // from their minute strings by formatHours.
            if (type == 0) {
                Date eDate = DateUtil.parseDate(ref.summary.getEndDate());
                Date sDate = DateUtil.parseDate(ref.summary.getStartDate());

                String endDateStr = DateUtil.formatDate(eDate);
                String startDateStr = DateUtil.formatDate(sDate);
                viewHolder.weekRangeText.setText(startDateStr+ " - " + endDateStr);
                String work = TextResources.getInstance().getText("timecards.work");
                String hora = TextResources.getInstance().getText("time.hours");
                String hrsWrk = formatHours(ref.summary.getWorkMinutes());
                viewHolder.workHoursText.setText(work + " " + hora + " - " + hrsWrk);
                String breaks = TextResources.getInstance().getText("timecard.break");
                String tiempo = TextResources.getInstance().getText("time.time");
                String brkHrs = formatHours(ref.summary.getBreakMinutes());
                viewHolder.breakHoursText.setText(breaks + " " + tiempo + " - " + brkHrs);
            } else {
                // Day rows: ref.label is the date text that is parsed for the header, and
                // ref.shift holds every shift recorded on that date.
                ShiftCollection shifts = ref.shift;
                String date = ref.label;

                // As used here, daysBetween(now, date) gives 0 for today and 1 for yesterday. Any
                // other value shows the formatted date.
                days = DateUtil.daysBetween(new Date(), DateUtil.parseDate(date));
                if (days == 0) { // today
                    text = TextResources.getInstance().getText("timecards.date.today");
                    // Today's header adds the on-shift text unless the current action's id is 4.
                    if (currentAction.getId() != 4) {
                        onShift = TextResources.getInstance().getText("timecards.onshift");
                        viewHolder.dailyHeader.setText(text + " " + onShift);
                    } else {
                        viewHolder.dailyHeader.setText(text);
                    }
                } else if (days == 1) { // yesterday
                    viewHolder.dailyHeader.setText(TextResources.getInstance().getText("timecards.date.yesterday"));
                } else {
                    viewHolder.dailyHeader.setText(DateUtil.formatDate(DateUtil.parseDate(ref.label)));
                }

                // The action list and shift data are rebuilt on every bind, from shifts sorted by
                // start date in place.
                SortableList actions = new SortableList();
                HashMap shiftsData = new HashMap();

                ArrayList<Shift> shiftsList = shifts.getItems();
                int count = shiftsList.size();

                // Data necessary for action rows.
                Collections.sort(shiftsList, new ShiftComparator());
                int i = 0;
                // i counts shifts from 1, since the guard is always true inside the loop. With 3
                // shifts, blank separators follow the 1st and 2nd shifts only, never the last.
                for(Shift shift : shiftsList) {
                    if (i < shiftsList.size())
                        i++;
                    // Each shift's start date and totals are stored for ActionAdapter, which looks
                    // them up by the shift id of each action.
                    shiftsData.put(shift.getId(), new Object[]{DateUtil.parseDate(shift.getShiftStartDate()), shift.getWorkMinutes(), shift.getBreakMinutes()});
                    SortableList list = shift.getActionList();
                    Collections.sort(list, new ActionComparator());
                    actions.addAll(list);
                    // The actions of each shift are sorted by date before they are appended, so
                    // rows run in time order within each shift.
                    if (i < count) {
                        actions.add(new ShiftAction()); // This one is a blank row with the main purpose of group the shifts actions in the list below.
                    }
                }
                // A day with no actions at all shows the no-action text in place of the nested
                // list.
                int cnt = actions.size();
                if (cnt == 0) {
                    viewHolder.emptyText.setVisibility(View.VISIBLE);
                    viewHolder.actionList.setVisibility(View.GONE);
                } else {
                    viewHolder.emptyText.setVisibility(View.GONE);
                    viewHolder.actionList.setVisibility(View.VISIBLE);
                    viewHolder.actionList.setAdapter(new ActionAdapter(ctx, viewHolder.actionList, actions, shiftsData));

                    // The nested list gets a fixed height of row height times row count, so every
                    // row shows inside the outer list without scrolling. For example, 5 rows of 40
                    // px give 200 px.
                    int margin = (int) ctx.getResources().getDimension(R.dimen.dim_vertical_margin);
                    int height = (int) ctx.getResources().getDimension(R.dimen.dim_row_height);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, height * cnt);
                    lp.setMargins(marginWide, marginWide, marginSmall, margin);
                    viewHolder.actionList.setLayoutParams(lp);
                }
            }
            return(view);
        }
    }

    /**
     * Compares action dates as text, so the stored date format decides whether text order follows
     * time order.
     */
    class ActionComparator implements Comparator<ShiftAction> {
        public int compare(ShiftAction s1, ShiftAction s2) {
            return s1.getActionDate().compareTo(s2.getActionDate());
        }
    }

    /**
     * Compares shift start dates as text, in the same way as ActionComparator.
     */
    class ShiftComparator implements Comparator<Shift> {
        public int compare(Shift s1, Shift s2) {
            return s1.getShiftStartDate().compareTo(s2.getShiftStartDate());
        }
    }

    /**
     * Constructs a view containing a 'tab' button which when pressed renders
     * the current 'action' page, and a 'tab' button which when pressed renders
     * the summary listView.
     */
    public View buildTabs(Context ctx) {
        // The tab bar sits below the page header, whose id createView sets to 10101.
        LayoutInflater inflater = LayoutInflater.from(ctx);
        tabsLayout = (LinearLayout) inflater.inflate(R.layout.tab_timesheet_summary_list_layout, null, true);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, 10101);
        tabsLayout.setLayoutParams(lp);
        RadioButton rb;
        rb = (RadioButton) tabsLayout.findViewById(R.id.tab_timesheet_action);
        rb.setText(TextResources.getInstance().getText("jobs.actions"));
        rb = (RadioButton) tabsLayout.findViewById(R.id.tab_timesheet_summary);
        rb.setText(TextResources.getInstance().getText("jobs.summary"));
        tabGroup = (RadioGroup) tabsLayout.findViewById(R.id.radio_tabs);
        // The action tab is checked before the listener is attached, so building the tabs never
        // starts a summary sync.
        tabGroup.check(R.id.tab_timesheet_action);
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The action tab only swaps visibility, and no data is reloaded.
                if (checkedId == R.id.tab_timesheet_action){
                    actionView.setVisibility(View.VISIBLE);
                    summaryList.setVisibility(View.GONE);
                } else if (checkedId == R.id.tab_timesheet_summary) {
                    actionView.setVisibility(View.GONE);
                    summaryList.setVisibility(View.VISIBLE);
                    String pleaseWaitTitle= TextResources.getInstance().getText("pleasewait.title");
                    ServiceManager.getInstance().getUiProvider().submit(new TimesheetSummaryTask(pleaseWaitTitle, syncCallback));
                }
            }
        });
        return tabsLayout;
    }

    /**
     * Optionally wraps the action "item" with a "tag" indicator.
     */
    protected View wrapWithFrame(Context context, View item) {
        // The item fills the frame, and the form badge is laid over its top-right corner. The
        // right margin is the inner padding on touchscreens and the outer padding otherwise.
        FrameLayout frame = new FrameLayout(context);
        frame.addView(item);
        ImageView tag = new ImageView(context);
        tag.setImageResource(R.drawable.common_form);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT);

        if (NativeActivity.instance.hasTouchscreen())
            lp.setMargins(0, Dimens.PADDING_INNER, Dimens.PADDING_INNER, 0);
        else
            lp.setMargins(0, Dimens.PADDING_INNER,
                    Dimens.PADDING_OUTER, 0);

        frame.addView(tag, lp);
        return frame;
    }

    /**
     * Constructs the list of weekly summary items.
     */
    public View buildSummaryList(Context ctx) {

        // The list fills the space below the empty-message layout (id 14141). Its adapter is bound
        // at once, while rows may still be empty.
        summaryList = new ListView(ctx);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.BELOW, 14141);
        summaryList.setLayoutParams(lp);
        bindSummaryList(ctx, summaryList);
        return summaryList;
    }

    /**
     * Build the "action" view consisting of large text label buttons
     * representing respective action buttons; name, icon, and/or title list
     * indicating the worker's current timecard status; a scrolling log of the
     * list of "logged" timecard actions for the day
     */
    protected View buildContentView(Context ctx) {

        // In landscape the page is wrapped in a ScrollView inside a FooterLayout so the buttons
        // and history can scroll. In portrait the plain column is used.
        Resources r = ctx.getResources();
        boolean	isHorizontal = (r.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        LinearLayout content = new LinearLayout(ctx);
        content.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setOrientation(LinearLayout.VERTICAL);

        ImageView icon = new ImageView(ctx);
        icon.setImageResource(R.drawable.shift_icon);
        icon.setPadding(0, Dimens.PADDING_INNER, 0, 0);
        content.addView(icon);

        String text = null;
        // The name line shows the managed worker's display name. For the session user it shows the
        // session location, or "city, state" when the location is blank.
        if (worker != null) {
            text = worker.getDisplayName();
        } else {
            text = ApplicationController.getInstance().getSession().getLocation();
            if (StringUtil.isBlank(text)) {
                text = ApplicationController.getInstance().getSession().getCity() + ", " +
                        ApplicationController.getInstance().getSession().getState();
            }
            // Removes one leading and one trailing comma left by a blank city or state. For
            // example, "Austin, " trims to "Austin," and then becomes "Austin".
            text = text.trim();
            if (text.startsWith(","))
                text = text.substring(1);
            if (text.endsWith(","))
                text = text.substring(0, text.length() - 1);
        }

        // text can be null only when a managed worker has no display name, and then the name line
        // is omitted.
        if (text != null) {
            TextView name = new TextView(ctx);
            AndroidFontManager.getInstance().applyToTextView(name, "timesheet.name");
            name.setGravity(Gravity.CENTER_HORIZONTAL);
            name.setText(text);
            content.addView(name);
        }
        TextView time = new TextView(ctx);
        time.setText(DateUtil.formatDate(new Date()));
        time.setGravity(Gravity.CENTER_HORIZONTAL);
        time.setPadding(0,0,0,Dimens.PADDING_VERTICAL);
        AndroidFontManager.getInstance().applyToTextView(time, "timesheet.date");
        int color = AndroidColorManager.getInstance().getColor("timesheet.date");
        time.setTextColor(color);
        content.addView(time);
        // buildActionList also loads the current action and schedules the minute refresh, so each
        // rebuild of this view restarts the timer.
        content.addView(buildActionList(ctx));
        // The history block is added only when a history exists, since buildHistoryView returns
        // null for none or on error.
        View historyView = buildHistoryView(ctx);
        if (historyView != null) {
            content.addView(historyView);
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Placed below the tab layout. The id 13131 set below is the anchor that the last-update
        // bar is placed under.
        lp.addRule(RelativeLayout.BELOW, R.id.tab_view_timesheet_layout);
        View content2 = content;
        if (isHorizontal) {
            ScrollView sv = new ScrollView(ctx);
            sv.addView(content);
            FooterLayout container = new FooterLayout(ctx, sv);
            content2 = container;
        }
        content2.setId(13131);
        content2.setLayoutParams(lp);
        actionView = content2;
        return content2;
    }

    /**
     * Stack a bunch of action buttons horizontally, based on current status;
     * set listeners; refresh any active counters
     */
    private LinearLayout buildActionList(Context ctx) {
        // The current action must be loaded before the loop, because isSeen and formatElapsed read
        // it.
        loadCurrentAction();
        // When this setting is off, the break buttons (ids 2 and 3) are left out.
        boolean showBtns = UserSettings.getBoolean("100074", true);

        LinearLayout bar = new LinearLayout(ctx);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        bar.setLayoutParams(lp);
        bar.setOrientation(LinearLayout.HORIZONTAL);

        // Walks the action slots from id 4 down to 1, so the buttons appear left to right in
        // descending id order. isSeen decides which apply to the current action.
        for (int i = 4; i >= 1; i--) {
            if (!actions[i].isSeen(currentAction))
                continue;
            TimecardAction action = actions[i];
            if (!showBtns && ((action.getId() == 2) || (action.getId() == 3)))
                continue;
            bar.addView(buildActionButton(ctx, action), lp);
        }
        bar.setPadding(0, Dimens.PADDING_VERTICAL, 0, Dimens.PADDING_VERTICAL);

        scheduleRefresh();
        return bar;
    }

    /**
     * Returns a view containing timecard history detail
     */
    public View buildHistoryView(Context ctx) {

        // History rows are selected by worker id: the managed worker's id, or the session's work
        // id for the user's own timecard.
        Condition condition = new Condition("WORKER_ID",
                1, (worker == null)
                ? ApplicationController.getInstance().getSession().getWorkId()
                : worker.getId());

        AbstractCollection history = ServiceManager.getInstance().getPollingService()
                .queryAll(TimecardHistory.TABLE, condition);
        // No rows means no history block at all. buildContentView checks for null and adds
        // nothing.
        if (history.size() == 0)
            return null;

        // Any failure while building the rows is logged, and null is returned, so the page is
        // still built without a history block.
        try {
            LinearLayout vbox = new LinearLayout(ctx);
            vbox.setOrientation(LinearLayout.VERTICAL);

            vbox.setPadding(Dimens.PADDING_INNER, Dimens.PADDING_BLOCK, 0, Dimens.PADDING_BLOCK);

            TextView heading = new TextView(ctx);
            heading.setText(TextResources.getInstance().getText("timecards.history.header"));
            AndroidFontManager.getInstance().applyToTextView(heading, "timesheet.history.header");
            vbox.addView(heading);

            ScrollView sv = new ScrollView(ctx);
            sv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            LinearLayout innerBox = new LinearLayout(ctx);
            innerBox.setOrientation(LinearLayout.VERTICAL);
            innerBox.setBackgroundColor(Color.TRANSPARENT);

            // Holds the previous entry's date, so that from the second row on each row also shows
            // the time between the previous entry and itself.
            Date compareDate = null;
            for (Object entity : history) {
                TextView entry = new TextView(ctx);
                TimecardHistory shift = (TimecardHistory) entity;
                StringBuffer buf = new StringBuffer();

                buf.append(DateUtil.formatDate(shift.getDate()));
                buf.append(" ");
                buf.append(DateUtil.formatTime(shift.getDate()));
                buf.append(" - ");
                buf.append(shift.getName2());
                if (compareDate != null) {
                    long sh = shift.getDate().getTime();
                    long si = compareDate.getTime();
                    // The gap is the previous entry's time minus this one's. It is positive when
                    // the rows come newest first: 17:00 then 12:00 gives five hours.
                    long diff = si - sh;
                    String value = DateUtil.formatDuration(diff, false);
                    buf.append(" (");
                    buf.append(value);
                    buf.append(")");
                }
                entry.setText(buf.toString());
                AndroidFontManager.getInstance().applyToTextView(entry, "timesheet.history");
                entry.setSingleLine();
                entry.setEllipsize(TruncateAt.END);
                entry.setMaxWidth((int) entry.getPaint().measureText("Terminar Turno"));
                entry.setPadding(Dimens.PADDING_OUTER, 0, 0, 0);
                innerBox.addView(entry);
                compareDate = shift.getDate();
            }
            sv.addView(innerBox);
            vbox.addView(sv);
            return vbox;
        } catch (Exception e) {
            LOG.errorWithThrowable("TimesheetController", "Error in building the history view...", e);
            return null;
        }
    }

    /**
     * Builds the master view consisting of a bottom tab panel providing choice
     * between a review of the current status of the timecard, or a list of
     * weekly summaries. The "current" page contains large text label buttons
     * representing respective action buttons; name, icon, and/or title list
     * indicating the worker's current timecard status; a scrolling log of the
     * list of "logged" timecard actions for the day.
     */
    @Override
    public View createView(Context ctx) {

        // The children are placed by id-based rules: header at the top, then tabs, action page,
        // last-update bar, empty message and summary list, each below the one before it.
        FooterLayout content = new FooterLayout(ctx);

        PageHeader header = new PageHeader(ctx, TextResources.getInstance().getText("timesheets.title"));
        header.setId(10101);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        header.setLayoutParams(lp);
        content.addView(header);

        content.addView(buildTabs(ctx));

        content.addView(buildContentView(ctx));
        content.addView(buildLastUpdateLayout(ctx));
        content.addView(buildEmptyLayout(ctx));
        content.addView(buildSummaryList(ctx));

        // The action tab was already checked in buildTabs, so this keeps the action page as the
        // selected tab after each build.
        tabGroup.check(R.id.tab_timesheet_action);
        return content;
    }

    @Override
    public void onHide() {
        super.onHide();
        // Removed together with the registration in onShow, so no sync results arrive while the
        // page is hidden.
        ServiceManager.getInstance().getGpsService().removeResultListener(this);
        // Stops the minute refresh while the page is not shown.
        cancelRefresh();

    }

    @Override
    public void onShow() {
        super.onShow();
        // Registers for sync results so onSyncResult can refresh the page while it is visible.
        ServiceManager.getInstance().getGpsService().addResultListener(this);
        NotificationHelper.cancel(5);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Skipped on the summary tab. Otherwise the page is refreshed so the layout can follow the
        // new orientation, which buildContentView checks.
        if (tabGroup.getCheckedRadioButtonId() == R.id.tab_timesheet_summary)
            return;
        PageNavigator.getInstance().refresh();
    }

    /**
     * Attaches a new summary adapter to the given list.
     */
    public void bindSummaryList(Context ctx, ListView list) {
        // Every adapter built here reads the same shared rows list, so a rebind keeps whatever
        // rows are already loaded.
        summaryAdapter = new SummaryAdapter(ctx);
        list.setAdapter(summaryAdapter);
    }

    /**
     * Constructs a unified table populated with the weekly weekly and daily
     * timecard summary records from the local biz store. The source data
     * represents weekly and daily aggregations populated by the server and
     * received as a down sync record set. These records are used to construct
     * the "original history portion of the table.
     */
    private void rebuildSummary(final boolean create) {
        // Clean the existing map before populate it with the current values. The rows list is
        // replaced on the UI thread.
        daysByKey.clear();
        // Rows are built into this local list and swapped into rows only on the UI thread, so the
        // adapter never reads a list that is half built.
        final ArrayList<ItemRef> newRows = new ArrayList<>();
        // Shifts are read newest first, which the backward walk over days below depends on.
        String order = "desc";
        AbstractCollection shifts = ServiceManager.getInstance().getPollingService()
                .queryPageSortedBy(Shift.SCHEMA, null, 0, "SHIFT_START_DATE", order);
        // With no shifts, no weekly records are read either, and the empty message is shown in
        // place of the list.
        if (shifts.size() == 0) {
            ServiceManager.getInstance().getUiProvider().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rows.clear();
                    summaryAdapter.notifyDataSetChanged();
                    applySummaryVisible(create);
                }
            });
        } else {
            /**
             * Create a unified table containing distinct day-week positioned sequentially.
             * distinct values by day which have shift records merged implicitly in as they
             * are encountered, so the table will have enough days in it
             * so that in addition to the last date that contains a shift record there
             * will be space in the initial days implicitly sliced if necessary to bring
             * the count up to an integral number of weeks
             */
            Date startDate = new Date();
            // startDate walks backward from today. Each new shift date first fills in empty days
            // from startDate down to just after that date, so the table has no missing days.
            for (Object entity : shifts) {
                Shift s = (Shift) entity;
                // Day keys end in "-1" and weekly keys end in "0". For the same date text, '-'
                // sorts below '0', so in descending order a weekly row comes just before that
                // day's row.
                String key = s.getDate()+ "-" + 1;
                // A further shift on a date already seen joins that day's collection, and no empty
                // days are filled.
                if (daysByKey.containsKey(key)) { // We already created the array.
                    daysByKey.get(key).getShift().add(s); // Just add the record...
                } else {
                    Date compareDate = DateUtil.parseDate(s.getDate());
                    // For example, with today as startDate and a shift three days back, days1 is
                    // 3: today and the two days before are added as empty, and startDate then
                    // moves to the day before the shift.
                    int days1 = DateUtil.daysBetween(startDate, compareDate);
                    for (int i = 0; i < days1; i++) { /// continue to populate with empty days in between.
                        String day = DateUtil.formatCompactGmt(startDate);
                        String dayKey = day + "-" + 1;
                        ItemRef item = new ItemRef(new ShiftCollection(), day);
                        daysByKey.put(dayKey, item);
                        startDate = DateUtil.yesterday(startDate);
                    }
                    // startDate moves to the day before this shift, ready to fill any gap before
                    // the next, older shift.
                    startDate = DateUtil.yesterday(compareDate);
                    ShiftCollection col = new ShiftCollection();
                    col.add(s);
                    ItemRef i = new ItemRef(col, s.getDate());
                    String dateKey = s.getDate() + "-" + 1;
                    daysByKey.put(dateKey, i);
                }
            }
            /// Insert the weekly summary records.
            AbstractCollection dwe = ServiceManager.getInstance().getPollingService()
                    .queryAll(WeeklySummary.SCHEMA);

            // Sorted, so first() is the earliest weekly start date. That date bounds how far back
            // the empty days are filled.
            TreeSet<String> indexes = new TreeSet<>();
            for (Object entity : dwe) {
                WeeklySummary d = (WeeklySummary) entity;
                indexes.add(d.getStartDate());
                // Each weekly record is keyed by its end date, which places it next to that day in
                // the sorted map.
                String key = d.getEndDate() + "" + 0; // Append a zero to get the first item and notice that it is a weekly summary.
                ItemRef ref = new ItemRef(d, d.getEndDate());
                daysByKey.put(key, ref);
            }

            // fill the additional (empty) weeks (none without weekly records):
            Date sDate = indexes.isEmpty() ? null : DateUtil.parseDate(indexes.first());
            /// Calculate the number of days between the earliest weekly record and the last filled date.
            int total = sDate == null ? -1 : DateUtil.daysBetween(startDate, sDate);
            // total is -1 when there are no weekly records, so the loop below adds nothing.
            // Otherwise it adds total + 1 empty days from startDate backward, so for example total
            // 6 adds 7 days. l only offsets the loop index.
            int l = daysByKey.size();
            /// Fill the remaining dates with empty values.
            for (int i = l; i <= l + total; i++) {
                String day = DateUtil.formatCompactGmt(startDate);
                String key = day + "-" + 1;
                ItemRef item = new ItemRef(new ShiftCollection(), day);
                daysByKey.put(key, item);
                startDate = DateUtil.yesterday(startDate);
            }
            // Descending key order puts the newest date first, and each weekly total just above
            // the row of its end date.
            for (String key : daysByKey.descendingKeySet()) {
                newRows.add(daysByKey.get(key));
            }
            ServiceManager.getInstance().getUiProvider().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread: the bar follows the same rule as in bindLastUpdate,
                    // then the rows are replaced and the adapter is told to redraw.
                    bindLastUpdate(!create);
                    rows.clear();
                    rows.addAll(newRows);
                    summaryAdapter.notifyDataSetChanged();
                }
            });
        }
    }
    @Override
    public void onSyncResult(final SyncTask.SyncResult result) {
        // Ignored while the summary tab is checked.
        if (tabGroup.getCheckedRadioButtonId() == R.id.tab_timesheet_summary)
            return;
        // Only results that report a consent or timecard change cause a refresh, and a null result
        // is ignored.
        if ((result != null) && (result.isConsentChanged() || result.isTimeCardsChanged())) {
            if (worker != null) {
                // The managed worker is reloaded by id, so the refreshed page reads its latest
                // status through loadCurrentAction.
                worker = (ManagedWorker) ServiceManager.getInstance().getPollingService()
                        .findByKey(ManagedWorker.SCHEMA, worker.getId());
            }
            PageNavigator.getInstance().refresh();
        }
    }
}
