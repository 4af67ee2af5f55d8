/*
 * Numeric entry field that shows a currency-formatted value while keeping the raw digits in a
 * hidden EditText. Keys pressed in the visible ScanEditText are replayed into the hidden input,
 * which is length-limited to the field size. After each change, the visible text is set to
 * StringUtil.formatCurrency of the raw text. getValue reads the raw input and setValueText fills
 * it, so both work on unformatted digits.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.text.InputFilter;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasatix.device.NativeActivity;

import app.forms.FormField;
import app.resources.AndroidFontManager;
import app.util.StringUtil;

public class TextInputField extends InputField
{
    protected TextView labelView = null;

    protected ScanEditText textField = null;

    /**
     * Never added to views; holds the raw text that getValue returns.
     */
    EditText input = null;

    public TextInputField(Context context, FormField field)
    {
        this(context, field.getInt("ID"), field.getString("NAME"), field.getSize());
    }

    public TextInputField(Context context, int type, String name, int size)
    {
        super(type, name);
        // A null or empty name means no label view is created, and setLabelText then does nothing.
        if ((name != null) && (!name.equals("")))
        {
            this.labelView = new TextView(context);
            this.labelView.setId(1);
            this.labelView.setPadding(2, 0, 0, 0);
            this.labelView.setGravity(16);
            AndroidFontManager.getInstance().applyToTextView(this.labelView, "inputfield.label");
            this.labelView.setTextColor(labelColor);
            this.labelView.setText(name + ":");
            this.labelView.setHorizontallyScrolling(false);
            this.views.add(this.labelView);
        }

        // Whether key code 28 exists decides below whether key code 4 keeps default handling or
        // deletes a digit.
        boolean hasClearKey = KeyCharacterMap.deviceHasKey(28);

        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(size);

        this.textField = new ScanEditText(context, false)
        {
            @Override
            public InputConnection onCreateInputConnection(EditorInfo outAttrs)
            {
                // A plain BaseInputConnection (not a full editor) is returned, with input type 3
                // set on the editor info.
                BaseInputConnection connection =
                        new BaseInputConnection(this, false);
                outAttrs.inputType = 3;

                return connection;
            }
        };
        this.textField.setCursorVisible(false);
        this.textField.setTextColor(textColor);
        this.textField.setSingleLine();
        AndroidFontManager.getInstance().applyToTextView(this.textField, "inputfield.text");

        this.input = new EditText(context);

        this.input.setFilters(fArray);
        this.input.setInputType(2);
        // key presses are replayed into the hidden input and shown formatted in the visible field
        this.textField.setOnKeyListener(new View.OnKeyListener()
        {
            private boolean backDeleted = false;

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Key codes 19, 20, 23 and 66 are left to default handling, as is key code 4 on
                // devices with key code 28 or a touchscreen.
                if ((keyCode == 19) || (keyCode == 20) || (keyCode == 23) ||
                        (((hasClearKey) || (NativeActivity.instance.hasTouchscreen())) && (keyCode == 4)) || (keyCode == 66))
                {
                    return false;
                }

                if (((hasClearKey) || (NativeActivity.instance.hasTouchscreen())) || (keyCode != 4))
                {
                    String val;
                    // Keys without meta state, other than code 67, go to the hidden input with its
                    // cursor at the end, so text is only appended. This happens for both down and
                    // up events.
                    if ((event.getMetaState() == 0) && ((event.isPrintingKey()) || (keyCode != 67)))
                    {
                        TextInputField.this.input.setSelection(TextInputField.this.input.getText().length());
                        TextInputField.this.input.dispatchKeyEvent(event);

                        val = TextInputField.this.input.getText().toString();
                    }
                    else
                    {
                        // Code 67 on key down removes the last character. Its up event, and any
                        // other key with meta state, falls through unconsumed.
                        if ((67 == keyCode) && (event.getAction() == 0)) {
                            val = TextInputField.this.input.getText().toString();
                            int len = val.length();
                            if (len > 0) {
                                val = val.substring(0, len - 1);
                            }
                            TextInputField.this.input.setText(val);
                        } else {
                            return false;
                        }
                    }
                    TextInputField.this.textField.setText(StringUtil.formatCurrency(val));
                    return true;
                }

                // Key code 4 without key code 28 or a touchscreen acts as delete: on key down one
                // character is removed and the event consumed. When the input is empty, the key
                // falls through. The matching up event is consumed only if its down deleted
                // something, tracked by backDeleted.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return backDeleted;
                }
                String val = TextInputField.this.input.getText().toString();
                int len = val.length();
                if (len <= 0) {
                    backDeleted = false;
                    return false;
                }
                val = val.substring(0, len - 1);
                TextInputField.this.input.setText(val);

                TextInputField.this.textField.setText(StringUtil.formatCurrency(val));
                backDeleted = true;
                return true;
            }
        });
        if (this.textField != null) {
            this.textField.setLayoutParams(new LinearLayout.LayoutParams(-1, -1, 1.0F));

            this.views.add(this.textField);
        }
    }

    /**
     * Returns the raw digits, not the formatted text shown.
     */
    @Override
    public String getValue() {
        return this.input.getText().toString();
    }

    @Override
    public void createView() {
        this.textField.requestFocus();
    }

    @Override
    public void setLabelText(String s)
    {
        if (this.labelView != null)
            this.labelView.setText(s);
    }

    /**
     * A null value leaves both fields unchanged. Otherwise the raw text is set and the visible
     * field shows its formatted form.
     */
    @Override
    public void setValueText(String s) {
        if (s == null) {
            return;
        }
        this.input.setText(s);

        String val = this.input.getText().toString();

        this.textField.setText(StringUtil.formatCurrency(val));
    }
}
