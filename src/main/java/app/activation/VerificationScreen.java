/*
 * Shows a title and a message with an accept button, and accepting calls owner.acceptEula with the
 * settings key given at construction. It uses the title constructor, so model stays null. No error
 * message is passed in.
 */
package app.activation;

import android.view.Gravity;
import android.widget.TextView;

import app.resources.AndroidColorManager;
import app.resources.AndroidFontManager;

import com.brasatix.device.ui.Dimens;

/**
 * The EULA / startup message prompt: shows the text and, on accept, records the acceptance time
 * under the given settings key (AuthTask.acceptEula), which lets the startup go on.
 */
public class VerificationScreen extends AuthScreen {

	private final String message;
	private final String dateTimeKey;

	public VerificationScreen(AuthTask owner, String title, String message, String dateTimeKey) {
		// There is no starting error, so only a later showError can add a banner to this screen.
		super(owner, title, null, "VerificationScreen");
		this.message = message;
		this.dateTimeKey = dateTimeKey;
	}

	@Override
	public void buildContent() {
		TextView titleView = new TextView(context);
		titleView.setId(nextId());
		// title holds the heading text itself and is not looked up as a resource key, unlike the
		// key given to addInfoBanner.
		titleView.setText(title);
		titleView.setGravity(Gravity.CENTER_HORIZONTAL);
		AndroidFontManager.getInstance().applyToTextView(titleView, "auth.banner.text");
		titleView.setTextColor(AndroidColorManager.getInstance().getColor("auth.banner.text"));
		titleView.setPadding(Dimens.padding, Dimens.padding, Dimens.padding, Dimens.padding);
		container.addView(titleView);

		TextView body = new TextView(context);
		body.setId(nextId());
		body.setText(message);
		AndroidFontManager.getInstance().applyToTextView(body, "auth.label.text");
		body.setTextColor(AndroidColorManager.getInstance().getColor("auth.label.text"));
		body.setPadding(Dimens.padding, Dimens.spacing, Dimens.padding, Dimens.spacing);
		container.addView(body);

		addActionButton("acceptterms.accept");
		addSpacer();
		createVersionLabel();
	}

	@Override
	protected void submit() {
		owner.acceptEula(dateTimeKey);
	}

	@Override
	public void onPasswordFocusChanged(boolean hasFocus, ValidatedEditText field) {
	}
}
