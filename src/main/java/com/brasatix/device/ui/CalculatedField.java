package com.brasatix.device.ui;

import android.content.Context;

import app.forms.FormField;

/**
 * Read-only number field whose value the form computes from other fields. The formula is kept as
 * the tooltip, with the fields it uses written as $id$, e.g. "$12$*$13$".
 */
public class CalculatedField extends ScanTextField
{
    private String formula;

    public CalculatedField(Context context, FormField field)
    {
        super(context, field, 1, -1);
        this.formula = field.getStringOr("CALCULATION_FORMULA", "");
        this.textField.setFocusable(false);
        this.textField.setCursorVisible(false);
        this.textField.setKeyListener(null);
        this.textField.setTag(InputField.nonFocusableTag);
    }

    @Override
    public String getTooltip()
    {
        return this.formula;
    }
}
