/*
 * Shows a job's actions one at a time as a bubble above a rotary dial. buildView stacks the
 * header, the job title, the current action row and a DialView. The dial calls onRotate, which
 * moves the inherited selectedIndex one step and refills that same row view in place. buildRow
 * fills the row with the job name and icons for the form and follow-up actions, then a description
 * line, then a timer button beside a scrolling action name. The row is held in a static field, so
 * buildView must run before onRotate, and the most recently built page owns that field.
 */
package app.job;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.resources.AndroidFontManager;
import app.resources.TextResources;
import app.util.FlurryUtil;
import app.util.UiUtil;
import app.util.UserSettings;

import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.BaseViewController;
import com.brasatix.device.ui.Dimens;
import com.brasatix.device.ui.DialView;
import com.brasatix.device.ui.FooterLayout;
import com.brasatix.device.ui.PageHeader;
import com.brasatix.ffm.R;

import java.util.AbstractCollection;

/**
 *
 *  Job action controller, lists all the actions for a job in a rotary view.
 *
**/
public class JobActionFlipper extends JobActionController implements DialView.OnRotateListener {
    /**
     * Shared by every instance, so onRotate refills whichever row the most recent buildView
     * created.
     */
    private static View currentView;

    public JobActionFlipper(Job job) {
        super(job);
    }

    /**
     * Builds or refills one action row. When convertView is given, its children are cleared and
     * rebuilt on the same object, so the row keeps its id and its place on the page, which
     * onRotate relies on. The selected flag decides the description text, the timer icon and
     * whether the button responds to taps.
     */
    private View buildRow(Context context, JobAction action, boolean selected, View convertView) {
        // 40 scaled to pixels, used as the side margins of the dividers and as the padding of the
        // bottom container.
        int margin = UiUtil.scaleIntToPixels(40);
        LinearLayout layout;
        if (convertView != null) {
            layout = (LinearLayout) convertView;
            // The old children are dropped without a layout request; onRotate calls invalidate
            // after the rebuild.
            layout.removeAllViewsInLayout();
        } else {
            layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        }
        layout.setBackgroundResource(R.drawable.common_action_bubble);

        TextView view = new TextView(context);
        // The top line shows the job's NAME field, not the action's, so it reads the same after
        // every rotation.
        view.setText(job.getString("NAME"));
        AndroidFontManager.getInstance().applyToTextView(view, "jobaction.jobname.title");
        view.setSingleLine();
        view.setEllipsize(TruncateAt.END);
        view.setGravity(Gravity.CENTER_HORIZONTAL);

        // Show icons for the form, call, web and print actions at the right
        AbstractCollection actions = parseActionKeys(action);
        // The icon strip is built when parseActionKeys returns a collection or the action has a
        // form id, even if the show.forms setting later hides the form icon. Otherwise the name
        // alone is padded to the left.
        if (null != actions || 0 != action.getFormId()) {
            // Create to show icon and job action name in a single line.
            LinearLayout thisRowTwoLayout = new LinearLayout(context);
            thisRowTwoLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            thisRowTwoLayout.setOrientation(LinearLayout.HORIZONTAL);

            // Add a small aligned icon if job action has a form.
            if (0 != action.getFormId() && UserSettings.getBoolean("show.forms", false)) {
                ImageView icon = new ImageView(context);
                icon.setImageResource(R.drawable.common_form);
                icon.setPadding(Dimens.ICON_PADDING, 0, Dimens.ICON_PADDING, 0);
                thisRowTwoLayout.addView(icon);
            }

            if (null != actions) {
                if (actions.contains("CALL")) {
                    ImageView icon = new ImageView(context);
                    icon.setImageResource(R.drawable.common_ph);
                    icon.setPadding(Dimens.ICON_PADDING, 0, Dimens.ICON_PADDING, 0);
                    thisRowTwoLayout.addView(icon);
                }
                if (actions.contains("WEB")) {
                    ImageView icon = new ImageView(context);
                    icon.setImageResource(R.drawable.common_web);
                    icon.setPadding(Dimens.ICON_PADDING, 0, Dimens.ICON_PADDING, 0);
                    thisRowTwoLayout.addView(icon);
                }
                if (actions.contains("PRINT")) {
                    ImageView icon = new ImageView(context);
                    icon.setImageResource(R.drawable.common_printer);
                    icon.setPadding(Dimens.ICON_PADDING, 0, Dimens.ICON_PADDING, 0);
                    thisRowTwoLayout.addView(icon);
                }
            }

            RelativeLayout thisRowOneLayout = new RelativeLayout(context);
            thisRowOneLayout.setPadding(Dimens.MEDIUM_PADDING, Dimens.SMALL_PADDING, Dimens.SMALL_PADDING, 0);

            RelativeLayout.LayoutParams icon_params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            icon_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            icon_params.setMargins(0, Dimens.TOP_MARGIN, Dimens.MEDIUM_PADDING, 0);
            // The strip needs an id so that the name below can be placed LEFT_OF it. The constant
            // is used here only as that id value.
            thisRowTwoLayout.setId(RelativeLayout.ALIGN_PARENT_RIGHT);
            thisRowOneLayout.addView(thisRowTwoLayout, icon_params);

            RelativeLayout.LayoutParams labelNameParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT);
            // Keeps the job name from running under the icons; a long name is cut with an ellipsis
            // at the end instead.
            labelNameParams.addRule(RelativeLayout.LEFT_OF, thisRowTwoLayout.getId());   //Right offset - Marquee
            thisRowOneLayout.addView(view, labelNameParams);

            layout.addView(thisRowOneLayout);
        } else {
            // Position the job action name to the extreme left.
            view.setPadding(Dimens.SMALL_PADDING, Dimens.SMALL_PADDING, Dimens.SMALL_PADDING, 0);
            layout.addView(view);
        }

