package com.brasatix.device.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TextView;

import app.forms.FormField;
import app.resources.AndroidFontManager;

/**
 * Class that deals with FormTextFields
 * 
 */

public class FormTextField extends InputField {

	/**
	 * Null when the label text is null or empty, so setLabelText then does nothing.
	 */
	protected TextView labelView=null;
	/**
	 * A labelType equal to this value selects the bold label font; any other value gives the
	 * normal font.
	 */
	private static int boldLabelType=2;

	@Override
	public String getValue() {
		// This field holds no input, so its value is always empty and setValueText ignores what it
		// is given.
		return "";

	}
	

	@Override
	public void createView(){
		
	}

	/**
	 * Constructor method to initiate the FormTextField
	 * @param context
	 * @param id
	 * @param labelText
	 * @param labelType - normal or bolded font
	 */
	public FormTextField(Context context, int id, String labelText,int labelType){
		super(id, labelText);
		if(labelText!=null&&!labelText.equals("")){
		labelView= new TextView(context);
		// Every label built here gets id 1, so lookups by id within one parent cannot tell these
		// labels apart.
		labelView.setId(1);
		labelView.setPadding(2,10,2,10);
		labelView.setGravity(Gravity.CENTER_VERTICAL);
		if (labelType ==  boldLabelType ){// bolded font
			AndroidFontManager.getInstance().applyToTextView(labelView, "inputfield.label.2");
			labelView.setTypeface(null, Typeface.BOLD);
		} else // normal font
			AndroidFontManager.getInstance().applyToTextView(labelView, "inputfield.label");
		labelView.setTextColor(FormTextField.labelColor);
		// Turning off horizontal scrolling lets long label text wrap over several lines.
		labelView.setHorizontallyScrolling(false);
		labelView.setText(labelText);
		// Tagged and made non-focusable so focus moves past the label to real inputs.
		labelView.setTag(FormTextField.nonFocusableTag);
		labelView.setFocusable(false);
		views.add(labelView);
		}
	}

	/**
	 * Constructor method to initiate the FormTextField from a form field
	 * @param context
	 * @param formField - contains the form field that specifies the ID, Name and label Type 
	 * 
	 */
	public FormTextField(Context context, FormField formField){
		// The FONT_SIZE entry of the form field is passed as the label type, so a value of 2
		// selects bold.
		this(context, formField.getInt("ID"), formField.getString("NAME"), formField.getInt("FONT_SIZE"));
	}

	@Override
	public void setLabelText(String str) {
		if (labelView != null)
			labelView.setText(str);
	}

	@Override
	public void setValueText(String str) {
		
	}

}
