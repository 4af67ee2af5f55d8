/*
 * Builds the screen where a user sets a password. It shows the model's PIN read-only above two
 * password fields, each with a visibility toggle, plus a policy hint and a confirm button. The
 * class is its own listener for both fields: typing enables the button, focus and clicks refresh
 * the error backgrounds and the hint, and the IME Done action submits. submit first checks that
 * the two entries match, then applies PasswordPolicy to the new one, and only when both pass does
 * it hand the password to the owner task.
 */
package app.activation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources.TextResources;

import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.Dimens;
import com.brasatix.device.ui.FooterLayout;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.ffm.R;

public class PasswordSetUpViewController extends AuthScreen implements TextWatcher,View.OnClickListener,View.OnFocusChangeListener,TextView.OnEditorActionListener
{
    /**
     * Each view in the focus chain gets one of these ids, so the setNextFocus*Id calls in
     * buildContent can point at it.
     */
    private static int FIRST_FIELD_ID = 1;
    private static int FIRST_BUTTON_ID = 2;
    private static int SECOND_FIELD_ID = 3;
    private static int SECOND_BUTTON_ID = 4;

    // layout
    protected ViewGroup pinRow;
    protected EditText pinDisplay;
    protected AuthScreen.ValidatedEditText newPassword;
    protected AuthScreen.ValidatedEditText confirmPassword;
    protected TextView pinLabel;
    protected TextView newPasswordLabel;
    protected TextView retypeLabel;
    protected TextView footerView;
    protected TextView hintView;
    protected LinearLayout contentLayout2;

    /**
     * Constructor for a new password setup view.
     */
    public PasswordSetUpViewController(AuthTask owner, ActivationUser model, String title)
    {
        super(owner, model, title, "PasswordSetUpViewController");
    }

    @Override
    public void buildContent()
    {
        addInfoBanner("password.setup");
        errorView = createErrorView(context);
        if (errorView != null)
            container.addView(errorView);

        pinLabel = addLabel("password.pinnumber");
        pinLabel.setGravity(Gravity.LEFT);
        pinLabel.setPadding(Dimens.l, Dimens.j, Dimens.h, Dimens.h);
        pinRow = createInputRow();
        container.addView(pinRow);

        // The first child of the input row is the edit text; here it becomes a disabled,
        // unfocusable display of the model's PIN.
        pinDisplay = (EditText)pinRow.getChildAt(0);
        pinDisplay.setEnabled(false);
        pinDisplay.setFocusable(false);
        pinDisplay.setText(model.getPin());
        pinDisplay.setTextColor(Color.WHITE);
        pinDisplay.setInputType(InputType.TYPE_CLASS_TEXT);
        // A grey rounded rectangle gives the read-only PIN box a look distinct from the editable
        // fields.
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(Color.parseColor("#787878"));

        float cornerRadius = 8;

        // On a touchscreen the stroke is 2 and the radius 8; otherwise the stroke drops to 1 and
        // the radius to 4.
        if (NativeActivity.instance.hasTouchscreen())
        {
            pinDisplay.setPadding(0, 4, 0, 4);
            gd.setStroke(2,0xFF000000);
        }
        else
        {
            pinDisplay.setPadding(0, 2, 0, 2);
            gd.setStroke(1,0xFF000000);
            cornerRadius = 4;
        }

        gd.setCornerRadius(cornerRadius);

        pinDisplay.setBackgroundDrawable(gd);

        contentLayout2 = createDivider();

        newPasswordLabel = addLabel("password.newpassword.label");
        newPasswordLabel.setGravity(Gravity.LEFT);
        newPasswordLabel.setPadding(Dimens.l, Dimens.j, Dimens.h, Dimens.h);

        // The toggle is looked up in passwordRow right after this call, so it belongs to the field
        // just created.
        newPassword = (ValidatedEditText)createPasswordField();
        newPassword.setId(FIRST_FIELD_ID);

        Button visibleToggle = (Button)passwordRow.findViewById(PASSWORD_TOGGLE_ID);
        // Renaming the toggle straight after lookup gives it its own id, so it no longer shares
        // PASSWORD_TOGGLE_ID with the second toggle found later.
        visibleToggle.setId(FIRST_BUTTON_ID);

        setupPasswordToggleFocus(newPassword, visibleToggle);

        // Set return to point to the first password toggle after the new password
        newPassword.setNextFocusDownId(visibleToggle.getId());

        // submit removes the hint and sets it to null, and onClick builds it again.
        hintView = createSubItemText();
        container.addView(hintView);

        retypeLabel = addLabel("password.retypepassword.label");
        retypeLabel.setGravity(Gravity.LEFT);
        retypeLabel.setPadding(Dimens.l, Dimens.j, Dimens.h, Dimens.h);

        confirmPassword = (ValidatedEditText)createPasswordField();
        confirmPassword.setId(SECOND_FIELD_ID);

        // Set return to point to the confirm password after the first password toggle
        visibleToggle.setNextFocusDownId(confirmPassword.getId());

        // The first toggle was already renamed, so this lookup follows the second
        // createPasswordField call.
        Button visibleToggle2 = (Button)passwordRow.findViewById(PASSWORD_TOGGLE_ID);
        visibleToggle2.setId(SECOND_BUTTON_ID);

        setupPasswordToggleFocus(confirmPassword, visibleToggle2);

        // Set return to point to the second password toggle after the confirm password
        confirmPassword.setNextFocusDownId(visibleToggle2.getId());

        // Set up the second password toggle to go up to the confirm password
        visibleToggle2.setNextFocusUpId(confirmPassword.getId());

        // addActionButton sets actionButton, which the focus wiring below and afterTextChanged
        // rely on.
        addActionButton("confirm.title");

        footerView = createVersionLabel();

        // Pointing right at itself keeps D-pad right on each toggle instead of leaving the row.
        visibleToggle.setNextFocusRightId(visibleToggle.getId());
        visibleToggle2.setNextFocusRightId(visibleToggle2.getId());

        // Set up action button to get back to the pw revealer button
        actionButton.setNextFocusUpId(visibleToggle2.getId());

        // Up from the confirm field goes to the first toggle, which sits between the two fields.
        confirmPassword.setNextFocusUpId(visibleToggle.getId());

        // Set up the first password toggle to go up to the new password
        visibleToggle.setNextFocusUpId(newPassword.getId());

        confirmPassword.setNextFocusUpId(visibleToggle.getId());

        // Register the text, click, focus and editor action listeners
        newPassword.addTextChangedListener(this);
        // All four listener kinds point at this object for both fields, so the shared handlers
        // below must tell the fields apart by comparing the view.
        confirmPassword.addTextChangedListener(this);
        newPassword.setOnClickListener(this);
        confirmPassword.setOnClickListener(this);
        newPassword.setOnFocusChangeListener(this);
        confirmPassword.setOnFocusChangeListener(this);
        newPassword.setOnEditorActionListener(this);
        confirmPassword.setOnEditorActionListener(this);
    }

