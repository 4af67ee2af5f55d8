/*
 * Implements the password setup screen on top of PasswordSetUpViewController, built against the
 * current session with no owning task. buildContent lets the superclass build the form and then
 * takes out the PIN label and row, the second content block and the footer. savePassword sends
 * only the new password in a background UpdatePasswordTask. The task's callbacks either show an
 * error or clear both fields and open a success dialog. Pressing OK in that dialog resets
 * navigation to the home page with the options page on top.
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

import app.activation.PasswordSetUpViewController;
import app.activation.UpdatePasswordTask;
import app.di.ServiceManager;
import app.home.HomeController;
import app.home.HomeListController;
import app.resources.TextResources;
import app.sync.ErrorResponseException;
import app.util.Logger;

public class PasswordSetupController extends PasswordSetUpViewController {
    private static final Logger LOG = Logger.getLogger("UIInfo");

    public PasswordSetupController() {
        // The null owner and null message are passed up, so this screen depends only on the
        // session from ApplicationController and never reports back to a caller.
        super(null, ApplicationController.getInstance().getSession(), null);
    }

    @Override
    public void addInfoBanner(final String bannerText) {
        // The banner text is a resource key resolved through TextResources, and the header goes
        // straight into rootLayout rather than the scrolling container.
        PageHeader pageHeader = new PageHeader(context, TextResources.getInstance().getText(bannerText), true);
        rootLayout.addView(pageHeader);
    }

    @Override
    public void buildContent() {
        // The superclass must build first, because the removals below take out views it has just
        // created; removing them before they exist would leave them on screen.
        super.buildContent();
        container.removeView(this.pinLabel);
        container.removeView(this.pinRow);
        container.removeView(this.contentLayout2);
        container.removeView(this.footerView);
    }

    @Override
    public View createView() {
        // Returns the bare root layout with no footer wrapper; the createView(Context) overload
        // below is where the footer is added.
        return this.rootLayout;
    }

    @Override
    public void savePassword() {
        // The second constructor argument is null, so no current password goes with the request;
        // only the new password field's text is sent, read at the moment of the call.
        ServiceManager.getInstance().getUiProvider().submit(new UpdatePasswordTask(this.model, null,
                this.newPassword.getText().toString()) {
            @Override
            protected void onException(Exception ce) {
                // Server error responses are logged and then split by response type; any other
                // exception gets the generic server error text.
                if (ce instanceof ErrorResponseException) {
                    LOG.warnWithThrowable("PasswordSetupSettingsViewController", "Set Password Comm Exception: ", ce);
                    ErrorResponseException ere = (ErrorResponseException) ce;
                    // Only the "MDM51" response type goes to the task's own handler; anything it
                    // throws is logged here so it cannot escape the callback.
                    if (ere.getResponseType().equals("MDM51")) {
                        try {
                            super.onException(ce);
                        } catch (Exception e) {
                            LOG.errorWithThrowable("PasswordSetupSettingsViewController", "Error in handing the deactivation..", e);
                        }
                    } else {
                        // For other server errors the description from the response is stored as
                        // errorMessage before showError uses it, so errorMessage keeps the last
                        // shown text.
                        PasswordSetupController.this.errorMessage = ere.getDescription();
                        PasswordSetupController.this.showError(PasswordSetupController.this.errorMessage);
                    }
                } else {
                    PasswordSetupController.this.errorMessage = TextResources.getInstance().getText("error.serverError.message");
                    PasswordSetupController.this.showError(PasswordSetupController.this.errorMessage);
                }
            }

            @Override
            protected void onSuccess() {
                // The base success handling runs first; the field clearing is posted to the UI
                // thread because this callback may not run on it.
                super.onSuccess();
                NativeActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PasswordSetupController.this.newPassword.setText("");
                        PasswordSetupController.this.confirmPassword.setText("");
                    }
                });
                PasswordSetupController.this.showPasswordSuccess();
            }
        });
    }

    @Override
    public void afterTextChanged(Editable s) {
        super.afterTextChanged(s);
    }

    void  showPasswordSuccess()
    {

        // OK clears the page stack, pushes the home page for the device type, then pushes the
        // options page. Options ends up on top, so going back from it lands on home.
        DialogInterface.OnClickListener successListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                PageNavigator.getInstance().clearStack();
                if(NativeActivity.instance.hasTouchscreen()) {
                    PageNavigator.getInstance().push(new HomeController());
                }
                else {
                    PageNavigator.getInstance().push(new HomeListController());
                }
                PageNavigator.getInstance().push(new OptionsController());
            }
        };

        ConfirmDialog d = new ConfirmDialog("password.success.alert.title", TextResources.getInstance().getText("password.success"),"confirm.ok", successListener);
        // A cancelable dialog can be dismissed without pressing OK; in that case the listener
        // never runs and the navigation stack is left unchanged.
        d.setCancelable(true);
        PageNavigator.getInstance().showDialog(d);

    }

    @Override
    public View createView(Context context) {
        // The superclass builds the view tree first, so rootLayout and the header buttons exist
        // before the footer layout wraps rootLayout.
        super.createView(context);
        setupHeaderButtons();

        FooterLayout footerView = new FooterLayout(context,
                rootLayout, null, null, ViewGroup.LayoutParams.WRAP_CONTENT);
        return footerView;
    }

    @Override
    public void onShow() {
        super.onShow();
    }

    @Override
    public void onClick(View view) {

        super.onClick(view);
        // When an error is showing, the old hint view is removed and set to null, which forces the
        // block below to build a fresh one.
        if((hintView != null) && (errorView != null)) {
            container.removeView(hintView);
            hintView = null;
        }

        if(hintView == null) {
            hintView = createSubItemText();
            // The hint goes in at child index 2 of the container, which places it after the first
            // two children the superclass added.
            container.addView(hintView, 2);
        }

    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        super.onFocusChange(view, hasFocus);
        // After the superclass has handled the focus change, the new password field redraws its
        // background whenever it is not the focused field.
        if(!newPassword.hasFocus()) {
            newPassword.updateBackground();
        }

    }
}
