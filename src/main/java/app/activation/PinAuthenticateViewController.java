/*
 * Shows a PIN entry screen with an info banner, an optional error banner, a PIN field capped at 10
 * characters and a Next button. A pending session-expiry marker in the settings becomes a one-time
 * timeout message shown in that banner. submit hands the entered text straight to the owner's
 * authenticatePin, and onShow puts focus on the PIN field.
 */
package app.activation;

import android.content.Context;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.resources.TextResources;
import app.util.UserSettings;

import com.brasatix.device.ui.Dimens;
import com.brasatix.device.ui.FooterLayout;

/**
 *  Class to show a pin authentication page.
 */
class PinAuthenticateViewController extends AuthScreen
{
    // layout
    EditText pinInput;

    /**
     * Constructor for a new pin authentication page.
     */
    public PinAuthenticateViewController(AuthTask owner, String title, String debug)
    {
        super(owner, title, debug, "PinAuthenticateViewController");
    }

    @Override
    public void buildContent()
    {
        addInfoBanner("password.pin");

        // The null check guards the equals call. The marker is reset to an empty string after use,
        // so the timeout message shows once.
        if (UserSettings.getString("APP_SHOW_SESSION_EXPIRE_ERROR") != null &&
                UserSettings.getString("APP_SHOW_SESSION_EXPIRE_ERROR").equals("APP_SHUT_DOWN_TYPE_SESSION_EXPIRE"))
        {
            errorMessage = TextResources.getInstance().getText("session.timeout");
            UserSettings.setString("APP_SHOW_SESSION_EXPIRE_ERROR", "");
        }

        // errorMessage is set above before this call, and the banner goes to the top only when a
        // view comes back.
        errorView = super.createErrorView(context);
        if (errorView != null)
        {
            container.addView(errorView, 0);
        }

        TextView pinLabel = addLabel("password.pinnumber");
        pinLabel.setGravity(Gravity.LEFT);
        pinLabel.setPadding(Dimens.l, Dimens.j, Dimens.h, Dimens.h);
        ViewGroup pinRow = createInputRow();
        container.addView(pinRow);

        pinInput = (EditText)pinRow.getChildAt(0);
        // The key listener and the 10-character length filter limit what can be typed into the PIN
        // field.
        pinInput.setKeyListener(createKeyListener(true));
        pinInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        // IME_FLAG_NO_EXTRACT_UI stops the keyboard from opening a full-screen editor in
        // landscape.
        pinInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        addActionButton("forms.next");

        addSpacer();
        createVersionLabel();
    }

    @Override
    protected void submit()
    {
        String enteredPin = pinInput.getText().toString();
        // The text is passed on unchecked; authenticatePin on the owner decides the outcome.
        owner.authenticatePin(enteredPin);
    }

    /**
     * Event method when the focus changes on a password field.
     *
     * @param hasFocus        Does the field have focus.
     * @param valueToValidate The field.
     */
    @Override
    public void onPasswordFocusChanged(boolean hasFocus, ValidatedEditText valueToValidate)
    {
        // Do nothing
    }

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
}
