/*
 * Provides the change-password form: current, new and retype fields, each with a show/hide toggle
 * button, plus one action button. Every field reports to this class as text watcher, click, focus
 * and editor-action listener. Those callbacks enable the action button only when all three fields
 * have text, and they refresh each field's error background. submit checks that the two new
 * entries match, that the new one passes PasswordPolicy and that it differs from the current one.
 * It then calls sendPasswordChange, which hands both passwords to the owning AuthTask. On any
 * failure it clears the fields and shows an error at the top.
 */
package app.controller;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brasatix.device.ui.Dimens;
import com.brasatix.device.ui.FooterLayout;
import com.brasatix.ffm.R;

import app.activation.ActivationUser;
import app.activation.AuthScreen;
import app.activation.AuthTask;
import app.activation.PasswordPolicy;
import app.resources.TextResources;

public class PasswordUpdateController extends AuthScreen
        implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener {
    /**
     * Fixed view IDs for the three fields and their toggle buttons. The focus chain wired in
     * buildContent refers to them, so each value must be unique within the screen.
     */
    private static int currentPasswordFieldId = 0x1;
    private static int currentPasswordButtonId = 0x2;
    private static int newPasswordFieldId = 0x3;
    private static int newPasswordButtonId = 0x4;
    private static int retypePasswordFieldId = 0x5;
    private static int retypePasswordButtonId = 0x6;

    /**
     * Static, so the value passed to the latest constructor applies to every instance;
     * buildContent and onShow both read it to start the current password field in the error state.
     */
    private static boolean showCurrentPasswordError;


    protected ValidatedEditText currentPasswordField;
    protected ValidatedEditText newPasswordField;
    protected ValidatedEditText retypePasswordField;

    protected TextView errorView2;

    protected TextView currentPasswordLabel;
    protected TextView newPasswordLabel;
    protected TextView retypePasswordLabel;
    protected TextView confirmButton;

    /**
     * The class name string is handed to the AuthScreen constructor, and the flag is copied into
     * the static field before buildContent can run.
     */
    public PasswordUpdateController(AuthTask owner, ActivationUser model, String message, boolean showCurrentPasswordError) {
       super(owner, model, message, "PasswordUpdateViewController");
        PasswordUpdateController.showCurrentPasswordError = showCurrentPasswordError;
   }

    @Override
    public void buildContent() {
        addInfoBanner("updatepassword.title");
        // An error message present at build time is shown above the form right away.
        if (this.errorMessage != null) {
            this.errorView = createErrorView(context);
            container.addView(errorView);
        }

        this.currentPasswordLabel = addLabel("updatepassword.currentpassword");
        this.currentPasswordLabel.setGravity(Gravity.LEFT);
        this.currentPasswordLabel.setPadding(Dimens.leftPadding, Dimens.topPadding,
                Dimens.sidePadding, Dimens.sidePadding);

        this.currentPasswordField = (ValidatedEditText) createPasswordField();
        this.currentPasswordField.setId(PasswordUpdateController.currentPasswordFieldId);

        // Each createPasswordField call leaves its new row in passwordRow. The row's toggle still
        // has the shared PASSWORD_TOGGLE_ID, so it is looked up and given its own ID before the
        // next row is built.
        Button currentPasswordToggleButton = passwordRow.findViewById(AuthScreen.PASSWORD_TOGGLE_ID);
        currentPasswordToggleButton.setId(PasswordUpdateController.currentPasswordButtonId);
        setupPasswordToggleFocus(currentPasswordField, currentPasswordToggleButton);
        currentPasswordField.setNextFocusDownId(currentPasswordToggleButton.getId());

        createDivider();
        this.newPasswordLabel = addLabel("password.newpassword.label");
        this.newPasswordLabel.setGravity(Gravity.LEFT);
        this.newPasswordLabel.setPadding(Dimens.leftPadding, Dimens.topPadding,
                Dimens.sidePadding, Dimens.sidePadding);

        this.newPasswordField = (ValidatedEditText) createPasswordField();
        this.newPasswordField.setId(PasswordUpdateController.newPasswordFieldId);

        currentPasswordToggleButton.setNextFocusDownId(newPasswordField.getId());

        Button passwordToggleButton = (Button) passwordRow.findViewById(AuthScreen.PASSWORD_TOGGLE_ID);
        passwordToggleButton.setId(PasswordUpdateController.newPasswordButtonId);
        setupPasswordToggleFocus(newPasswordField, passwordToggleButton);
        newPasswordField.setNextFocusDownId(passwordToggleButton.getId());

        // A sub-item text view sits between the new and retype rows; submit removes it and onClick
        // puts it back at index 5.
        this.errorView2 = createSubItemText();
        container.addView(errorView2);

        this.retypePasswordLabel = addLabel("password.retypepassword.label");
        this.retypePasswordLabel.setGravity(Gravity.LEFT);
        this.retypePasswordLabel.setPadding(Dimens.leftPadding, Dimens.topPadding,
                Dimens.sidePadding, Dimens.sidePadding);

        this.retypePasswordField = (ValidatedEditText) createPasswordField();
        this.retypePasswordField.setId(PasswordUpdateController.retypePasswordFieldId);

        passwordToggleButton.setNextFocusDownId(retypePasswordField.getId());

        Button retypePasswordToggleButton = (Button) this.passwordRow.findViewById(AuthScreen.PASSWORD_TOGGLE_ID);
        retypePasswordToggleButton.setId(PasswordUpdateController.retypePasswordButtonId);
        setupPasswordToggleFocus(retypePasswordField, retypePasswordToggleButton);
        retypePasswordField.setNextFocusDownId(retypePasswordToggleButton.getId());

        retypePasswordToggleButton.setNextFocusUpId(retypePasswordField.getId());

        addActionButton("confirm.title");
        // The view created here is stored as confirmButton; the settings subclass removes it from
        // the container after this method runs.
        this.confirmButton = createVersionLabel();
        // Each toggle's right-focus target is itself, so pressing right on a toggle keeps focus
        // where it is. The up links below give the reverse of the down chain: action, retype
        // toggle, retype, new toggle, new, current toggle, current.
        currentPasswordToggleButton.setNextFocusRightId(currentPasswordToggleButton.getId());
        passwordToggleButton.setNextFocusRightId(passwordToggleButton.getId());
        retypePasswordToggleButton.setNextFocusRightId(retypePasswordToggleButton.getId());
        this.actionButton.setNextFocusUpId(retypePasswordToggleButton.getId());
        this.retypePasswordField.setNextFocusUpId(passwordToggleButton.getId());
        passwordToggleButton.setNextFocusUpId(newPasswordField.getId());
        this.newPasswordField.setNextFocusUpId(currentPasswordToggleButton.getId());
        currentPasswordToggleButton.setNextFocusUpId(currentPasswordField.getId());
        this.currentPasswordField.addTextChangedListener(this);

        this.newPasswordField.addTextChangedListener(this);
        this.retypePasswordField.addTextChangedListener(this);
        this.currentPasswordField.setOnClickListener(this);
        this.newPasswordField.setOnClickListener(this);
        this.retypePasswordField.setOnClickListener(this);
        this.currentPasswordField.setOnFocusChangeListener(this);
        this.newPasswordField.setOnFocusChangeListener(this);
        this.retypePasswordField.setOnFocusChangeListener(this);

        // When the screen opens after a rejected current password, that field starts with the
        // error drawable and flag set.
        if (showCurrentPasswordError) {
            this.currentPasswordField.setBackgroundResource(R.drawable.edittext_error);
            this.currentPasswordField.hasError = true;

        }
        currentPasswordField.setOnEditorActionListener(this);
        newPasswordField.setOnEditorActionListener(this);
        retypePasswordField.setOnEditorActionListener(this);
    }

    @Override
    protected void submit() {
        // All error flags, backgrounds and both error views are reset first, so each submit shows
        // only the result of this attempt.
        currentPasswordField.hasError = false;
        this.newPasswordField.hasError = false;
        this.retypePasswordField.hasError = false;
        currentPasswordField.setBackgroundResource(R.drawable.edittext_default);
        this.newPasswordField.setBackgroundResource(R.drawable.edittext_default);
        this.retypePasswordField.setBackgroundResource(R.drawable.edittext_default);

        if (this.errorView != null) {
            container.removeView(this.errorView);
        }

        if (this.errorView2 != null) {
            container.removeView(this.errorView2);
            this.errorView2 = null;
        }

        // Both new entries must match before the policy is checked. An empty status string from
        // validatePassword means the password passed; any other string is itself the message to
        // show.
        if(newPasswordField.getText().toString().equals(retypePasswordField.getText().toString())) {
            String status = PasswordPolicy.validatePassword(newPasswordField.getText().toString());
            if (!status.equals("")) {
                newPasswordField.setText("");
                retypePasswordField.setText("");
                currentPasswordField.setText("");
                this.errorMessage = status;
                this.errorView = createErrorView(context);

                if (this.errorView != null) {
                    container.addView(this.errorView, 0);
                }
                this.newPasswordField.setBackgroundResource(R.drawable.edittext_error);
            }
            else if (!currentPasswordField.getText().toString().equals(newPasswordField.getText().toString())) {
                sendPasswordChange();
                return;
            }
            else {
                // Example: current "Abc12345", new and retype "Abc12345". The entries match and
                // pass policy but equal the current one, so all fields are cleared and both the
                // current and new fields turn red.
                newPasswordField.setText("");
                retypePasswordField.setText("");
                currentPasswordField.setText("");
                this.errorMessage = TextResources.getInstance().getText("update.error.current.newpassword.match");
                this.errorView = createErrorView(context);

                if (this.errorView != null) {
                    container.addView(this.errorView, 0);
                }
                this.currentPasswordField.setBackgroundResource(R.drawable.edittext_error);
                this.newPasswordField.setBackgroundResource(R.drawable.edittext_error);
                currentPasswordField.hasError = true;
            }
            // Reached only by the two error branches above, because the send path has already
            // returned.
            this.newPasswordField.hasError = true;

        } else {
            // Mismatched entries clear every field, including the current password, and mark the
            // two new password fields as errors.
            newPasswordField.setText("");
            retypePasswordField.setText("");
            currentPasswordField.setText("");
            this.errorMessage = TextResources.getInstance().getText("update.error.passwordmatch");
            this.errorView = createErrorView(context);

            if (this.errorView != null) {
                container.addView(this.errorView, 0);
            }
            this.newPasswordField.setBackgroundResource(R.drawable.edittext_error);
            this.retypePasswordField.setBackgroundResource(R.drawable.edittext_error);
            this.newPasswordField.hasError = true;
            this.retypePasswordField.hasError = true;
        }
        focusErrorView();
    }

    /**
     * Updates the error state of the given password field.
     */
    @Override
    public void onPasswordFocusChanged(boolean onFocus, ValidatedEditText field) {
        // Runs validation for the given field. The current field errs when it is empty, the new
        // field when PasswordPolicy returns a message, and the retype field when it differs from
        // the new field. Only the retype branch redraws the background here; the other fields
        // redraw in later updateBackground calls.
        if(onFocus && field.equals(currentPasswordField)) {
            if(field.getText().toString().equals("")) {
                field.hasError = true;
            }
            else {
                field.hasError = false;
            }
        }
        else if(onFocus && field.equals(newPasswordField)) {
            String status = PasswordPolicy.validatePassword(field.getText().toString());
            if(!status.equals("")) {
                field.hasError = true;
            }
            else {
                field.hasError = false;
            }
        }

        else if(onFocus && field.equals(retypePasswordField)) {

            if(!retypePasswordField.getText().toString().equals(newPasswordField.getText().toString())) {
                field.hasError = true;
            }
            else {
                field.hasError = false;
            }
            field.updateBackground();
        }
    }

    View createView() {
        // Wraps rootLayout in a footer layout with no menu bar. Subclasses override this to return
        // rootLayout alone.
        FooterLayout footerView = new FooterLayout(context, rootLayout, null, null,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        return footerView;
    }

    void focusErrorView() {
        // Cursors are hidden in all three fields, and onClick shows the cursor again in the field
        // that is tapped.
        currentPasswordField.setCursorVisible(false);
        this.newPasswordField.setCursorVisible(false);
        this.retypePasswordField.setCursorVisible(false);

        if ((this.errorView != null) && (this.errorView.getVisibility() == View.VISIBLE)) {
            // Focus goes to the error view only when it exists and is visible.
            container.requestChildFocus(this.errorView, this.errorView);
        }
    }

    /**
     * Passes the password change to the owning task.
     */
    void sendPasswordChange() {
        // Field text is read at call time, so it must happen before any clearing. The settings
        // subclass overrides this to send its own task instead.
        owner.updatePassword(model, this.currentPasswordField.getText().toString(),
                this.newPasswordField.getText().toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
        boolean validForm;
        // Trimmed lengths are compared, so a field holding only spaces counts as empty. The button
        // is enabled and made focusable only when all three fields hold non-space text.
        if ((currentPasswordField.getText().toString().trim().length() != 0) &&
                (this.newPasswordField.getText().toString().trim().length() != 0) &&
                (this.retypePasswordField.getText().toString().trim().length() != 0)) {
            validForm = true;
        } else {
            validForm = false;
        }

        this.actionButton.setEnabled(validForm);
        this.actionButton.setFocusable(validForm);
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }


    @Override
    public View createView(Context context) {
        // The superclass builds its views first; the no-argument createView then decides what is
        // returned, so a subclass can change the result by overriding it.
        super.createView(context);
        return createView();
    }


    @Override
    public void onShow() {
        super.onShow();
        // The fields are empty when the screen opens, so the action button starts disabled and out
        // of the focus order until afterTextChanged enables it.
        this.actionButton.setEnabled(false);
        this.actionButton.setFocusable(false);
        if (showCurrentPasswordError) {
            currentPasswordField.hasError = true;
            currentPasswordField.setBackgroundResource(R.drawable.edittext_error);
            focusErrorView();
        } else {
            currentPasswordField.setBackgroundResource(R.drawable.edittext_focus);
        }

        this.newPasswordField.updateBackground();
        this.retypePasswordField.updateBackground();
    }


    @Override
    public void onClick(View view) {
        // Every field redraws its background from its error flag before the tapped field gets the
        // focus drawable, so only one field looks focused.
        this.currentPasswordField.updateBackground();
        this.newPasswordField.updateBackground();
        this.retypePasswordField.updateBackground();
        // The cast assumes the listener is only attached to the three password fields, as
        // buildContent does.
        TextView editText = (EditText)view;
        editText.setCursorVisible(true);
        if(this.errorView != null) {
            container.removeView(this.errorView);
        }

        if(this.errorView2 == null) {
            this.errorView2 = createSubItemText();
            // The sub-item text removed by submit is put back at child index 5, its place in the
            // original build order.
            container.addView(this.errorView2, 5);
        }
        ((ValidatedEditText)view).setBackgroundResource(R.drawable.edittext_focus);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard's Done action submits the form. Returning false still lets the default
        // editor action handling run.
        if(actionId == EditorInfo.IME_ACTION_DONE) {
            submit();
        }
        return false;
    }

    /**
     * Handles focus changes, so we can update the field background.
     */

    @Override
    public void onFocusChange(View view, boolean onFocus) {
        // Gaining focus runs the click handler, so keyboard navigation shows the same focus
        // styling as a tap.
        if(onFocus) {
            view.performClick();
        }
        ValidatedEditText field = (ValidatedEditText) view;
        if(!onFocus) {
            // Because this branch runs only when onFocus is false, the call always passes true, so
            // a field is validated each time it loses focus.
            onPasswordFocusChanged(!onFocus, field);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //ignore
    }
}
