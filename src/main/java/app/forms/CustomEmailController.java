/*
 * Recipient screen whose field can start with one token for a given address, and whose joined
 * address list goes to the task's postCustomEmail. The base class lays out the page, calls
 * configureInput to create the field, validates tokens and typed text on Send, and then calls
 * submitText before finishing the task.
 */
package app.forms;

import android.content.Context;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;

import app.resources.TextResources;

import com.brasatix.device.ui.email.RecipientEntry;
import com.brasatix.device.ui.email.TokenCompleteView;

public class CustomEmailController extends EmailFormController {
	/**
	 * Address placed as the first token; null or empty means the field starts with no token.
	 */
	private String prefillEmail;
	
	public CustomEmailController(AbstractFormComponent task, String prefillEmail) {
		super(task);
		this.prefillEmail = prefillEmail;
	}
	
	@Override
	public String getTitle() {
		return TextResources.getInstance().getText("email.cust.title");
	}
    
	@Override
	public String getHeaderText() {
		return TextResources.getInstance().getText("email.cust.header");
	}
	
	@Override
	public void configureInput(Context context, ArrayAdapter<RecipientEntry> adapter) {
		recipientField = new TokenCompleteView(context, 1000, 3, 1);
        recipientField.setHint(TextResources.getInstance().getText("email.form.hint"));
        
        // The same string serves as both display name and address, so the prefilled token shows
        // the raw address.
        if (prefillEmail!=null && prefillEmail.length()>0) {
        	recipientField.addObject(new RecipientEntry(prefillEmail, prefillEmail));
        }
        
        recipientField.setAdapter(adapter);
        recipientField.allowDuplicates(false);
        recipientField.setTokenClickStyle(TokenCompleteView.TokenClickStyle.SelectDeselect);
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
		task.postCustomEmail(text);
	}


}
