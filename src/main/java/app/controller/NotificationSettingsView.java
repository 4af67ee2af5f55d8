/*
 * Builds the notification settings screen: a header above a scrolling list with start-of-shift and
 * end-of-shift rows, plus start-of-break and end-of-break rows when a stored setting is on. Each
 * row has a checkbox that turns its notification on or off and shows or hides a submenu. The
 * submenu holds a time label and a button that opens a 24-hour time picker. Rows talk to the
 * inherited controller by type number: 1 start shift, 4 end shift, 2 start break, 3 end break. The
 * controller methods record enabled state and time, and a picked time flows back through
 * setNotificationTime and then updateTimeLabel.
 */
package app.controller;

import app.util.StringUtil;
import app.util.UserSettings;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import app.resources.TextResources;
import com.brasatix.device.ui.FooterLayout;
import com.brasatix.device.ui.PageHeader;
import com.brasatix.ffm.R;

public class NotificationSettingsView extends NotificationSettingsController {

    /**
     * The time buttons are kept as fields so their anonymous focus listeners can reach them when
     * focus changes.
     */
    Button startTimeButton;
    Button endTimeButton;
    Button startBreakButton;
    Button endBreakButton;
    /**
     * Read from resources once in createView; Context.getColor(int) needs API level 23 or later.
     */
    private int orangeColor;

    /**
     * All state the rows share, such as selectedType, the picking flags and the menu fields, lives
     * in the controller superclass.
     */
    public NotificationSettingsView(Context context) {
        super(context);
    }

    @Override
    public View createView(Context context) {
        // The inflater is created on the first call only and reused when createView runs again.
        viewContext = context;
        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }

        final LinearLayout contentArea = new LinearLayout(context);
        contentArea.setOrientation(LinearLayout.VERTICAL);

        final PageHeader sectionHeader = new PageHeader(context, TextResources.getInstance().getText("notifications.title"), true);
        contentArea.addView(sectionHeader);

        final LinearLayout menuArea = new LinearLayout(context);
        menuArea.setOrientation(LinearLayout.VERTICAL);

        final ScrollView scrollView = new ScrollView(context);
        // Both dimensions are -1, the value of MATCH_PARENT, so the scroll view fills the space
        // under the header.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, -1);
        scrollView.setLayoutParams(scrollParams);

        contentArea.addView(scrollView);
        scrollView.addView(menuArea);

        // Clears every picking flag so a selection left from an earlier build of this screen
        // cannot carry over.
        pickingStartShift = pickingStartBreak = pickingEndShift = pickingEndBreak = false;

        // Each row is built from two inflated layouts: a menu with a label and a checkbox, and a
        // submenu with a subtitle, a time label and a picker button.
        startShiftMenu = (LinearLayout) inflater.inflate(R.layout.notifications_menu, null);
        startShiftMenu.setBackgroundColor(Color.parseColor("#F0F0F0"));

        final TextView startShiftTitle = (TextView) startShiftMenu.findViewById(R.id.notification_menu_item_label);
        // The three leading spaces indent the title text inside its label.
        startShiftTitle.setText("   " + TextResources
            .getInstance().getText("notifications.start.shift.title"));

        startShiftSubmenu = (LinearLayout) inflater.inflate(R.layout.notifications_submenu, null);
        startShiftSubmenu.setBackgroundColor(Color.parseColor("#F0F0F0"));
        startShiftTimeLabel = (TextView) startShiftSubmenu
            .findViewById(R.id.notification_timePickerlabel);

        final TextView startShiftSubtitle = (TextView) startShiftSubmenu
            .findViewById(R.id.notification_submenu_item_label);

        startShiftSubtitle.setText(TextResources
            .getInstance().getText("notifications.start.shift.timer.subtitle"));

        final RelativeLayout.LayoutParams startShiftParams =
            (RelativeLayout.LayoutParams) startShiftSubtitle.getLayoutParams();

