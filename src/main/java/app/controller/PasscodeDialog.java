/*
 * Puts the options page behind a numeric passcode. One shared instance counts taps, and every
 * second call to onTap opens a dialog with a masked, digits-only field. A code that matches the
 * stored one hides the keyboard, closes the dialog and pushes OptionsController(3) onto the page
 * navigator.
 */
package app.controller;

import app.resources.AndroidFontManager;
import app.util.UiUtil;
import app.util.UserSettings;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.ConfirmDialog;
import com.brasatix.device.ui.PageNavigator;

public class PasscodeDialog {
    /**
     * Created on first use, so tap counting is shared by every caller of getInstance.
     */
    private static PasscodeDialog instance;

    /**
     * The only characters the key listener lets into the field.
     */
    private final char[] digits = "0123456789".toCharArray();
    /**
     * True after an odd number of taps since the last dialog or reset.
     */
    private boolean tapPending;

    public static PasscodeDialog getInstance() {
        if(instance == null) {
            instance = new PasscodeDialog();
        }
        return instance;
    }

    /**
     * Filter entry. Allowed values are 0-9 digits.
     */
    private NumberKeyListener createKeyListener() {
        return new NumberKeyListener() {
            protected char[] getAcceptedChars() {
                return digits;
            }

            @Override
            public int getInputType() {
                // The phone class brings up a numeric keypad, and the password variation marks the
                // field as secret.
                return InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            }
        };
    }

    /**
     * Register a tap.
     * Every second tap shows the code dialog.
     * @return always true
     */
    public boolean onTap() {
        // Traced: the first tap sets the flag and shows nothing, the second shows the dialog and
        // clears the flag, and the third starts over.
        if(tapPending) {
            showPasscodeDialog();
            tapPending = false;
        } else {
            tapPending = true;
        }

        return true;
    }

    /**
     * Reset tapping.
     */
    public void resetTap() {
        this.tapPending = false;
    }

    /**
     * Show dialog to enter code.
     */
    public void showPasscodeDialog() {
        // Padding is scaled from fixed sizes (5 inside the field, 10 vertical, 30 horizontal) to
        // pixels for the current screen.
        int ACTIVITY_PADDING = UiUtil.scaleIntToPixels(5);
        int ACTIVITY_VERTICAL_PADDING = UiUtil.scaleIntToPixels(10);
        int ACTIVITY_HORIZONTAL_PADDING = UiUtil.scaleIntToPixels(30);
        LinearLayout pane = new LinearLayout(NativeActivity.instance);
        pane.setPadding(ACTIVITY_HORIZONTAL_PADDING, ACTIVITY_VERTICAL_PADDING,
                ACTIVITY_HORIZONTAL_PADDING, ACTIVITY_VERTICAL_PADDING);

        LinearLayout.LayoutParams paneParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paneParam.gravity = Gravity.CENTER_HORIZONTAL;
        pane.setLayoutParams(paneParam);

        final EditText editText = new EditText(NativeActivity.instance);
        editText.setGravity(Gravity.CENTER);
        editText.setKeyListener(createKeyListener());
        editText.setPadding(ACTIVITY_PADDING, ACTIVITY_PADDING,
                ACTIVITY_PADDING, ACTIVITY_PADDING);
        AndroidFontManager.getInstance().applyToTextView(editText, "code.title");
        editText.setMinWidth(UiUtil.scaleIntToPixels(200));
        // Entered digits are shown masked rather than as plain text.
        editText.setTransformationMethod(new PasswordTransformationMethod());

        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        editParams.gravity = Gravity.CENTER_HORIZONTAL;
        pane.addView(editText, editParams);

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The entry is compared as an exact string with the code stored under
                // "device.options.code". A built-in default is used when no code is stored.
                String savedCode = UserSettings.getStringOrDefault("device.options.code", "4321");
                String code = editText.getText().toString();
                if (savedCode.equals(code)) {
                    // The soft keyboard is hidden before dismissing, since it was opened for
                    // editText.
                    InputMethodManager imm = (InputMethodManager) NativeActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    dialog.dismiss();
                    PageNavigator.getInstance().push(new OptionsController(3));
                } else {
                    // A wrong code clears the field, so the user must type the whole code again.
                    editText.setText("");
                }
            }
        };
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        };
        // The message and the two button labels are passed as text keys, and each button is wired
        // to one of the listeners above.
        ConfirmDialog dialog = new ConfirmDialog(
                "options.code.enter.message",
                null,
                "options.code.submit",
                "options.code.cancel",
                okListener, cancelListener);
        dialog.setCustomView(pane);
        dialog.setScrollable(true);
        // The dialog is shown through PageNavigator, the same navigator used to push the options
        // page.
        PageNavigator.getInstance().showDialog(dialog);
    }
}
