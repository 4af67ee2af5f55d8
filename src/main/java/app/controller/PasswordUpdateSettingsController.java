/*
 * Adapts the change-password form for use from settings, for the current session with no owning
 * task. sendPasswordChange submits a background UpdatePasswordTask carrying the current and new
 * passwords. Its failure callback shows an error and clears the fields on the UI thread. Its
 * success callback clears the fields, updates the stored password when the cache service reports
 * caching, and shows a dialog whose OK button goes back one page.
 */
package app.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;

import com.brasatix.device.ApplicationController;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.ConfirmDialog;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.device.ui.FooterLayout;
import com.brasatix.device.ui.PageHeader;
import com.brasatix.ffm.R;

import app.activation.UpdatePasswordTask;
import app.di.ServiceManager;
import app.resources.TextResources;
import app.sync.ActivationErrors;
import app.sync.ErrorResponseException;
import app.util.Logger;
import app.util.StringUtil;
import app.util.UserSettings;

public class PasswordUpdateSettingsController extends PasswordUpdateController {
    private static final Logger LOG = Logger.getLogger("UIInfo");

    public PasswordUpdateSettingsController() {
        // false means the current password field never starts in the error state; note that this
        // also resets the shared static flag.
        super(null, ApplicationController.getInstance().getSession(), null, false);
    }

    private static void dismissSuccessDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Dismissing the success dialog with OK also goes back one page to whatever page was under
        // this screen.
        PageNavigator.getInstance().back();
    }

    private void clearPasswordFields() {
        this.currentPasswordField.setText("");
        this.newPasswordField.setText("");
        this.retypePasswordField.setText("");
    }

    @Override
    public void addInfoBanner(final String bannerText) {
        PageHeader pageHeader = new PageHeader(context, TextResources.getInstance().getText(bannerText), true);
        rootLayout.addView(pageHeader);
    }

    @Override
    public void buildContent() {
        super.buildContent();
        // Removes the view that the superclass built and stored as confirmButton.
        container.removeView(this.confirmButton);
    }

    @Override
    public void showError(String message) {
        // Every error shown here also clears all three fields, and the clearing is posted to the
        // UI thread because task callbacks may call this from elsewhere.
        super.showError(message);
        final PasswordUpdateSettingsController puvc = this;
        NativeActivity.instance.runOnUiThread(() -> puvc.clearPasswordFields());
    }

    @Override
    View createView() {
        // Returning the bare root here means the superclass's createView(Context) result is not
        // wrapped; this class builds its own footer in createView(Context) below.
        return this.rootLayout;
    }


    @Override
    void sendPasswordChange() {
        // The request takes the session straight from ApplicationController together with the text
        // of the current and new fields, read as the task is created.
        ServiceManager.getInstance().getUiProvider().submit(new UpdatePasswordTask(ApplicationController.getInstance().getSession(),
                this.currentPasswordField.getText().toString(),
                this.newPasswordField.getText().toString()) {


            private void clearFields() {
                PasswordUpdateSettingsController.this.currentPasswordField.setText("");
                PasswordUpdateSettingsController.this.newPasswordField.setText("");
                PasswordUpdateSettingsController.this.retypePasswordField.setText("");
            }

            @Override
            protected void onException(Exception ce) {
                if (ce instanceof ErrorResponseException) {
                    LOG.warnWithThrowable("PasswordUpdateSettingsViewController", "Update Password Comm Exception: ", ce);
                    ErrorResponseException ere = (ErrorResponseException) ce;
                    // As on the setup screen, only the "MDM51" response type goes to the task's
                    // base handler, with any exception it throws logged.
                    if (ere.getResponseType().equals("MDM51")) {
                        try {
                            super.onException(ce);
                        } catch (Exception e) {
                            LOG.errorWithThrowable("PasswordUpdateSettingsViewController", "Error in handing the deactivation..", e);
                        }
                    } else {
                        // The message is first looked up from the response's error code in
                        // ActivationErrors; if that is blank, the server's description is used,
                        // and the current field is then marked as the error.
                        PasswordUpdateSettingsController.this.errorMessage = ActivationErrors.getInstance().getErrorMessage(ere.getErrorCode());
                        if (StringUtil.isBlank(PasswordUpdateSettingsController.this.errorMessage)) {
                            PasswordUpdateSettingsController.this.errorMessage = ere.getDescription();
                        }
                        PasswordUpdateSettingsController.this.showError(PasswordUpdateSettingsController.this.errorMessage);
                        PasswordUpdateSettingsController.this.currentPasswordField.hasError = true;
                        PasswordUpdateSettingsController.this.currentPasswordField.setBackgroundResource(R.drawable.edittext_error);
                    }
                } else {
                    LOG.errorWithThrowable("PasswordUpdateSettingsViewController", "Update Password Exception: ", ce);
                    PasswordUpdateSettingsController.this.errorMessage = TextResources.getInstance().getText("error.serverError.message");
                    PasswordUpdateSettingsController.this.showError(PasswordUpdateSettingsController.this.errorMessage);
                }
            }

            @Override
            protected void onSuccess() {
                super.onSuccess();

                // The new password must be read before clearFields is posted, because once the UI
                // thread empties the field its text would be "".
                final String newPassword = PasswordUpdateSettingsController.this.newPasswordField.getText().toString();
                NativeActivity.instance.runOnUiThread(() -> clearFields());

                showPasswordSuccess(newPassword);
            }
        });
    }

    @Override
    public void afterTextChanged(Editable s) {
        super.afterTextChanged(s);
    }

    @Override
    public View createView(Context context) {
        super.createView(context);
        setupHeaderButtons();

        FooterLayout footerView = new FooterLayout(context,
                rootLayout, null, null, ViewGroup.LayoutParams.WRAP_CONTENT);
        return footerView;
    }

    void showPasswordSuccess(String newPassword) {
        // Keep the stored password in step while the cache is enabled
        if (ServiceManager.getInstance().getCacheService().isCached()) {
            // The stored "upw" setting is overwritten only while the cache service reports
            // caching; otherwise nothing is stored.
            UserSettings.setString("upw", newPassword);
        }

        DialogInterface.OnClickListener successListener = (dialog, which) -> dismissSuccessDialog(dialog, which);

        ConfirmDialog d = new ConfirmDialog("password.success.alert.title", TextResources.getInstance().getText("password.success"),"confirm.ok", successListener);
        d.setCancelable(true);
        PageNavigator.getInstance().showDialog(d);

    }

    @Override
    public void onShow() {
        super.onShow();

        // Focus goes to the current password field after the superclass has set up backgrounds,
        // and that field then gets the focus drawable.
        this.currentPasswordField.requestFocus();
        this.currentPasswordField.setBackgroundResource(R.drawable.edittext_focus);
    }

    @Override
    public void onClick(View view) {

        super.onClick(view);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        super.onFocusChange(view, hasFocus);
        // After the superclass has handled the focus change, the current field redraws from its
        // error flag whenever it is not focused.
        if(!this.currentPasswordField.hasFocus()) {
            this.currentPasswordField.updateBackground();
        }

    }
}
