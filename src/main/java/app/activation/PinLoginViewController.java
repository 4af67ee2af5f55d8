/*
 * Shows the PIN login screen: a centered PIN field, a login button and, when biometrics are
 * available and the login mode is not 2, a biometric toggle. A non-empty title is put into the PIN
 * field in advance, and onKey clears it the first time a digit or delete is pressed. submit saves
 * the toggle state before passing the PIN to loginWithPin. The Enter key hides the soft keyboard
 * and submits.
 */
package app.activation;

import android.content.Context;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import app.di.ServiceManager;
import app.util.StringUtil;

import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.Dimens;
import com.brasatix.device.ui.FooterLayout;

/**
 * Controller for the login page with a pin.
 */
class PinLoginViewController extends AuthScreen
{
    // layout
    EditText pinInput;

    /**
     * Constructor for a new login view.
     */
    public PinLoginViewController(AuthTask owner, String title, String debug)
    {
        super(owner, title, debug, "PinLoginViewController");
    }

    @Override
    public void buildContent()
    {
        addInfoBanner("login.title");

        errorView = super.createErrorView(context);
        if (errorView != null)
            container.addView(errorView);

        TextView pinLabel = addLabel("password.pinnumber");
        pinLabel.setGravity(Gravity.CENTER_HORIZONTAL);

        int margin = Dimens.h;
        pinLabel.setPadding(margin, Dimens.j, margin, margin);
        ViewGroup pinRow = createInputRow();

        container.addView(pinRow);

        pinInput = (EditText)pinRow.getChildAt(0);
        // A non-empty title is shown as the field's starting value; onKey clears it once typing
        // begins.
        if (!StringUtil.isEmpty(title))
        {
            pinInput.setText(title);
        }
        pinInput.setKeyListener(createKeyListener(true));
        pinInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        pinInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        addActionButton("login.button");
        // Login mode 2 leaves out the biometric row, and submit uses the same condition, so
        // biometricToggle is read only when the row exists.
        int authenticationType = AuthTask.getLoginMode();

        // Offer the biometric option outside login mode 2; with an error shown, the stored choice is kept
        if (ServiceManager.getInstance().getCacheService().isBiometricAvailable() && errorView != null && authenticationType != 2)
        {
            // With an error shown, the toggle starts from the last choice the user made rather
            // than from the current enabled flag.
            addBiometricRow(ServiceManager.getInstance().getCacheService().getLastBiometricChoice());
            ServiceManager.getInstance().getCacheService().setBiometricEnabled(ServiceManager.getInstance().getCacheService().isBiometricEnabled());
        }
        else if (ServiceManager.getInstance().getCacheService().isBiometricAvailable() && authenticationType != 2)
            addBiometricRow(ServiceManager.getInstance().getCacheService().isBiometricEnabled());

        addSpacer();

        createVersionLabel();
    }

    @Override
    protected void submit()
    {
        // The toggle state is saved before login, so the choice is stored whatever the login
        // result.
        if (ServiceManager.getInstance().getCacheService().isBiometricAvailable() && AuthTask.getLoginMode() != 2)
            ServiceManager.getInstance().getCacheService().setBiometricEnabled(biometricToggle.isChecked());

        String enteredPin = pinInput.getText().toString();
        owner.loginWithPin(enteredPin);
    }

    @Override
    public void onPasswordFocusChanged(boolean hasFocus, ValidatedEditText valueToValidate)
    {
        // Do nothing
    }

    /**
     * Create the footer layout for the view.
     */
    @Override
    public View createView(Context context)
    {
        super.createView(context);

        // Create the footer layout. (Controls horizontal scrolling.)
        FooterLayout layout = new FooterLayout(context, rootLayout, null, null, ViewGroup.LayoutParams.WRAP_CONTENT);

        return layout;
    }

    @Override
    public void onShow()
    {
        super.onShow();

        pinInput.requestFocus();
    }

    /**
     * Handle all key events before the default processing.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        // Only want to do something on the down press
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            // Only key-down events reach this switch, so each press acts once.
            switch (keyCode)
            {
                // Submit if you hit enter
                case KeyEvent.KEYCODE_ENTER:
                {
                    InputMethodManager imm = (InputMethodManager)NativeActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The soft keyboard is hidden before submit so it does not stay open over
                    // whatever comes next.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    submit();
                }
                break;

                // Clear the pre-entered PIN when the user starts typing or deleting
                case KeyEvent.KEYCODE_DEL:
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                    // initialized makes the clear happen once, and only when a title was put into
                    // the field. With "1234" in advance, the first digit press empties the field,
                    // and since onKey returns false that digit is still typed in.
                    if (!initialized && !StringUtil.isEmpty(title))
                    {
                        EditText editText = (EditText)v;
                        editText.setText("");
                        initialized = true;
                    }
                    break;
            }
        }

        // Do not consume the event, still fall through for the virtual keyboard
        return false;
    }
}