    @Override
    protected void submit()
    {
        // Reset errors and remove any banners
        ValidatedEditText previousVerify = newPassword;
        ValidatedEditText currentVerify = confirmPassword;
        previousVerify.hasError = false;
        currentVerify.hasError = false;
        // Both backgrounds go back to the default before the checks, so error marks left by an
        // earlier submit do not linger.
        previousVerify.setBackgroundResource(R.drawable.edittext_default);
        currentVerify.setBackgroundResource(R.drawable.edittext_default);
        if (errorView != null)
            container.removeView(errorView);

        // The hint is dropped so an error banner can take the top, and setting it to null tells
        // onClick to rebuild it.
        if (hintView != null)
        {
            container.removeView(hintView);
            hintView = null;
        }

        // Check if the passwords match
        if (!newPassword.getText().toString().equals(confirmPassword.getText().toString()))
        {
            newPassword.setText("");
            confirmPassword.setText("");
            errorMessage = TextResources.getInstance().getText("update.error.passwordmatch");
            errorView = createErrorView(context);
            if (errorView != null)
                container.addView(errorView, 0);

            // Set Error to the password fields
            previousVerify.setBackgroundResource(R.drawable.edittext_error);
            currentVerify.setBackgroundResource(R.drawable.edittext_error);
            previousVerify.hasError = true;
            currentVerify.hasError = true;
            focusError();
            return;
        }

        // Check if the password entered passes the policy
        String error = PasswordPolicy.validatePassword(newPassword.getText().toString());
        if (!error.equals(""))
        {
            newPassword.setText("");
            confirmPassword.setText("");
            errorMessage = error;
            errorView = createErrorView(context);
            if (errorView != null)
                container.addView(errorView, 0);

            // Set Error to the password fields
            previousVerify.setBackgroundResource(R.drawable.edittext_error);
            previousVerify.hasError = true;
            focusError();
            return;
        }

        //Save the new password
        savePassword();
    }

