/*
 * Restricts an odometer EditText to decimal numbers with at most six integer digits and one
 * decimal digit. When watching is enabled, it also enables or greys out the start or end trip
 * control to match the input. attachInputFilter installs an InputFilter that judges each edit by
 * the text it would produce. Each edit also schedules updateButtonState, which reads the committed
 * text 300 ms later and restyles the button views looked up in the constructor. inputValid records
 * whether the last check found usable input, so repeated valid edits do not restyle the buttons
 * again.
 */
package app.trip;

import app.util.StringUtil;

import android.graphics.Color;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasatix.ffm.R;

public class TripOdometerField {
	
	private EditText input;
	private View buttonsView;
	private int buttonType;
	private ButtonViews buttons;
	private boolean watchEnabled;
	private boolean inputValid = false;
	
	/**
	 * A buttonType of 1 drives the start button; any other value drives the end layout. The
	 * looked-up views are also stored as the tag of buttonsView.
	 */
	public TripOdometerField(EditText input, View buttonsView, int buttonType, boolean watchEnabled){
		super();
		this.input = input;
		this.buttonType = buttonType;
		this.buttonsView = buttonsView;
		this.watchEnabled = watchEnabled;
		if(buttons == null){
			buttons = new ButtonViews();
			buttons.startText = (TextView) this.buttonsView.findViewById(R.id.start_button_text);
			buttons.startIcon = (ImageView) this.buttonsView.findViewById(R.id.start_button_icon);
			buttons.startButton = (Button) this.buttonsView.findViewById(R.id.mileage_starttrip_startButton);
			
			buttons.endText = (TextView) this.buttonsView.findViewById(R.id.end_button_text);
			buttons.endIcon = (ImageView) this.buttonsView.findViewById(R.id.end_button_icon);
			buttons.endLayout = (LinearLayout) this.buttonsView.findViewById(R.id.end_trip_button_layout);
			this.buttonsView.setTag(buttons);
		}
	}
	
	/**
	 * To disable or enable the start/end button
	 */
	private void updateButtonState(){
		// Delayed so that it runs after the filter has returned and the edit is in the EditText,
		// since the filter itself sees only the proposed change.
		input.postDelayed(new Runnable() {
			@Override
			public void run(){
				String str = input.getText().toString();
				// A lone point counts as empty, so the text "." keeps the control disabled.
				if (!StringUtil.isBlank(str) && !".".equals(str.trim())) {//non null
					if (str.length() > 0 && !inputValid) {
						inputValid = true;
						if(buttonType == 1){
							buttons.startButton.setEnabled(true);
							buttons.startText.setTextColor(Color.parseColor("#000000"));
							buttons.startIcon.setImageResource(R.drawable.ico_start);
						}else{
							buttons.endLayout.setEnabled(true);
							buttons.endText.setTextColor(Color.parseColor("#000000"));
							buttons.endIcon.setImageResource(R.drawable.ico_end);
						}
					}
				} else {
					inputValid = false;
					if(buttonType == 1){
						buttons.startButton.setEnabled(false);
						buttons.startText.setTextColor(Color.parseColor("#747678"));
						buttons.startIcon.setImageResource(R.drawable.ico_start_disabled);
					}else{
						// The commuter distance field may be left blank, so a blank commuter field
						// keeps the end control enabled.
						if(input.equals(buttonsView.findViewById(R.id.mileage_endtrip_commuter_distance_value))){
							buttons.endLayout.setEnabled(true);
							buttons.endText.setTextColor(Color.parseColor("#000000"));
							buttons.endIcon.setImageResource(R.drawable.ico_end);
						}else{
							buttons.endLayout.setEnabled(false);
							buttons.endText.setTextColor(Color.parseColor("#747678"));
							buttons.endIcon.setImageResource(R.drawable.ico_end_disabled);
						}
					}
				}	
			}
		}, 300L);
	}
	
	public void attachInputFilter(){
		InputFilter[] inputFilterArray = new InputFilter[] { new InputFilter(){
			
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				
				System.out.println("<-- TripTextWatcher : source : "+source+" start: "+start+" end: "+end+" dest: "+dest.toString()+" dstart: "+dstart+" dend: "+dend);
				// This is a deletion: source is empty, and the range from dstart to dend is being
				// removed from dest.
				if (end - start == 0) { // start == end - Nothing to insert
					// For an eight-character value such as 123456.7, deleting the point at index 6
					// would leave 1234567, which has seven integer digits. Returning "." puts the
					// point back instead.
					if(dest.toString().length() == 8 && dest.toString().contains(".")
							&& dstart == 6 && dend == 7){
						return ".";
					}
					if(watchEnabled){
						updateButtonState();
					}
					return null;
				}
				
				String finalString = null;
				String originalString = dest.toString();
				// Rebuilds the text as it would read after the edit, so the checks below judge the
				// whole result rather than only the typed characters.
				if (dstart >= originalString.length()) {
					finalString = originalString + (source.subSequence(start, end));
				} else if (dend >= originalString.length()) {
					finalString = originalString.substring(0, dstart) + (source.subSequence(start, end));
				} else {
					finalString = originalString.substring(0, dstart) + (source.subSequence(start,
							end)) + (originalString.substring(dend, originalString.length()));
				}
				if(watchEnabled){
					updateButtonState();
				}
				System.out.println("<-- TripTextWatcher FinalString : "+finalString);
				
				
				int limit = 8;
				int decimal = 1;
				// Returning an empty string rejects the insertion; returning null accepts it
				// unchanged.
				if (!StringUtil.isDecimal(finalString)) {
					System.out.println("<-- TripTextWatcher Not Decimal");
					return "";
				} else {
					// The -1 limit keeps empty tokens, so "12." splits into two tokens and text
					// with two points splits into three.
					String[] tok = finalString.split("[\\.]",-1);
					if (tok.length > 2) {
						System.out.println("<-- TripTextWatcher Token more than 2");
						return "";
					}
					// handling single token; the integer part leaves room for the point and the decimals
					if (tok.length == 1 && finalString.length() > (limit - decimal - 1)) {
						System.out.println("<-- TripTextWatcher Token 1 but more length");
						return "";
					}
					if (tok.length == 2) {
						System.out.println("<-- TripTextWatcher Token 2");
						int intLength = tok[0].length();
						int decimalLength = tok[1].length();
						// Example: 12345.67 fails because it has two decimal digits, while
						// 123456.7 passes with six integer digits, one decimal and eight
						// characters.
						if (intLength > (limit - decimal - 1) || decimalLength > decimal || finalString.length() > limit) {
							System.out.println("<-- TripTextWatcher Token 2 : "+intLength+" DecimalLength : "+decimalLength);
							return "";
						} 
					}
				}
				return null;
			}
		} };
		
		input.setFilters(inputFilterArray);
	}
	
	/**
	 * Holds the start and end control views, shared through the buttonsView tag.
	 */
	public  static class ButtonViews{
		TextView startText;
		TextView endText;
		ImageView startIcon;
		ImageView endIcon;
		Button startButton;
		LinearLayout endLayout;
	}
}
