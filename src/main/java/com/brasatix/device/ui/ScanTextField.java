/*
 * Builds an optional label and one scan-capable edit box in the constructor and adds them, label
 * first, to the inherited views list, so the form lays them out in that order. Reading and writing
 * the value go straight to the edit box's text.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.text.InputType;
import android.widget.TextView;

import app.forms.FormField;
import app.resources.AndroidFontManager;

/**
 * Text, number or decimal form input: a label over a ScanEditText, which can also be filled from
 * a barcode or an NFC tag. fieldType is ScanEditText's: 1 text, 2 decimal, 3 digits.
 */
public class ScanTextField extends InputField
{
    protected TextView textLabel = null;

    protected ScanEditText textField = null;

    public ScanTextField(Context context, FormField field, int fieldType, int maxDecimal)
    {
        super(field.getInt("ID"), field.getString("NAME"));
        // The label is built only for a non-empty name, and its text gets a colon, so "Amount"
        // shows as "Amount:"; otherwise textLabel stays null, which setLabelText checks.
        if ((label != null) && (!label.equals("")))
        {
            this.textLabel = new TextView(context);
            this.textLabel.setId(1);
            this.textLabel.setPadding(2, 0, 0, 0);
            AndroidFontManager.getInstance().applyToTextView(this.textLabel, "inputfield.label");
            this.textLabel.setTextColor(labelColor);
            this.textLabel.setText(label + ":");
            this.textLabel.setHorizontallyScrolling(false);
            this.views.add(this.textLabel);
        }

        this.textField = new ScanEditText(context, true);
        this.textField.setTextColor(textColor);
        AndroidFontManager.getInstance().applyToTextView(this.textField, "inputfield.text");
        this.textField.setMaxSize(field.getSize());
        this.textField.setFieldType(fieldType, maxDecimal);
        // A missing MIN_NUMBER_OF_LINES gives 0, so the box stays single-line; only plain text
        // (type 1) with 2 or more lines grows, e.g. 3 gives a three-line box.
        int lines = field.getIntOr("MIN_NUMBER_OF_LINES", 0);
        if (lines > 1 && fieldType == 1)
        {
            this.textField.setSingleLine(false);
            this.textField.setMinLines(lines);
        }
        else
        {
            this.textField.setSingleLine();
        }
        // Secret fields get a password input type set last, so it replaces the input type left by
        // the earlier single-line and field-type calls.
        if (field.isSecret())
        {
            this.textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        this.views.add(this.textField);
    }

    public ScanEditText getEditText()
    {
        return this.textField;
    }

    @Override
    public String getValue()
    {
        return this.textField.getText().toString();
    }

    @Override
    public void createView()
    {
        this.textField.requestFocus();
    }

    @Override
    public void setLabelText(String s)
    {
        if (this.textLabel != null)
        {
            this.textLabel.setText(s);
        }
    }

    @Override
    public void setValueText(String s)
    {
        // A null value leaves the current text as it is.
        if (s != null)
        {
            this.textField.setText(s);
        }
    }
}