    /**
     * Event method when the focus changes on a password field.
     *
     * @param hasFocus          Does the field have focus.
     * @param valueToValidate   The field.
     */
    @Override
    public void onPasswordFocusChanged(boolean hasFocus, ValidatedEditText valueToValidate)
    {
        // onFocusChange passes true here when a field loses focus, so this validates the field
        // just left. It only sets hasError; updateBackground reads the flag later.
        if (hasFocus && valueToValidate.equals(newPassword))
        {
            String error = PasswordPolicy.validatePassword(valueToValidate.getText().toString());

            // Display any error message
            if (!error.equals(""))
                valueToValidate.hasError = true;
            else
                valueToValidate.hasError = false;
        }
        else if(hasFocus && valueToValidate.equals(confirmPassword))
        {
            // The confirm field is in error when its text differs from the new password, and its
            // background is refreshed at once.
            if (!confirmPassword.getText().toString().equals(
                    newPassword.getText().toString()))
                valueToValidate.hasError = true;
            else
                valueToValidate.hasError = false;
            valueToValidate.updateBackground();
        }
    }

    @Override
    public void showError(String message)
    {
        super.showError(message);

        // Clearing is posted to the UI thread because Android views must be changed there, which
        // lets showError be called from another thread.
        NativeActivity.instance.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                newPassword.setText("");
                confirmPassword.setText("");
            }
        });
    }

    /**
     * Wraps rootLayout in a FooterLayout; createView(Context) calls this after the base setup.
     */
    public View createView()
    {
        // Create the footer layout. (Controls horizontal scrolling.)
        FooterLayout layout = new FooterLayout(context, rootLayout, null, null, ViewGroup.LayoutParams.WRAP_CONTENT);

        return layout;
    }

    void focusError()
    {
        // Cursors stay hidden until onClick turns them back on for the tapped field.
        newPassword.setCursorVisible(false);
        confirmPassword.setCursorVisible(false);

        // Set focus to the error if there is one
        if (errorView != null && errorView.getVisibility() == View.VISIBLE)
            container.requestChildFocus(errorView, errorView);
    }

    public void savePassword()
    {
        // The owner receives the model and the untrimmed new password.
        owner.setPassword(model, newPassword.getText().toString());
    }

    /**
     * Enables the action button only when both password fields are non-empty.
     */
    @Override
    public void afterTextChanged(Editable s)
    {
        // Trimming means a field of spaces counts as empty, so "   " keeps the button off. Enabled
        // and focusable change together so D-pad focus cannot land on a disabled button.
        if (newPassword.getText().toString().trim().length() != 0
                && confirmPassword.getText().toString().trim().length() != 0)
        {
            actionButton.setEnabled(true);
            actionButton.setFocusable(true);
        }
        else
        {
            actionButton.setEnabled(false);
            actionButton.setFocusable(false);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    /**
     * Remove all menuItems from the menu and create the view.
     */
    @Override
    public View createView(Context context)
    {
        // The base setup runs first, then the menu items are cleared so this screen shows none.
        super.createView(context);

        PageNavigator.getInstance().clearMenuItems();

        return createView();
    }

    @Override
    public void onShow()
    {
        super.onShow();

        // The button starts disabled until afterTextChanged sees text in both fields.
        actionButton.setEnabled(false);
        actionButton.setFocusable(false);
        newPassword.requestFocus();
        newPassword.setBackgroundResource(R.drawable.edittext_focus);
    }

    @Override
    public void onClick(View v)
    {
        // Both backgrounds are redrawn from their hasError flags, then the clicked field is given
        // the focus look.
        newPassword.updateBackground();
        confirmPassword.updateBackground();
        ((EditText)v).setCursorVisible(true);

        if (errorView != null)
            container.removeView(errorView);

        // The hint is added back at a fixed child position only after submit has removed it.
        if (hintView == null)
        {
            hintView = createSubItemText();
            container.addView(hintView, 5);
        }

        ((ValidatedEditText)v).setBackgroundResource(R.drawable.edittext_focus);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Done submits, and returning false leaves the default editor handling in place.
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            submit();
        }
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        // Gaining focus fires a click, so the cursor, banner, hint and background handling in
        // onClick also runs during D-pad navigation.
        if (hasFocus)
            v.performClick();

        ValidatedEditText valueToValidate = (ValidatedEditText)v;
        // The cast holds because this listener is set only on the two ValidatedEditText fields; on
        // focus loss the inverted flag passes true.
        if (!hasFocus)
            onPasswordFocusChanged(!hasFocus, valueToValidate);
    }
}
