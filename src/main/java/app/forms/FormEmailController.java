/*
 * Recipient screen for emailing a completed form: the base class lays out the page and, on Send,
 * passes the validated comma-joined addresses to submitText, which hands them to the task's
 * postFormEmail.
 */
package app.forms;

import android.content.Context;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;

import app.resources.TextResources;

import com.brasatix.device.ui.email.RecipientEntry;
import com.brasatix.device.ui.email.TokenCompleteView;

public class FormEmailController extends EmailFormController {	
	public FormEmailController(AbstractFormComponent task) {
		super(task);
	}
	
	@Override
	public String getTitle() {
		return TextResources.getInstance().getText("email.form.title");
	}

	@Override
	public String getHeaderText() {
		return TextResources.getInstance().getText("email.form.header");
	}
	
	@Override
	public void configureInput(Context context, ArrayAdapter<RecipientEntry> adapter) {
		// Must be created here because createView attaches its text watcher to recipientField
		// right after this call; the field starts empty and refuses repeated tokens.
		recipientField = new TokenCompleteView(context, 1000, 6, 50);
        recipientField.setAdapter(adapter);
        recipientField.allowDuplicates(false);
        recipientField.setTokenClickStyle(TokenCompleteView.TokenClickStyle.SelectDeselect);
        recipientField.setHint(TextResources.getInstance().getText("emails.form.hint"));
        recipientField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        recipientField.setGravity(Gravity.TOP);
        recipientField.setId(3);
	}

	@Override
	public String getSubmitMessage() {
		return TextResources.getInstance().getText("email.form.submit.message");
	}
	
	@Override
	public void submitText(String text) {
        task.postFormEmail(text);
	}

}