        // Layout params are in pixels, so the subtitle sits flush at the top with a 4-pixel right
        // margin.
        startShiftParams.topMargin = 0;
        startShiftParams.rightMargin = 4;
        startShiftSubtitle.setLayoutParams(startShiftParams);

        startTimeButton = (Button) startShiftSubmenu
            .findViewById(R.id.notification_timePickerButton);

        orangeColor = context.getColor(R.color.orange);

        startTimeButton.setFocusable(true);
        // While focused, the button shows the selected drawable. Otherwise it goes back to the
        // default state drawable.
        startTimeButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                startTimeButton.setBackgroundColor(orangeColor);

                startTimeButton.setBackgroundResource(
                    hasFocus ? R.drawable.common_right_button_bgrd_selected :
                        R.drawable.button_state);
            }
        });

        startTimeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View addl) {
                // The listener below writes to selectedType, not to the constant, so every button
                // must set selectedType before it opens its own dialog.
                selectedType = 1;
                // Exactly one picking flag is true at a time, and it marks the row whose dialog is
                // open.
                pickingStartShift = true;
                pickingStartBreak = false;
                pickingEndShift = false;
                pickingEndBreak = false;
                // The current time text is split at the colon to seed the dialog, so "07:30" opens
                // it at hour 7, minute 30. Text without a colon or with non-digits makes parseInt
                // throw.
                String time = getTimeText(1);
                String[] parts = StringUtil.splitByAnyChar(time, ":");
                int hour = Integer.parseInt(parts[0]);
                int minute = Integer.parseInt(parts[1]);
                // The last argument, true, puts the picker in 24-hour mode. It uses the dark
                // device theme.
                final TimePickerDialog dlg = new TimePickerDialog(addl.getContext(),
                    AlertDialog.THEME_DEVICE_DEFAULT_DARK,
                    new TimePickerDialog.OnTimeSetListener() {

                        @Override
                        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                            // The result is written to the shared selectedType row, not to a
                            // captured number. If another row's picker opened in between, the
                            // result would land on that row.
                            pickedHour = hour;
                            pickedMinute = minute;
                            String time = NotificationSettingsController.padTwoDigits(pickedHour)
                                + ":" + NotificationSettingsController.padTwoDigits(pickedMinute);

                            setNotificationTime(selectedType, time);
                            updateTimeLabel();
                        }
                    },
                    hour, minute, true);

                dlg.setCustomTitle(createTimePickerTitle());
                dlg.show();
            }
        });

        final CheckBox startShiftCheckBox = (CheckBox) startShiftMenu
            .findViewById(R.id.notification_menu_item_checkBox);

        // Enabled state is stored under the action key plus ".enabled". Both shift rows default to
        // on when nothing is stored.
        startShiftCheckBox.setChecked(UserSettings
            .getBoolean(getActionKey(1) + ".enabled", true));

        // This runs before the change listener is attached, so loading the saved state does not
        // trigger the expand or collapse animation.
        setNotificationEnabled(1, startShiftCheckBox.isChecked());

        startShiftCheckBox.setFocusable(true);

        // Initial visibility is set directly, with no animation, to match the checkbox.
        if (startShiftCheckBox.isChecked()) {
            startShiftSubmenu.setVisibility(View.VISIBLE);
        } else {
            startShiftSubmenu.setVisibility(View.GONE);
        }

        // For a disabled row, the time comes from settings under the action key. If nothing is
        // stored, it defaults to hour 00 with the minute from getLeadMinutes.
        if(!isNotificationEnabled(1)) {
            setNotificationTime(1, UserSettings
                .getStringOrDefault(getActionKey(1),
                    NotificationSettingsController.padTwoDigits(0) + ":" + NotificationSettingsController
                        .padTwoDigits(getLeadMinutes(1))));
        }

        // The label is filled only after the time has been set above, so a disabled row still
        // shows its stored or default time.
        startShiftTimeLabel.setText(getTimeText(1));

        startShiftCheckBox.setOnCheckedChangeListener(new CompoundButton.
            OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new state is recorded first. The animation runs only when visibility
                // actually disagrees, so a repeated event with the same state does nothing
                // visible.
                setNotificationEnabled(1, isChecked);

                int visibility = startShiftSubmenu.getVisibility();

                if (isChecked) {
                    if (visibility == View.GONE) {
                        expandView(startShiftSubmenu);
                    }
                } else {
                    if (visibility == View.VISIBLE) {
                        collapseView(startShiftSubmenu);
                    }
                }
            }
        });

        // Only the start-shift submenu is measured, and every submenu is inflated from the same
        // layout. The measured height is kept in timerViewHeight and also saved to UserSettings.
        startShiftSubmenu.measure(-1, -2);
        timerViewHeight = startShiftSubmenu.getMeasuredHeight();
        UserSettings.setLong("notifications.timer.view.height", timerViewHeight);

        menuArea.addView(startShiftMenu);
        menuArea.addView(startShiftSubmenu);
        final ImageView firstDivider = new ImageView(context);

        // Width -1 (MATCH_PARENT) and height 1 make a full-width, one-pixel light-gray line
        // between rows.
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(-1, 1);
        lineParams.setMargins(1, 1, 1, 1);
        firstDivider.setLayoutParams(lineParams);
        firstDivider.setBackgroundColor(Color.LTGRAY);
        menuArea.addView(firstDivider);

        // The end-of-shift row repeats the start-of-shift setup with type 4.
        endShiftMenu = (LinearLayout) inflater.inflate(R.layout.notifications_menu, null);
        endShiftMenu.setBackgroundColor(Color.parseColor("#F0F0F0"));

        final TextView endShiftTitle = (TextView) endShiftMenu.findViewById(R.id.
            notification_menu_item_label);
        endShiftTitle.setText("   " + TextResources.getInstance()
            .getText("notifications.end.shift.title"));

        endShiftSubmenu = (LinearLayout) inflater.inflate(R.layout.notifications_submenu, null);
        endShiftSubmenu.setBackgroundColor(Color.parseColor("#F0F0F0"));
        endShiftTimeLabel = (TextView) endShiftSubmenu
            .findViewById(R.id.notification_timePickerlabel);

        final TextView endShiftSubtitle = (TextView) endShiftSubmenu
            .findViewById(R.id.notification_submenu_item_label);

        endShiftSubtitle.setText(TextResources
            .getInstance().getText("notifications.end.shift.timer.subtitle"));

        final RelativeLayout.LayoutParams endShiftParams =
            (RelativeLayout.LayoutParams) endShiftSubtitle.getLayoutParams();

        endShiftParams.topMargin = 0;
        endShiftParams.rightMargin = 4;
        endShiftSubtitle.setLayoutParams(endShiftParams);

        endTimeButton = (Button) endShiftSubmenu.findViewById(R.id.notification_timePickerButton);

        endTimeButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                endTimeButton.setBackgroundResource(
                    hasFocus ? R.drawable.common_right_button_bgrd_selected :
                    R.drawable.button_state);
            }
        }
        );

        endTimeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View addl) {
                // Type 4 must match the getTimeText, getActionKey and setNotificationEnabled calls
                // in this row.
                selectedType = 4;
                pickingStartShift = false;
                pickingStartBreak = false;
                pickingEndShift = true;
                pickingEndBreak = false;
                String time = getTimeText(4);
                String[] parts = StringUtil.splitByAnyChar(time, ":");
                int hour = Integer.parseInt(parts[0]);
                int minute = Integer.parseInt(parts[1]);
                final TimePickerDialog dlg = new TimePickerDialog(addl.getContext(),
                    AlertDialog.THEME_DEVICE_DEFAULT_DARK,
                    new TimePickerDialog.OnTimeSetListener() {

                        @Override
                        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                            pickedHour = hour;
                            pickedMinute = minute;
                            String time = NotificationSettingsController.padTwoDigits(pickedHour)
                                + ":" + NotificationSettingsController.padTwoDigits(pickedMinute);

                            setNotificationTime(selectedType, time);
                            updateTimeLabel();
                        }
                    },
                    hour, minute, true);

                dlg.setCustomTitle(createTimePickerTitle());
                dlg.show();
            }
        });

        final CheckBox endShiftCheckBox = (CheckBox) endShiftMenu
            .findViewById(R.id.notification_menu_item_checkBox);

        // Like start shift, this row defaults to enabled when no value is stored.
        endShiftCheckBox.setChecked(UserSettings
            .getBoolean(getActionKey(4) + ".enabled", true));

        setNotificationEnabled(4, endShiftCheckBox.isChecked());

        endShiftCheckBox.setFocusable(true);

        if (endShiftCheckBox.isChecked()) {
            endShiftSubmenu.setVisibility(View.VISIBLE);
        } else {
            endShiftSubmenu.setVisibility(View.GONE);
        }

        if(!isNotificationEnabled(4)) {
            setNotificationTime(4, UserSettings
                .getStringOrDefault(getActionKey(4),
                    NotificationSettingsController.padTwoDigits(0) + ":" + NotificationSettingsController
                        .padTwoDigits(getLeadMinutes(4))));
        }

        endShiftTimeLabel.setText(getTimeText(4));

        endShiftCheckBox.setOnCheckedChangeListener(new CompoundButton.
            OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setNotificationEnabled(4, isChecked);

                int visibility = endShiftSubmenu.getVisibility();

                if (isChecked) {
                    if (visibility == View.GONE) {
                        expandView(endShiftSubmenu);
                    }
                } else {
                    if (visibility == View.VISIBLE) {
                        collapseView(endShiftSubmenu);
                    }
                }
            }
        });

        menuArea.addView(endShiftMenu);
        menuArea.addView(endShiftSubmenu);

        // Break notifications are only offered when this setting is on
        if (UserSettings.getBoolean("100074", false)) {
            // The divider is created inside the block, so a line appears above the break rows only
            // when they are shown.
            final ImageView secondDivider = new ImageView(context);
            LinearLayout.LayoutParams div2Params = new LinearLayout.LayoutParams(-1, 1);
            div2Params.setMargins(1, 1, 1, 1);
            secondDivider.setLayoutParams(div2Params);
            secondDivider.setBackgroundColor(Color.LTGRAY);
            menuArea.addView(secondDivider);

            // The start-of-break row uses type 2.
            startBreakMenu = (LinearLayout) inflater.inflate(R.layout.notifications_menu, null);
            startBreakMenu.setBackgroundColor(Color.parseColor("#F0F0F0"));

            final TextView startBreakTitle = (TextView) startBreakMenu
                .findViewById(R.id.notification_menu_item_label);

            startBreakTitle.setText("   " + TextResources.getInstance()
                .getText("notifications.start.break.title"));

            startBreakSubmenu = (LinearLayout) inflater
                .inflate(R.layout.notifications_submenu, null);

            startBreakSubmenu.setBackgroundColor(Color.parseColor("#F0F0F0"));

            startBreakTimeLabel = (TextView) startBreakSubmenu
                .findViewById(R.id.notification_timePickerlabel);

            final TextView startBreakSubtitle = (TextView) startBreakSubmenu
                .findViewById(R.id.notification_submenu_item_label);

            startBreakSubtitle.setText(TextResources
                .getInstance().getText("notifications.start.break.timer.subtitle"));

            startBreakButton = (Button) startBreakSubmenu
                .findViewById(R.id.notification_timePickerButton);

            startBreakButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                public void onFocusChange(View v, boolean hasFocus) {
                    startBreakButton.setBackgroundResource(hasFocus
                        ? R.drawable.common_right_button_bgrd_selected :
                        R.drawable.button_state);
                }
            }
            );

            startBreakButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View addl) {
                    selectedType = 2;
                    pickingStartShift = false;
                    pickingStartBreak = true;
                    pickingEndShift = false;
                    pickingEndBreak = false;
                    String time = getTimeText(2);
                    String[] parts = StringUtil.splitByAnyChar(time, ":");
                    int hour = Integer.parseInt(parts[0]);
                    int minute = Integer.parseInt(parts[1]);
                    final TimePickerDialog dlg = new TimePickerDialog(addl.getContext(),
                        AlertDialog.THEME_DEVICE_DEFAULT_DARK,
                        new TimePickerDialog.OnTimeSetListener() {

                            @Override
                            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                pickedHour = hour;
                                pickedMinute = minute;
                                String time = NotificationSettingsController.padTwoDigits(pickedHour)
                                    + ":" + NotificationSettingsController.padTwoDigits(pickedMinute);

                                setNotificationTime(selectedType, time);
                                updateTimeLabel();
                            }
                        },
                        hour, minute, true);

                    dlg.show();
                }
            });

            final CheckBox startBreakCheckBox = (CheckBox) startBreakMenu
                .findViewById(R.id.notification_menu_item_checkBox);

            // Unlike the other rows, start of break defaults to disabled when no value is stored.
            startBreakCheckBox.setChecked(UserSettings
                .getBoolean(getActionKey(2) + ".enabled", false));

            setNotificationEnabled(2, startBreakCheckBox.isChecked());

            startBreakCheckBox.setFocusable(true);

            if (startBreakCheckBox.isChecked()) {
                startBreakSubmenu.setVisibility(View.VISIBLE);
            } else {
                startBreakSubmenu.setVisibility(View.GONE);
            }

            if(!isNotificationEnabled(2)) {
                // Here the default hour is 12, not 00, with the minute again from getLeadMinutes.
                setNotificationTime(2, UserSettings
                    .getStringOrDefault(getActionKey(2),
                        NotificationSettingsController.padTwoDigits(12) + ":" + NotificationSettingsController
                            .padTwoDigits(getLeadMinutes(2))));
            }

            startBreakTimeLabel.setText(getTimeText(2));

            startBreakCheckBox.setOnCheckedChangeListener(new CompoundButton.
                OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setNotificationEnabled(2, isChecked);

                    int visibility = startBreakSubmenu.getVisibility();

                    if (isChecked) {
                        if (visibility == View.GONE) {
                            expandView(startBreakSubmenu);
                        }
                    } else {
                        if (visibility == View.VISIBLE) {
                            collapseView(startBreakSubmenu);
                        }
                    }
                }
            });

            menuArea.addView(startBreakMenu);
            menuArea.addView(startBreakSubmenu);
            final ImageView thirdDivider = new ImageView(context);

            LinearLayout.LayoutParams div3Params = new LinearLayout.LayoutParams(-1, 1);
            div3Params.setMargins(1, 1, 1, 1);
            thirdDivider.setLayoutParams(div3Params);
            thirdDivider.setBackgroundColor(Color.LTGRAY);
            menuArea.addView(thirdDivider);

            // The end-of-break row uses type 3.
            endBreakMenu = (LinearLayout) inflater.inflate(R.layout.notifications_menu, null);
            endBreakMenu.setBackgroundColor(Color.parseColor("#F0F0F0"));

            final TextView endBreakTitle = (TextView) endBreakMenu
                .findViewById(R.id.notification_menu_item_label);

            endBreakTitle.setText("   " + TextResources.getInstance()
                .getText("notifications.end.break.title"));

            endBreakSubmenu = (LinearLayout) inflater.inflate(R.layout.notifications_submenu, null);

            endBreakSubmenu.setBackgroundColor(Color.parseColor("#F0F0F0"));

            endBreakTimeLabel = (TextView) endBreakSubmenu
                .findViewById(R.id.notification_timePickerlabel);

            final TextView endBreakSubtitle = (TextView) endBreakSubmenu
                .findViewById(R.id.notification_submenu_item_label);

            endBreakSubtitle.setText(TextResources
                .getInstance().getText("notifications.end.break.timer.subtitle"));

            final RelativeLayout.LayoutParams endBreakParams =
                (RelativeLayout.LayoutParams) endBreakSubtitle.getLayoutParams();

            endBreakParams.topMargin = 0;
            endBreakParams.rightMargin = 4;
            endBreakSubtitle.setLayoutParams(endBreakParams);

            endBreakButton = (Button) endBreakSubmenu.findViewById(R.id.notification_timePickerButton);

            endBreakButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                public void onFocusChange(View v, boolean hasFocus) {
                    endBreakButton.setBackgroundResource(
                        hasFocus ? R.drawable.common_right_button_bgrd_selected :
                            R.drawable.button_state);
                }
            }
            );

            endBreakButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View addl) {
                    selectedType = 3;
                    pickingStartShift = false;
                    pickingStartBreak = false;
                    pickingEndShift = false;
                    pickingEndBreak = true;
                    String time = getTimeText(3);
                    String[] parts = StringUtil.splitByAnyChar(time, ":");
                    int hour = Integer.parseInt(parts[0]);
                    int minute = Integer.parseInt(parts[1]);
                    final TimePickerDialog dlg = new TimePickerDialog(addl.getContext(),
                        AlertDialog.THEME_DEVICE_DEFAULT_DARK,
                        new TimePickerDialog.OnTimeSetListener() {

                            @Override
                            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                pickedHour = hour;
                                pickedMinute = minute;
                                String time = NotificationSettingsController.padTwoDigits(pickedHour)
                                    + ":" + NotificationSettingsController.padTwoDigits(pickedMinute);

                                setNotificationTime(selectedType, time);
                                updateTimeLabel();
                            }
                        },
                        hour, minute, true);

                    dlg.setCustomTitle(createTimePickerTitle());
                    dlg.show();
                }
            });

            final CheckBox endBreakCheckBox = (CheckBox) endBreakMenu
                .findViewById(R.id.notification_menu_item_checkBox);

            // End of break defaults to enabled when no value is stored.
            endBreakCheckBox.setChecked(UserSettings
                .getBoolean(getActionKey(3) + ".enabled", true));

            setNotificationEnabled(3, endBreakCheckBox.isChecked());

            endBreakCheckBox.setFocusable(true);

            if (endBreakCheckBox.isChecked()) {
                endBreakSubmenu.setVisibility(View.VISIBLE);
            } else {
                endBreakSubmenu.setVisibility(View.GONE);
            }

            if(!isNotificationEnabled(3)) {
                setNotificationTime(3, UserSettings
                    .getStringOrDefault(getActionKey(3),
                        NotificationSettingsController.padTwoDigits(0) + ":" + NotificationSettingsController
                            .padTwoDigits(getLeadMinutes(3))));
            }

            endBreakTimeLabel.setText(getTimeText(3));

            endBreakCheckBox.setOnCheckedChangeListener(new CompoundButton.
                OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setNotificationEnabled(3, isChecked);

                    int visibility = endBreakSubmenu.getVisibility();

                    if (isChecked) {
                        if (visibility == View.GONE) {
                            expandView(endBreakSubmenu);
                        }
                    } else {
                        if (visibility == View.VISIBLE) {
                            collapseView(endBreakSubmenu);
                        }
                    }
                }
            });

            menuArea.addView(endBreakMenu);
            menuArea.addView(endBreakSubmenu);
        }

        // The header and scroll area are wrapped in a FooterLayout, which is what the caller
        // receives as this screen's view.
        return new FooterLayout(context, contentArea, null, null, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

}
