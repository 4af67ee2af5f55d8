package com.brasatix.device.ui;

import android.content.Context;
import android.widget.CheckBox;

import app.forms.FormField;
import app.resources.AndroidFontManager;

/**
 * Yes/no form input shown as a check box; its value is "1" when checked and "0" otherwise.
 */
public class JobStarter extends InputField
{
    protected CheckBox checkBox = null;

    public JobStarter(Context context, FormField field)
    {
        super(field.getInt("ID"), field.getString("NAME"));
        this.checkBox = new CheckBox(context);
        AndroidFontManager.getInstance().applyToTextView(this.checkBox, "inputfield.label");
        this.checkBox.setTextColor(labelColor);
        this.checkBox.setText(label);
        this.views.add(this.checkBox);
    }

    @Override
    public String getValue()
    {
        return this.checkBox.isChecked() ? "1" : "0";
    }

    @Override
    public void createView()
    {
        this.checkBox.requestFocus();
    }

    @Override
    public void setLabelText(String s)
    {
        this.checkBox.setText(s);
    }

    @Override
    public void setValueText(String s)
    {
        this.checkBox.setChecked("1".equals(s) || "yes".equalsIgnoreCase(s) || "true".equalsIgnoreCase(s));
    }
}
