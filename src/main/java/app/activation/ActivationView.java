/*
 * Builds the activation screen and passes what the user types to the owning AuthTask. buildContent
 * stacks a title banner, an optional error message, a centred label, a single entry field, the
 * action button, a spacer and a version label; submit reads the field and calls activate. For
 * three particular activation errors, when a support contact is configured, the error view
 * underlines the contact number and makes it tappable to place a call to its digits. The field's
 * maximum length and minimum width both depend on the configured app type, and tapping the field
 * hides any error view.
 */
package app.activation;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.config.AppConfig;
import app.di.ServiceManager;
import app.resources.AndroidColorManager;
import app.resources.AndroidFontManager;
import app.resources.DeviceProperties;
import app.resources.TextResources;
import app.sync.ActivationErrors;
import app.util.FlurryUtil;
import app.util.StringUtil;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.Dimens;
import com.brasatix.device.ui.FooterLayout;
import com.brasatix.ffm.R;

public class ActivationView extends AuthScreen {
	
    /**
     * The edit text taken from the row made by createInputRow; it is set only in buildContent, so
     * submit and onShow rely on buildContent having run first.
     */
    EditText pinField;

    public ActivationView(AuthTask owner, String errorMessage, String message) {
		super(owner, errorMessage, message, "AuthenticationController");
	}

	@Override
	public void buildContent() {
		addInfoBanner("activation.title");

        // createErrorView returns null when there is no error message, so the view is added only
        // when there is text to show; hideView later reads this same field.
        errorView = createErrorView(context);
        if (errorView != null) {
            container.addView(errorView);
        }

        TextView label = addLabel("activation.label");
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        int spacing = Dimens.spacing;
        label.setPadding(spacing, Dimens.padding, spacing, spacing);

        ViewGroup pinRow = createInputRow();
        container.addView(pinRow);

        // createInputRow adds the edit text as the row's only child, so index 0 is always that
        // field.
        pinField = (EditText) pinRow.getChildAt(0);
        
        int appType = AppConfig.appType;
        
        // Caps input at 15 characters when the app type is 60 and at 13 otherwise; createInputRow
        // measures the minimum width from the same counts so a full entry fits.
        if(appType==60){
        	pinField.setFilters(new InputFilter[]   {new InputFilter.LengthFilter(15)});
        } else{
        	pinField.setFilters(new InputFilter[]   {new InputFilter.LengthFilter(13)});
        }
        
        pinField.setKeyListener(createKeyListener(false));
        
        addActionButton("activation.button");
        addSpacer();
        createVersionLabel();
	}

	@Override
	protected void submit() {
		// Hands the raw text to AuthTask.activate, which rejects it when empty, treats 999999999
		// as unregistered and otherwise sends an activation request.
		owner.activate(pinField.getText().toString());
	}