        ImageView horizontalDivider = buildDivider(context, true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        // These params are reused for the second divider, so both dividers get the same side
        // margins.
        params.setMargins(margin, 0, margin, 0);
        layout.addView(horizontalDivider, params);

        view = new TextView(context);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        view.setTextColor(Color.BLACK);
        AndroidFontManager.getInstance().applyToTextView(view, "jobaction.time.title");
        view.setText(getActionDescription(action, selected));
        layout.addView(view);

        horizontalDivider = buildDivider(context, true);
        layout.addView(horizontalDivider, params);

        final LinearLayout horizontalContainer = new LinearLayout(context);
        horizontalContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        horizontalContainer.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        horizontalContainer.setPadding(margin, 0, margin, margin);
        ImageButton button = new ImageButton(context);
        // Only a selected row gets a click listener. The action travels in the tag, and the
        // listener casts it back and hands it to executeAction. An unselected row shows a button
        // that does nothing when tapped.
        if (selected) {
            button.setTag(action);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    executeAction((JobAction) view.getTag());
                }
            });
        }
        // The icon depends on the action's TIMER_OPTIONS_ID and on selected, so the same action
        // can look different when it is not clickable.
        button.setImageResource(getTimerIconRes(action.getInt("TIMER_OPTIONS_ID"), selected));
        // Color 0 is fully transparent, so only the icon is visible.
        button.setBackgroundColor(0);
        LinearLayout buttonContainer = new LinearLayout(context);

        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        imgParams.gravity = Gravity.CENTER;
        buttonContainer.addView(button, imgParams);

        // Place the timer button in the middle.
        params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT, .7f);
        params.gravity = Gravity.CENTER;
        horizontalContainer.addView(buttonContainer, params);

        // A non-landscape divider separates the timer button from the action name in the bottom
        // row.
        horizontalContainer.addView(buildDivider(context, false));

        // Always reports focus so that the marquee keeps scrolling
        TextView actionName = new TextView(context) {
            @Override
            public boolean isFocused() {
                return true;
            }

            @Override
            public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
                // Loss of focus is swallowed, so the view never learns it is unfocused and the
                // marquee keeps going; gained focus passes through as usual.
                if (focused) {
                    super.onFocusChanged(focused, direction, previouslyFocusedRect);
                }
            }

            @Override
            public void onWindowFocusChanged(boolean hasWindowFocus) {
                // Window focus works the same way: losing it is not passed on, so switching
                // windows does not stop the scroll.
                if (hasWindowFocus) {
                    super.onWindowFocusChanged(hasWindowFocus);
                }
            }
        };

        actionName.setTextColor(Color.BLACK);
        actionName.setGravity(Gravity.CENTER);
        actionName.setPadding(Dimens.SMALL_PADDING, 0, 0, 0);
        actionName.setSingleLine(true);
        // A limit of -1 repeats the marquee without end.
        actionName.setMarqueeRepeatLimit(-1);
        actionName.setHorizontallyScrolling(true);
        actionName.setEllipsize(TruncateAt.MARQUEE);
        AndroidFontManager.getInstance().applyToTextView(actionName, "jobaction.actionname.title");
        actionName.setText(action.getName());

        // Weights .7 and .3 share the bottom row between the timer button container and this name.
        params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, .3f);
        params.gravity = Gravity.CENTER;
        horizontalContainer.addView(actionName, params);

        layout.addView(horizontalContainer);
        return layout;
    }

    /**
     * landscape picks the horizontal divider used between the row's sections. false gives the
     * separator placed inside the bottom row.
     */
    private ImageView buildDivider(Context context, boolean landscape) {
        ImageView horizontalDivider = new ImageView(context);
        horizontalDivider.setBackgroundResource(landscape ? R.drawable.job_action_hor_divider : R.drawable.common_divider_2);
        return horizontalDivider;
    }

    /**
     * Stacks the page from the top down: header, job title, action row, dial. Each view is placed
     * with a RelativeLayout BELOW rule on the one before it, which is why each gets an id from
     * nextId before the next view is added.
     */
    protected View buildView(Context context) {
        FlurryUtil.logEvent("JA.Wheel.Load");
        RelativeLayout page = new RelativeLayout(context);
        // Children may draw past their bounds. bringToFront at the end makes the action row draw
        // after the dial.
        page.setClipChildren(false);
        PageHeader header = new PageHeader(context, TextResources.getInstance().getText("jobs.actions.title"), true);
        header.setId(nextId());

        RelativeLayout.LayoutParams headerViewParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        headerViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        page.addView(header, headerViewParams);

        TextView labelView = new TextView(context);
        labelView.setId(nextId());
        labelView.setSingleLine();
        labelView.setEllipsize(TruncateAt.END);
        labelView.setText(job.getTitle());
        AndroidFontManager.getInstance().applyToTextView(labelView, "jobaction.header.title");
        labelView.setGravity(Gravity.CENTER_HORIZONTAL);

        RelativeLayout.LayoutParams titleViewParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        titleViewParams.addRule(RelativeLayout.BELOW, header.getId());
        page.addView(labelView, titleViewParams);

        JobAction action;
        boolean selected = true;
        // A pending active action takes precedence: the index moves to it, and it is clickable
        // only when repeatable. A non-repeatable active action is therefore shown without a
        // working button.
        if (job.getActiveAction() != null) {
            selectedIndex = indexOfAction(job.getActiveAction());
            action = job.getActiveAction();
            selected = job.getActiveAction().isRepeatable();
        } else if (selectedIndex < 0) {
            // Nothing is pending: the first action is shown, clickable only if it is enabled.
            selectedIndex = 0;
            action = ((JobActionEntry) jobActions.get(selectedIndex)).getAction();
            selected = ((JobActionEntry) jobActions.get(selectedIndex)).isSelected();
        } else {
            // An index kept from an earlier rotation is reused, and the row stays clickable
            // whatever the entry's own selected flag says.
            action = ((JobActionEntry) jobActions.get(selectedIndex)).getAction();
        }

        // There is no view to reuse yet, so a fresh row is created and kept in the static field
        // for onRotate.
        currentView = buildRow(context, action, selected, null);
        currentView.setId(nextId());

        RelativeLayout.LayoutParams actionViewImageParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        actionViewImageParams.addRule(RelativeLayout.BELOW, labelView.getId());
        page.addView(currentView, actionViewImageParams);

        // The dial gets 360 split evenly by the number of actions, using integer division: 4
        // actions give 90 per step, 7 give 51.
        DialView dialView = new DialView(context, this, 360 / jobActions.size());
        RelativeLayout.LayoutParams dialImageViewParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        dialImageViewParams.addRule(RelativeLayout.BELOW, currentView.getId());
        page.addView(dialView, dialImageViewParams);
        currentView.bringToFront();

        return new FooterLayout(context, page, null, null, -3);
    }

    /**
     * Moves selectedIndex one step with wrap-around and refills the shared row for the new entry,
     * using that entry's own selected flag. With 3 actions, clockwise from 2 resets to -1 and then
     * increments to 0. Counter-clockwise from 0 sets 3 and then decrements to 2.
     */
    public void onRotate(boolean clockwise) {
        try {
            if (clockwise) {
                if (selectedIndex >= jobActions.size() - 1) {
                    selectedIndex = -1;
                }
                selectedIndex++;
            } else {
                if (selectedIndex <= 0) {
                    selectedIndex = jobActions.size();
                }
                selectedIndex--;
            }

            JobActionEntry entry = (JobActionEntry) jobActions.get(selectedIndex);
            // Passing currentView as convertView refills the row already on the page instead of
            // creating a new one. NativeActivity.instance supplies the context because none is
            // passed in.
            buildRow(NativeActivity.instance, entry.getAction(), entry.isSelected(), currentView);
            currentView.invalidate();
        } catch (Exception e) {
            BaseViewController.log2.error("JobActionFlipperController", "Error while resetting the rotary view...");
        }
    }
}
