package com.brasatix.device.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.brasatix.device.NativeActivity;

import app.forms.FormField;
import app.resources.AndroidFontManager;
import app.util.DateUtil;
import app.util.StringUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * Date and time form input: a button showing the chosen date, which opens a date picker followed
 * by a time picker. The value is sent as a compact GMT date; drafts keep it as epoch milliseconds.
 */
public class DateField extends InputField
{
    protected TextView dateLabel = null;

    protected Button dateButton = null;

    private Calendar calendar = Calendar.getInstance();

    public DateField(Context context, FormField field)
    {
        super(field.getInt("ID"), field.getString("NAME"));
        if ((label != null) && (!label.equals("")))
        {
            this.dateLabel = new TextView(context);
            this.dateLabel.setId(1);
            this.dateLabel.setPadding(2, 0, 0, 0);
            AndroidFontManager.getInstance().applyToTextView(this.dateLabel, "inputfield.label");
            this.dateLabel.setTextColor(labelColor);
            this.dateLabel.setText(label + ":");
            this.dateLabel.setHorizontallyScrolling(false);
            this.views.add(this.dateLabel);
        }

        this.dateButton = new Button(context);
        AndroidFontManager.getInstance().applyToTextView(this.dateButton, "inputfield.text");
        this.dateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showDatePicker();
            }
        });
        this.views.add(this.dateButton);
        updateText();
    }

    private void showDatePicker()
    {
        DatePickerDialog dialog = new DatePickerDialog(NativeActivity.instance, new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day)
            {
                calendar.set(year, month, day);
                updateText();
                showTimePicker();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    private void showTimePicker()
    {
        TimePickerDialog dialog = new TimePickerDialog(NativeActivity.instance, new TimePickerDialog.OnTimeSetListener()
        {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute)
            {
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                updateText();
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
        dialog.show();
    }

    private void updateText()
    {
        this.dateButton.setText(DateUtil.formatDateTime(calendar.getTime()));
    }

    public Date getDate()
    {
        return calendar.getTime();
    }

    @Override
    public String getValue()
    {
        return DateUtil.formatCompactGmt(calendar.getTime());
    }

    @Override
    public void createView()
    {
        this.dateButton.requestFocus();
    }

    @Override
    public void setLabelText(String s)
    {
        if (this.dateLabel != null)
        {
            this.dateLabel.setText(s);
        }
    }

    /**
     * Takes epoch milliseconds, as drafts store them; blank or non-numeric text keeps the date.
     */
    @Override
    public void setValueText(String s)
    {
        if (!StringUtil.isBlank(s) && StringUtil.isDigits(s))
        {
            calendar.setTime(new Date(Long.parseLong(s)));
            updateText();
        }
    }
}