	@Override
    protected TextView createErrorView(Context context) {
        // A null return tells buildContent to add nothing.
        if (errorMessage == null) {
            return null;
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Dimens.margin, Dimens. spacing, 0, 0);
        TextView retVal = new TextView(context);
        retVal.setId(nextId());
        
        // Only messages equal to those for error codes 5, 7 and 2 get the tappable contact number;
        // any other message is shown as plain text.
        if (errorMessage.equals(ActivationErrors.getErrorMessage("5")) || 
			errorMessage.equals(ActivationErrors.getErrorMessage("7")) || 
			errorMessage.equals(ActivationErrors.getErrorMessage("2"))){
        
        	// A blank or missing support contact falls back to showing the plain error message.
        	String phoneNumber = DeviceProperties.getInstance().getValueOrDefault("customer.support.contact", null);
        	if(!StringUtil.isBlank(phoneNumber)){
        		// The template's XXXXX placeholder is replaced with the contact number as
        		// configured, formatting included.
        		StringBuilder stringBuilder = new StringBuilder(TextResources.getInstance().getText("error.activationError.message.phone.number").replace("XXXXX", phoneNumber));
        		SpannableString spannableString = new SpannableString(stringBuilder);
        		// Keeps only the digits for dialling, so "+1 800-555-0100" becomes "18005550100",
        		// while the visible text keeps the original form.
        		final String digits = phoneNumber.replaceAll("\\D+","");
        		ClickableSpan clickableSpan = new ClickableSpan() {

        			@Override
        			public void onClick(View widget) {
        				FlurryUtil.logEvent("SalesCall.Tap");
        				  ServiceManager.getInstance().getStateProvider().placeCall(digits, true);
        				
        			}
        			 @Override
        			    public void updateDrawState(TextPaint ds) {
        			        super.updateDrawState(ds);
        			        ds.setUnderlineText(true);
        			    }
        			
        		};
        		// The span covers the first occurrence of the number in the built text, so only
        		// the number is underlined and clickable, not the whole message.
        		spannableString.setSpan(clickableSpan, stringBuilder.indexOf(phoneNumber), stringBuilder.indexOf(phoneNumber)+phoneNumber.length(),
        				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        		retVal.setText(spannableString);
        		retVal.setClickable(true);
        		retVal.setHighlightColor(context.getResources().getColor(R.color.orange, null));
        		// Without LinkMovementMethod the TextView would not route taps to the
        		// ClickableSpan.
        		retVal.setMovementMethod(LinkMovementMethod.getInstance());
        	}else{
        		retVal.setText(errorMessage);
        	}
        }
        else
        	retVal.setText(errorMessage);
        
        
        // Font, colour, background and layout are applied the same way to the plain and the linked
        // variants.
        AndroidFontManager.getInstance().applyToTextView(retVal, "auth.message.text");
        retVal.setTextColor(AndroidColorManager.getInstance().getColor("auth.message.text"));
       
        retVal.setBackgroundResource(R.drawable.error_background);

        retVal.setLayoutParams(lp);

        return retVal;
    }
	
	@Override
	protected ViewGroup createInputRow() {
        // These layout params, with their side margins, are used both for the row and for the edit
        // text inside it.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Dimens.padding, 0, Dimens.padding, 0);
        LinearLayout retVal = new LinearLayout(context);
        retVal.setLayoutParams(lp);
        retVal.setGravity(Gravity.CENTER);
        retVal.setPadding(Dimens.padding, 0, Dimens.padding, 0);
        // The entry background is drawn only on devices that report a touchscreen.
        if (NativeActivity.instance.hasTouchscreen()) {
            retVal.setBackgroundResource(R.drawable.text_entry_bgrd);
        }

        ValidatedEditText v = new ValidatedEditText(context);
        v.setId(nextId());
        v.setLayoutParams(lp);
        // Key events from the field go to this screen.
        v.setOnKeyListener(this);

        //set font
        AndroidFontManager.getInstance().applyToTextView(v, "auth.edittext.text");
        int spacer = Dimens.inset;
        v.setPadding(spacer, 0, spacer, 0);
        int appType = AppConfig.appType;
        // Minimum width is the measured width of 15 or 13 zeros in the field's font, matching the
        // length filter set in buildContent.
        if(appType==60)
        	v.setMinWidth((int) AndroidFontManager.getInstance().measureTextWidth("000000000000000", "auth.edittext.text"));
        else
            v.setMinWidth((int) AndroidFontManager.getInstance().measureTextWidth("0000000000000", "auth.edittext.text"));
        v.setGravity(Gravity.CENTER);
        
        // Tapping the field hides the error view, so an old message goes away once the user starts
        // editing.
        v.setOnClickListener(v1 -> hideView(v1));

        // Returning true consumes the long click, so the platform's default long-press handling
        // does not run.
        v.setOnLongClickListener(v1 -> consumeLongClick(v1));

        retVal.addView(v);

        return retVal;
    }

    private void hideView(View v) {
    	if(errorView != null){
    		errorView.setVisibility(View.GONE);
        }
	}

    private static boolean consumeLongClick(View v) {
        return true;
    }

	/**
	 * Deliberately empty: this screen does not react to focus changes.
	 */
	@Override
	public void onPasswordFocusChanged(boolean hasFocus, ValidatedEditText password) {
	}

	@Override
	public View createFooter(Context context) {
		// The superclass result is discarded; a new FooterLayout attached to rootLayout is
		// returned instead.
		super.createFooter(context);
		return new FooterLayout(context, rootLayout, null, null, LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void onShow() {
		super.onShow();
		// Puts focus on the entry field each time the screen is shown.
		pinField.requestFocus();
	}
	
}
