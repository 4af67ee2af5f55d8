/*
 * Builds the timesheet screen: a two-tab bar, and an action panel that stacks an icon, the
 * worker's name, today's date and a row of action buttons. Switching tabs toggles between
 * actionView and summaryList, and choosing the summary tab submits a TimesheetSummaryTask through
 * the UI provider. buildContentView assigns actionView and calls buildActionList. That method
 * reloads currentAction, keeps the visible entries of actions and makes each one a button through
 * buildActionButton. Every button shares clickHandler and carries its action as its tag.
 */
package app.timecard;

import app.util.StringUtil;
import app.util.UiUtil;
import app.util.UserSettings;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brasatix.device.ApplicationController;
import com.brasatix.device.ui.Dimens;
import com.brasatix.device.ui.FooterLayout;
import com.brasatix.ffm.R;

import java.util.Date;

import app.di.ServiceManager;
import app.resources.AndroidColorManager;
import app.resources.AndroidFontManager;
import app.resources.TextResources;
import app.sync.TimesheetSummaryTask;
import app.util.DateUtil;

public class TimesheetTab extends TimesheetController {
    /**
     * Inflates the tab bar, labels and styles its two radio buttons, selects the actions tab and
     * installs the listener that switches panels; the view is kept in tabsLayout and returned.
     */
    @Override
    public View buildTabs(Context mContext) {
        // The view is inflated with no parent, so the root's layout params from XML are not kept;
        // the params set below supply them, tied by a rule to the view with id 10101.
        tabsLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.tab_timesheet_summary_list_layout, null, true);
        RelativeLayout.LayoutParams defaultParams = new RelativeLayout.LayoutParams(-1, -2);
        defaultParams.addRule(3, 10101);
        tabsLayout.setLayoutParams(defaultParams);
        ((RadioButton) this.tabsLayout.findViewById(R.id.tab_timesheet_action)).setText(TextResources.getInstance().getText("jobs.actions"));
        ((RadioButton) this.tabsLayout.findViewById(R.id.tab_timesheet_summary)).setText(TextResources.getInstance().getText("jobs.summary"));
        this.tabGroup = (RadioGroup) this.tabsLayout.findViewById(R.id.radio_tabs);
        LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(-1, 30);
        this.tabGroup.setLayoutParams(tabParams);
        RadioButton appTab = (RadioButton) this.tabsLayout.findViewById(R.id.tab_timesheet_action);
        RadioButton summaryTab = (RadioButton) this.tabsLayout.findViewById(R.id.tab_timesheet_summary);
        float dimens = mContext.getResources().getDimension(R.dimen.dim_timesheet_summary_text_size_feature);
        appTab.setTextSize(dimens);
        summaryTab.setTextSize(dimens);
        // ColorStateList returns the color of the first state set that a view matches, so a view
        // matching both sets shows the first color; both tabs share this one list.
        ColorStateList stateList = new ColorStateList(new int[][]{new int[]{16842908}, new int[]{16842910}}, new int[]{Color.parseColor("#000000"), Color.parseColor("#b2bfc8")});
        appTab.setTextColor(stateList);
        summaryTab.setTextColor(stateList);
        // The tab is checked before the listener is attached, so this first selection fires no
        // callback.
        this.tabGroup.check(R.id.tab_timesheet_action);
        this.tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The listener reads actionView and summaryList when a tab changes, so both must
                // be assigned by then; buildContentView assigns actionView.
                if (checkedId == R.id.tab_timesheet_action) {
                    actionView.setVisibility(View.VISIBLE);
                    summaryList.setVisibility(View.GONE);
                } else if (checkedId == R.id.tab_timesheet_summary) {
                    actionView.setVisibility(View.GONE);
                    summaryList.setVisibility(View.VISIBLE);
                    String mWaitMessage = TextResources.getInstance().getText("pleasewait.title");
                    // A new task is submitted on every switch to the summary tab, carrying the
                    // localized wait text and syncCallback.
                    ServiceManager.getInstance().getUiProvider().submit(new TimesheetSummaryTask(mWaitMessage, syncCallback));
                }
            }
        });
        return tabsLayout;
    }
    
    /**
     * Builds the horizontal row of action buttons for the current state after refreshing
     * currentAction, and schedules a refresh once the row is complete.
     */
    protected LinearLayout buildActionList(Context mContext) {
        // This must run before the loop, since isSeen is checked against the currentAction it
        // loads.
        loadCurrentAction();
        // When setting 100074 is false, ids 2 and 3 are left out; the setting defaults to true, so
        // they show unless it is set.
        boolean timesheetbreaksflag = UserSettings.getBoolean("100074", true);
        LinearLayout mActionList = new LinearLayout(mContext);
        mActionList.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        mActionList.setOrientation(LinearLayout.HORIZONTAL);
        // Walks indexes 4 down to 1, so actions[4] is added first and sits leftmost; index 0 is
        // never read, and the array needs at least five entries.
        for (int actionIndex = 4; actionIndex >= 1; actionIndex--) {
            if (this.actions[actionIndex].isSeen(currentAction)) {
                TimecardAction action = this.actions[actionIndex];
                // The filter uses the action's id, not its index: with timesheetbreaksflag false
                // and visible ids 4, 3 and 1, only the buttons for 4 and 1 are added.
                if (timesheetbreaksflag || !(action.getId() == 2 || action.getId() == 3)) {
                    LinearLayout.LayoutParams params;
                    if (action.getId() == 4) {
                        params = new LinearLayout.LayoutParams(150, -2); // This extra bit increases the size of the 'End shift' button.
                    } else {
                        params = new LinearLayout.LayoutParams(-2, -2);
                    }
                    mActionList.addView(buildActionButton(mContext, action), params);
                }
            }
        }
        scheduleRefresh();
        return mActionList;
    }
    
    /**
     * Builds the action panel with its parts stacked vertically and wraps it for scrolling in
     * landscape, then stores it as actionView and returns it.
     */
    @Override
    protected View buildContentView(Context mContext) {
        String watchShift = null;
        int orientation = mContext.getResources().getConfiguration().orientation;
        LinearLayout mLayout = new LinearLayout(mContext);
        // footerView starts as an alias of mLayout, so views added through it land in mLayout
        // until landscape replaces it with the wrapper.
        ViewGroup footerView = mLayout;
        footerView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        mLayout.setGravity(1);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        ImageView mImageView = new ImageView(mContext);
        mImageView.setImageResource(R.drawable.shift_icon);
        mImageView.setPadding(0, Dimens.padding, 0, 0);
        mImageView.setLayoutParams(new LinearLayout.LayoutParams(55, 50));
        footerView.addView(mImageView);
        // A set worker's display name wins; otherwise the session's preferred name is used, or
        // "Last, First" when that is blank.
        if (this.worker != null) {
            watchShift = this.worker.getDisplayName();
        } else {
            watchShift =  ApplicationController.getInstance().getSession().getPreferredName();
            if (StringUtil.isBlank(watchShift)) {
                watchShift = ApplicationController.getInstance().getSession().getLastName() + ", " + ApplicationController.getInstance().getSession().getFirstName();
            }
            // Trimming and then dropping one comma at either end handles an empty name part: last
            // name Silva with an empty first name gives "Silva, ", then "Silva,", then "Silva".
            watchShift = watchShift.trim();
            if (watchShift.startsWith(",")) {
                watchShift = watchShift.substring(1);
            }
            if (watchShift.endsWith(",")) {
                watchShift = watchShift.substring(0, watchShift.length() - 1);
            }
        }
        // Only the worker branch can leave the name null; in that case no name row is added.
        if (watchShift != null) {
            TextView workretView = new TextView(mContext);
            AndroidFontManager.getInstance().applyToTextView(workretView, "timesheet.name.nt");
            workretView.setGravity(Gravity.CENTER_HORIZONTAL);
            workretView.setText(watchShift);
            footerView.addView(workretView);
        }
        TextView descView = new TextView(mContext);
        descView.setText(DateUtil.formatDate(new Date()));
        descView.setGravity(Gravity.CENTER_HORIZONTAL);
        AndroidFontManager.getInstance().applyToTextView(descView, "timesheet.date.nt");
        descView.setTextColor(AndroidColorManager.getInstance().getColor("timesheet.date"));
        footerView.addView(descView);
        footerView.addView(buildActionList(mContext));
        RelativeLayout.LayoutParams defaultParams = new RelativeLayout.LayoutParams(-1, -1);
        defaultParams.addRule(3, R.id.tab_view_timesheet_layout);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the content scrolls inside a footer layout
            ScrollView scrollView = new ScrollView(mContext);
            // The vertical layout goes into the ScrollView before footerView is repointed, so the
            // FooterLayout holds both the scroll view and the content.
            scrollView.addView(footerView);
            footerView = new FooterLayout(mContext, scrollView);
        }
        // The id and params go on the outermost view, so in landscape actionView is the wrapper
        // and hiding it hides the whole panel.
        footerView.setId(13131);
        footerView.setLayoutParams(defaultParams);
        this.actionView = footerView;
        return footerView;
    }
    
    /**
     * Builds one clickable button whose look depends on the action id; actions that have a form
     * come back wrapped in a frame.
     */
    protected View buildActionButton(Context mContext, TimecardAction action) {
        // Ids other than 1 to 4 keep these defaults, which gives empty text lines and no icon.
        String trueMessage = "";
        String falseMessage = "";
        int imageId = 0;
        if (action.getId() == 1) {
            imageId = R.drawable.common_start;
            falseMessage = action.getName();
            trueMessage = TextResources.getInstance().getText("timecardaction.button.text") + " " + action.getName();
        } else if (action.getId() == 4) {
            imageId = R.drawable.common_stop;
            falseMessage = TextResources.getInstance().getText("timecardaction.button.current.shift");
            // The elapsed text is computed once here, so the button shows the value as of its
            // build; the break button passes 2 instead of 1.
            trueMessage = formatElapsed(1);
        } else if (action.getId() == 2) {
            // Id 2 takes a simpler path: a single text view with the icon above the name, returned
            // without the shared layout below.
            TextView mTextView = new TextView(mContext);
            mTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.common_pause, 0, 0);
            mTextView.setText(action.getName());
            mTextView.setTextColor(Color.BLACK);
            mTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            mTextView.setEllipsize(TextUtils.TruncateAt.END);
            mTextView.setSingleLine();
            String fontAppId4 = "timesheet.shift.nt";
            AndroidFontManager.getInstance().applyToTextView(mTextView, fontAppId4);
            mTextView.setClickable(true);
            mTextView.setFocusable(true);
            mTextView.setOnClickListener(this.clickHandler);
            mTextView.setPadding(Dimens.padding, Dimens.innerPadding, Dimens.padding, Dimens.padding);
            // Storing the action as the tag keeps it reachable from the view that clickHandler
            // receives.
            mTextView.setTag(action);
            StateListDrawable mDrawable = new StateListDrawable();
            mDrawable.addState(new int[]{16842908}, mContext.getResources().getDrawable(R.drawable.common_right_button_bgrd_selected));
            mDrawable.addState(new int[]{16842919}, mContext.getResources().getDrawable(R.drawable.common_right_button_bgrd_selected));
            mDrawable.addState(new int[]{0}, mContext.getResources().getDrawable(R.drawable.common_right_button_bgrd));
            mTextView.setBackgroundDrawable(mDrawable);
            // An action with a form (FORM_ID not 0) gets the frame; others are returned as they are.
            return action.getFormId() != 0 ? wrapWithFrame(mContext, mTextView) : mTextView;
        } else if (action.getId() == 3) {
            imageId = R.drawable.common_stop;
            falseMessage = TextResources.getInstance().getText("timecardaction.button.current.break");
            trueMessage = formatElapsed(2);
        }
        RelativeLayout mLayout = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams defaultParams = new RelativeLayout.LayoutParams(-2, -2);
        mLayout.setLayoutParams(defaultParams);
        mLayout.setClickable(true);
        mLayout.setFocusable(true);
        mLayout.setOnClickListener(this.clickHandler);
        mLayout.setTag(action);
        StateListDrawable mDrawable = new StateListDrawable();
        mDrawable.addState(new int[]{16842908}, mContext.getResources().getDrawable(R.drawable.shift_button_bgrd_selected));
        mDrawable.addState(new int[]{16842919}, mContext.getResources().getDrawable(R.drawable.shift_button_bgrd_selected));
        mDrawable.addState(new int[]{0}, mContext.getResources().getDrawable(R.drawable.shift_button_bgrd));
        mLayout.setBackgroundDrawable(mDrawable);
        mLayout.requestFocus();
        String Text1 = falseMessage;
        String Text2 = trueMessage;
        TextView text1View = new TextView(mContext);
        text1View.setTextColor(Color.BLACK);
        text1View.setText(Text1);
        text1View.setSingleLine();
        text1View.setEllipsize(TextUtils.TruncateAt.END);
        String fontAppId = "timesheet.shift.nt";
        AndroidFontManager.getInstance().applyToTextView(text1View, fontAppId);
        String label = "Terminar Turno";
        // Caps the first line's width at the measured width of "Terminar Turno" in the font just
        // applied, so longer text ends in an ellipsis.
        text1View.setMaxWidth((int) text1View.getPaint().measureText(label));
        TextView text2View = new TextView(mContext);
        text2View.setTextColor(Color.BLACK);
        text2View.setText(Text2);
        String fontAppId3 = "timesheet.desc";
        AndroidFontManager.getInstance().applyToTextView(text2View, fontAppId3);
        ImageView v2 = new ImageView(mContext);
        // The fixed ids 11 and 12 let the relative rules below place each view after the previous
        // one; they need only be unique inside mLayout.
        v2.setId(12);
        v2.setBackgroundResource(R.drawable.divider_thick);
        RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(-2, -2);
        relParams.addRule(9);
        View v1;
        // The start action gets a plain image; the others get a text view that shows the name with
        // the icon drawn above it.
        if (action.getId() == 1) {
            v1 = new ImageView(mContext);
            v1.setId(11);
            ((ImageView) v1).setImageResource(imageId);
            v1.setPadding(Dimens.innerPadding, Dimens.innerPadding, Dimens.padding, Dimens.innerPadding);
            relParams.addRule(15);
        } else {
            v1 = new TextView(mContext);
            v1.setId(11);
            TextView shiftView = (TextView) v1;
            shiftView.setTextColor(Color.BLACK);
            shiftView.setGravity(Gravity.CENTER_HORIZONTAL);
            // The name is parsed as HTML, so markup in it is rendered rather than shown literally.
            shiftView.setText(Html.fromHtml(action.getName()));
            label = "Terminar Turno";
            shiftView.setMaxWidth((int) shiftView.getPaint().measureText(label));
            shiftView.setSingleLine();
            shiftView.setEllipsize(TextUtils.TruncateAt.END);
            fontAppId = "timesheet.shift.nt";
            AndroidFontManager.getInstance().applyToTextView(shiftView, fontAppId);
            v1.setPadding(Dimens.padding, Dimens.innerPadding, Dimens.endPadding, Dimens.padding);
            // An imageId of 0 sets no drawable, so unknown ids show the name alone.
            shiftView.setCompoundDrawablesWithIntrinsicBounds(0, imageId, 0, 0);
        }
        mLayout.addView(v1, relParams);
        // Each child gets its own new params object, so rules added for one view do not carry over
        // to the next.
        relParams = new RelativeLayout.LayoutParams(-2, -2);
        relParams.addRule(1, v1.getId());
        relParams.addRule(15);
        mLayout.addView(v2, relParams);
        LinearLayout subLayout = new LinearLayout(mContext);
        subLayout.setOrientation(LinearLayout.VERTICAL);
        subLayout.setGravity(Gravity.LEFT);
        subLayout.addView(text1View);
        subLayout.addView(text2View);
        if (action.getId() == 3) {
            subLayout.setPadding(Dimens.padding, 0, UiUtil.scaleIntToPixels(50), 0);
        } else {
            subLayout.setPadding(Dimens.padding, 0, Dimens.padding, 0);
        }
        relParams = new RelativeLayout.LayoutParams(-2, -2);
        relParams.addRule(1, v2.getId());
        relParams.addRule(15);
        relParams.addRule(14);
        mLayout.addView(subLayout, relParams);
        return action.getFormId() != 0 ? wrapWithFrame(mContext, mLayout) : mLayout;
    }
}
