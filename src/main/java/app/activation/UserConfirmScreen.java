/*
 * Asks a user already found by PIN for a password. buildContent lays out a banner, any error, a
 * password row and a login button, and submit passes the model and the typed password to
 * owner.login.
 */
package app.activation;

import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

import com.brasatix.device.ui.Dimens;

/**
 * Password prompt for a user found by PIN who has a password: logs in with PIN and password
 * (AuthTask.login).
 */
public class UserConfirmScreen extends AuthScreen {

	private EditText passwordField;

	public UserConfirmScreen(AuthTask owner, ActivationUser model, String errorMessage) {
		super(owner, model, errorMessage, "UserConfirmScreen");
	}

	@Override
	public void buildContent() {
		addInfoBanner("login.title");

		errorView = createErrorView(context);
		if (errorView != null)
			container.addView(errorView);

		TextView label = addLabel("password.label");
		label.setGravity(Gravity.LEFT);
		label.setPadding(Dimens.l, Dimens.j, Dimens.h, Dimens.h);
		passwordField = createPasswordField();

		addActionButton("login.button");
		addSpacer();
		createVersionLabel();
	}

	@Override
	protected void submit() {
		// The field is read when submit runs; an empty field is passed on as "".
		owner.login(model, passwordField.getText().toString(), true);
	}

	@Override
	public void onPasswordFocusChanged(boolean hasFocus, ValidatedEditText field) {
	}

	@Override
	public void onShow() {
		super.onShow();
		// passwordField exists only after buildContent, so this needs createView to have run
		// first.
		passwordField.requestFocus();
	}
}
