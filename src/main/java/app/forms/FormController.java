/*
 * Builds and runs an Android screen for filling in one form. createView stacks a header, optional
 * title lines, a scrolling column of views made by the field factory for each FormField, and a
 * bottom bar of buttons, then computes the calculated fields once. Submit first runs validation;
 * on success a save task passes the data to the submitter component. Save writes each field's
 * value into its FormField and stores FormDraft and FormDraftFields records under a draft id.
 * Calculated fields keep a formula of $id$ variables in their tooltip; collectDirtyIds and
 * markDependents share changedIds and pendingIds to order the recomputation. The fields vector
 * stays null until createView has run, so most methods need that call first.
 */
package app.forms;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brasatix.device.ApplicationController;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.AttachmentField;
import com.brasatix.device.ui.BaseViewController;
import com.brasatix.device.ui.CalculatedField;
import com.brasatix.device.ui.CascadeField;
import com.brasatix.device.ui.DateField;
import com.brasatix.device.ui.ConfirmDialog;
import com.brasatix.device.ui.Dimens;
import com.brasatix.device.ui.DrawingDialog;
import com.brasatix.device.ui.FormTextField;
import com.brasatix.device.ui.InputField;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.device.ui.ScanEditText;
import com.brasatix.device.ui.TextInputField;
import com.brasatix.device.ui.UrlField;
import com.brasatix.ffm.R;

import app.collect.SortableList;
import app.di.ServiceManager;
import app.resources.AndroidColorManager;
import app.resources.AndroidFontManager;
import app.resources.TextResources;
import app.util.DateUtil;
import app.util.FlurryUtil;
import app.util.Logger;
import app.util.StringUtil;
import app.util.UserSettings;
import camera.GalleryImageView;
import nfc.ActivityListener;
import nfc.NfcTagHandler;
import net.objecthunter.exp4j.ExpressionBuilder;
import app.task.BaseTask;

import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Controller for one form screen. It is its own view focus listener, field focus listener, NFC tag
 * listener and barcode scan listener, so scan results and focus moves come back to the methods
 * below.
 */
public class FormController extends BaseViewController implements View.OnFocusChangeListener, InputField.FocusListener, ActivityListener, ScanEditText.ScanListener{
	private static final Logger log=Logger.getLogger("UIInfo");
	protected Form form;

    /**
     * Ids, as strings, of calculated fields to recompute, in the order they will be recomputed.
     * refreshComputedFields and createView replace it with a fresh list, and collectDirtyIds
     * returns this same list object.
     */
    protected SortableList changedIds;
    /**
     * Ids of calculated fields that depend on other calculated fields, gathered by markDependents
     * and merged into changedIds so they are recomputed too.
     */
    protected SortableList pendingIds;
	protected String title=null;
	protected String subtitle=null;
	protected ScrollView scrollView=null;
	private LinearLayout fieldContainer;
	private RelativeLayout scanBar;
	/**
	 * The scan-capable field that owns the scan bar. updateScanBarVisibility sets or clears it,
	 * and onScanned, onTagRead and the scan-source chooser dereference it without a null check.
	 */
	public ScanEditText currentField;
	Button nextButton;
	Button saveButton;
	Button barcodeButton;
	Button scanButton;
	/**
	 * Maps a FormField "ID" integer to that FormField. addFields fills it and saveDraft looks up
	 * each InputField's id here to write its VALUE.
	 */
	protected Hashtable<Integer,FormField> fieldMap=new Hashtable<Integer,FormField>();  
	/**
	 * Input fields in form item order. Validation reports errorFieldIndex as an index into this
	 * vector.
	 */
	protected Vector<InputField> fields=null;
	/**
	 * Set by the validation callback and read in the validation task's onSuccess. The message is
	 * reset to null after it is shown, but the index is left as is.
	 */
	public String pendingErrorMessage=null;
	public int errorFieldIndex=-1;
	protected FormDraftFields draft=null;
	private boolean readOnly;
	private boolean newForm;
	/**
	 * Static, so one open drawing dialog or gallery prompt is seen by every controller.
	 * confirmExit closes it before it offers to leave the form.
	 */
	static DrawingDialog activeDialog;
	static GalleryImageView activePrompt;
	/**
	 * Scratch index used by onScanned and onTagRead while they pick the next view to focus.
	 */
	int focusIndex=0;
	/**
	 * Draft limit from the "device.max.draftforms" setting, which defaults to 20. canCreateDraft
	 * compares against it.
	 */
	private int maxDraftForms;
	protected AbstractFormComponent submitter;
	/**
	 * -1 for a form opened fresh. The draft constructor sets the stored id; saveDraft makes a new
	 * id only when isDraft is false.
	 */
	protected int draftId;
	/**
	 * True only through the seven-argument constructor. It makes addFields restore saved values,
	 * saveDraft reuse draftId, and discard restore attachments instead of clearing fields.
	 */
	protected boolean isDraft;
	/**
	 * CASCADE_FILE_VERSION values gathered for a draft during a successful save and handed to the
	 * submitter with draftId.
	 */
	protected SortableList cascadeVersions;
	
	
	/**
	 * Builds the bottom bar: Next or Save, Submit, and a hidden scan bar holding a scan button and
	 * an arrow that picks the scan source. It also reads maxDraftForms, which the Save styling
	 * depends on.
	 */
	private void addActionButtons(final Context context,final ViewGroup parent){
		// A weight of 1 makes the visible buttons share the bar's width equally.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT,1);
		LinearLayout bottomHalf = new LinearLayout(context);
		bottomHalf.setBackgroundResource(android.R.drawable.bottom_bar);
		bottomHalf.setOrientation(LinearLayout.HORIZONTAL);
		bottomHalf.setGravity(Gravity.CENTER_VERTICAL);
		nextButton = new Button(context);
		nextButton.setLayoutParams(layoutParams);
		nextButton.setText(TextResources.getInstance().getText("forms.next"));
		// On a touchscreen, Next starts disabled; the focus listeners turn it on when a later
		// field exists. On other devices Save starts disabled instead.
		if(NativeActivity.instance.hasTouchscreen())
			nextButton.setEnabled(false);
		AndroidFontManager.getInstance().applyToTextView(nextButton,"form.button.text");
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				scrollView.arrowScroll(View.FOCUS_FORWARD);
			}});
		saveButton=new Button(context);
		saveButton.setLayoutParams(layoutParams);
		saveButton.setText(TextResources.getInstance().getText("forms.save"));
		AndroidFontManager.getInstance().applyToTextView(saveButton,"form.button.text");
		if(!NativeActivity.instance.hasTouchscreen())
			saveButton.setEnabled(false);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)NativeActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				FlurryUtil.logEvent("FormsDraftList.Draft.Save.Tap");
				saveDraft();
			}
		});
		// This must be read before canCreateDraft below. With the field still at 0, any draft
		// count is at least the limit, so the button would always be drawn grey.
		maxDraftForms=getMaxDraftForms();
		// Save is shown only for editable, already existing forms on a touchscreen. Every other
		// case shows Next.
		if(NativeActivity.instance.hasTouchscreen() && !readOnly && !newForm){
			saveButton.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.GONE);
			// canCreateDraft is true when this is not a draft and the stored draft count has
			// reached the limit. The button is then greyed with a multiply filter but still
			// handles taps, and saveDraft shows the limit dialog.
			if(canCreateDraft()){
				saveButton.setTextColor(Color.parseColor("#747678"));
				saveButton.getBackground().setColorFilter(Color.parseColor("#d3d3d3"), PorterDuff.Mode.MULTIPLY);
			}else{
				saveButton.setTextColor(Color.parseColor("#000000"));
			}			
		}else{
			saveButton.setVisibility(View.GONE);	
			nextButton.setVisibility(View.VISIBLE);
		}
		Button submitButton = new Button(context);
		submitButton.setLayoutParams(layoutParams);
		submitButton.setText(TextResources.getInstance().getText("forms.submit"));
		AndroidFontManager.getInstance().applyToTextView(submitButton,"form.button.text");		
		submitButton.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) {
		            InputMethodManager imm = (InputMethodManager)NativeActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		            // Submitting goes through validation first. saveFormTask runs only when no
		            // error message comes back, or when the user accepts the incorrect-values
		            // prompt.
		            validateForm();
		          
		       }});
		// The scan bar starts hidden (set further down). updateScanBarVisibility shows it when an
		// enabled, scan-capable field takes focus.
		scanBar=new RelativeLayout(context);
		scanBar.setGravity(Gravity.CENTER_VERTICAL);
		scanBar.setLayoutParams(layoutParams);
		RelativeLayout.LayoutParams bottomBarButtonParams=new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		bottomBarButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
		scanButton=new Button(context);
		scanButton.setLayoutParams(bottomBarButtonParams);
		scanButton.setText(TextResources.getInstance().getText("scan.text.title"));
		AndroidFontManager.getInstance().applyToTextView(scanButton,"form.button.text");
		scanBar.addView(scanButton);
		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startScan(v);
			}});
		
		RelativeLayout.LayoutParams arrowParams=new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		arrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
		ImageButton arrowButton=new ImageButton(context);
		arrowButton.setImageResource(R.drawable.up_arrow);
		arrowButton.setScaleType(ImageView.ScaleType.CENTER);
		arrowButton.bringToFront();
		arrowButton.setLayoutParams(arrowParams);
		scanBar.addView(arrowButton);
		
		String barcodeType = TextResources.getInstance().getText( "barcode.text.title" );
		String nfcType = TextResources.getInstance().getText( "nfc.text.title" );
		final ArrayList<String> scanTypes = new ArrayList<String>();
		
		// Barcode is listed first and NFC second. The chooser's row index equals the stored
		// PREF_SCAN_SOURCE value (0 barcode, 1 NFC) only when both are listed.
		if(ServiceManager.getInstance().getLocationService().hasBarcodeScanner() && ServiceManager.getInstance().getLocationService().isBarcodeSupported())
		{
			scanTypes.add(barcodeType);
		}
		if( isNfcAvailable()){
			scanTypes.add(nfcType);
		}
		
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, scanTypes);
		// Opens a single-choice dialog for the scan source. It first forces the stored source when
		// only one kind of scanning can apply.
		arrowButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final AlertDialog.Builder builder = new AlertDialog.Builder( context );
				int pos = 0;
				long prevCode = 0;
				// With a usable barcode scanner and the NFC setting off, the source is forced to
				// 0. Without a usable scanner it is forced to 1.
				if(ServiceManager.getInstance().getLocationService().hasBarcodeScanner() && ServiceManager.getInstance().getLocationService().isBarcodeSupported())
				{
					if( !UserSettings.getBoolean( "device.nfc", false ) )
					{
						prevCode = 0L;
						UserSettings.setLong( "PREF_SCAN_SOURCE", prevCode );
					}
				}
				else
				{
					prevCode = 1L;
					UserSettings.setLong( "PREF_SCAN_SOURCE", prevCode );
				}
				
				// With only one listed option, row 0 is preselected, because the stored value
				// could point past the single row.
				if( scanTypes.size() != 1 )
					pos = UserSettings.getInt( "PREF_SCAN_SOURCE", 0 );			
				builder.setSingleChoiceItems( adapter, pos, new DialogInterface.OnClickListener() {					
					public void onClick(DialogInterface dialog, int item) {
						// Row 0 stores 0 when the current field allows barcodes and 1 otherwise.
						// Row 1 always stores 1.
						if( item == 0 && currentField.isBarcodeEnabled() )
							UserSettings.setLong( "PREF_SCAN_SOURCE", 0L );
						else if( item == 0 && !currentField.isBarcodeEnabled() )
							UserSettings.setLong( "PREF_SCAN_SOURCE", 1L );
						else if( item == 0 && !currentField.isNfcAvailable() )
							UserSettings.setLong( "PREF_SCAN_SOURCE", 0L );
						else if( item == 1 )
							UserSettings.setLong( "PREF_SCAN_SOURCE", 1L );
						dialog.cancel();
					}
				});
				builder.show();					
			}});
		// updateScanBarVisibility returns at once while this is null, so focus events that arrive
		// before the bar is built do nothing.
		barcodeButton=new Button(context);
		barcodeButton.setLayoutParams(layoutParams);
		barcodeButton.setText(barcodeType);
		AndroidFontManager.getInstance().applyToTextView(barcodeButton,"form.button.text");
		scanBar.setVisibility(View.GONE);
		// Next and Save are both added; their visibility, set above, decides which one shows.
		bottomHalf.addView(nextButton);
		bottomHalf.addView(saveButton);
		bottomHalf.addView(submitButton);
		bottomHalf.addView(scanBar);
		parent.addView(bottomHalf);
	};
	/**
	 * Adds a close icon pinned to the top right of the overlay layer. A tap hides the soft
	 * keyboard and then goes through the same exit confirmation as the back key.
	 */
	private void addCloseButton(Context context,ViewGroup parent){
		RelativeLayout.LayoutParams buttonParams=new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
		ImageButton closeButton=new ImageButton(context);
		closeButton.setImageDrawable(context.getResources().getDrawable(R.drawable.forms_close_icon));
		closeButton.setAdjustViewBounds(true);
		closeButton.setPadding(4, 2, 4, 6);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)NativeActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				confirmExit();
			}});
		parent.setPadding(0, 5, 5, 0);
		parent.addView(closeButton,buttonParams);
	};
	
	/**
	 * Wires focus handling for the view of the last form item. There is no field after it, so
	 * gaining focus always disables Next. A view that already has its own focus listener keeps it,
	 * and the controller listens through the field's callback instead.
	 */
	private void attachFocusListener(final InputField field,final View v){
		if(v.getOnFocusChangeListener() == null){
			 v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				 public void onFocusChange(View v, boolean hasFocus) {
					 if(hasFocus)
						 setNextEnabled(false);
					 updateScanBarVisibility(v, hasFocus);
				 }});
		} else{
			field.setFocusListener(new InputField.FocusListener() {
				 public void onFocusChange(View v, boolean hasFocus) {
					// Ignores callbacks while nothing in the field column holds focus, so the bar
					// state is left alone when focus moves outside the form.
					if(fieldContainer.getFocusedChild() == null)
						return;
					if(hasFocus)
						setNextEnabled(false);
					else if(!fieldContainer.getChildAt(fieldContainer.getChildCount() - 1).equals(fieldContainer.getFocusedChild()))
							setNextEnabled(true);
					updateScanBarVisibility(v, hasFocus);
				}});   
		}
	}
	/**
	 * For each FormField, in the order the form lists its items, this gets an InputField from the
	 * factory. For drafts it restores the stored value, adds the field's views to the column, and
	 * attaches focus listeners. Items the factory resolves to null get no views and are not added
	 * to fields.
	 */
	private void addFields(Context context,final ViewGroup parent){
		fields=new Vector<InputField>();
		
		LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT,1);
		scrollView=new ScrollView(context);

		scrollView.setLayoutParams(scrollViewParams);
		fieldContainer=new LinearLayout(context);
		fieldContainer.setLayoutParams(scrollViewParams);
		fieldContainer.setOrientation(LinearLayout.VERTICAL);
		fieldContainer.setGravity(Gravity.CENTER_VERTICAL);
		fieldContainer.setScrollContainer(true);
		fieldContainer.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// With no title lines, the column is pushed down so it clears the close icon: icon height
		// + 7 − header height. An icon of 40 and a header of 30 give 17 pixels; a taller header
		// gives a negative padding.
		if(title == null && subtitle == null) {

			int padding =
					context.getResources().getDrawable(R.drawable.forms_close_icon).getIntrinsicHeight() + 7 -

							context.getResources().getDrawable(R.drawable.forms_form_header).getIntrinsicHeight();

			fieldContainer.setPadding(0, padding, 0, 0);

		}
		LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);		
		itemParams.leftMargin=3;
		itemParams.rightMargin=5;
		
		for(final Enumeration<?> e=form.enumerateItems();e.hasMoreElements();){
			Object item=e.nextElement();
			if(isField(item)){
				FormField formField=(FormField)item;
				fieldMap.put(formField.getInt("ID"), formField);
				if(isDraft)
					formField.setDirty(isDraft);
					
				// The factory result is cast to InputField, so every object it returns for a
				// FormField must be one.
				InputField field = (InputField) ServiceManager.getInstance().getUiProvider().getFieldFactory().resolveAction(formField);			
				if(field != null){
					// In a draft every field starts out modified, which is what triggers the value
					// restore below.
					field.modified = isDraft;
					if(field.modified){
						// Finds the stored FormField with the same ID by a linear scan, so
						// restoring n fields costs n² comparisons. A missing VALUE is restored as
						// an empty string.
						for(Iterator<?> it=this.form.getFields().fieldList().iterator();it.hasNext();){
							FormField fld = (FormField)it.next(); 
							if(fld.get("ID").equals(field.getId())){
								String valueFld="";
								if (fld.get("VALUE") != null)
										valueFld=fld.get("VALUE").toString();										
								if(field instanceof DateField){
									if(valueFld == null)
										continue;
									// A date value that is blank or "-1" restores as the current
									// time. Any other value must be epoch milliseconds in decimal,
									// or Long.valueOf throws.
									long tim = 0;
									tim = new Date().getTime();
									if(!StringUtil.isBlank(valueFld) && !"-1".equals(valueFld)){
										Long longVal = Long.valueOf(valueFld);
										tim = new Date(longVal).getTime();										
									}
									field.setValueText(String.valueOf(tim));	
								}else if (field instanceof CascadeField){
									field.setValueText(valueFld);
								}else if (field instanceof AttachmentField){
									// Attachment values are the comma-joined keys written by
									// saveDraftRecords. For "11,12," split drops the trailing
									// empty part and gives ["11","12"]. An empty value gives [""],
									// which findDraftById turns into null, so nothing is added.
									String[] ids = valueFld.split(",");
									if(ids.length > 0){
										for (int i = 0; i < ids.length; i++) {
											MultiMediaMessage itemMsg = findDraftById(ids[i]);
											if(itemMsg != null){
												AttachmentField att = (AttachmentField)field;
												att.addItem(itemMsg);
												// Each restored item is also recorded as an
												// original, so resetQuestionFields can bring the
												// field back to this set on discard.
												att.addOriginal(itemMsg);
											}
										}
										((AttachmentField)field).refresh();
									}
								}else{
									field.setValueText(valueFld);
								}
									
							}
						}
					}	
				 	fields.add(field);
					SortableList<View> views = field.getViews();	
					// Only the last form item gets the end-of-form focus listener, on its last
					// view. When that view is a ViewGroup, only an attachment's image or a Spinner
					// qualifies; other groups get none.
					if(!e.hasMoreElements()){
						View v = views.get(views.size()-1);
						if(v instanceof ViewGroup){
							if(field instanceof AttachmentField){
								v=((AttachmentField)field).getAttachImage();				
							}else if(!(v instanceof Spinner)){
								v=null;
							}							
							if(v!=null){
								attachFocusListener(field, v);
							}
						}else{
							attachFocusListener(field, v);
							if(field instanceof UrlField)
								 ((UrlField)field).setFields(fields);
						}
					}else if(field instanceof UrlField){
						 ((UrlField)field).setFields(fields);
					}
					if(views != null){
						for (Iterator<View> viewsEnum = views.iterator(); viewsEnum.hasNext(); ) {		
							View view = viewsEnum.next();
                            // Focusable views of all items except the last report to this
                            // controller. A view that already has a listener is reached through
                            // the field's callback instead, so its own handling stays in place.
                            if(view.isFocusable() && e.hasMoreElements()){
								if(view.getOnFocusChangeListener() == null){
									view.setOnFocusChangeListener(this);
								} else {
									field.setFocusListener(this);
								}
							}
							// Attachment views always report to this controller, even when that
							// replaces a listener set above.
							if(field instanceof AttachmentField)
								view.setOnFocusChangeListener(this);
							// Specifying a layout param will give a the correct layout params for the child we
							// need to do this since cascadelist will return a (layout with titles, sublists.... etc)
							if(field instanceof CascadeField && view.getLayoutParams() != null) {
								fieldContainer.addView(view, view.getLayoutParams());
							}
							else {
								fieldContainer.addView(view, itemParams);
							}
						}
					}
		
					
					// Build alert dialog if hint was found.
					if(!StringUtil.isBlank(field.getHint())){
						
						// showDialog is called once for every field that has a hint, while the
						// views are still being built.
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								dialog.dismiss();
								PageNavigator.getInstance().back();
							}
						};
						ConfirmDialog dialog = new ConfirmDialog("pleasewait.title", field.getHint(), "confirm.ok", listener);
						dialog.setFullWidth(true);
						dialog.setDismissOnTouchOutside(true);
						PageNavigator.getInstance().showDialog(dialog);
						// The OK button navigates back.
					}
				}				
			}
		}
		// The column is wrapped in the scroll view so the Next button's arrowScroll can step
		// through it.
		scrollView.addView(fieldContainer);
		parent.addView(scrollView);
	}
	/**
	 * Adds the title and subtitle lines when set. Only the first line shown gets the extra top
	 * padding, the same icon-minus-header offset that addFields uses when neither line is set.
	 */
	private void addTitles(Context context,final ViewGroup parent){

		int additionalHeight = 7 +

				context.getResources().getDrawable(R.drawable.forms_close_icon).getIntrinsicHeight() -

				context.getResources().getDrawable(R.drawable.forms_form_header).getIntrinsicHeight();

		if(title!=null){
			TextView titleView=new TextView(context);
			titleView.setTextColor(AndroidColorManager.getInstance().getColor("page.title"));

			titleView.setPadding(5, additionalHeight, 5, 0);

			AndroidFontManager.getInstance().applyToTextView(titleView,"page.title");
			titleView.setText(title);
			parent.addView(titleView);
		}
		if(subtitle!=null){

			TextView subtitleView=new TextView(context);
			subtitleView.setTextColor(AndroidColorManager.getInstance().getColor("page.subtitle"));;
			// A subtitle under a title needs no offset, because the title already carries it.
			if(title!=null)
				subtitleView.setPadding(5, 0, 5, 0);
			else
				subtitleView.setPadding(5,additionalHeight, 5, 0);
			AndroidFontManager.getInstance().applyToTextView(subtitleView,"page.subtitle");
			subtitleView.setText(subtitle);
			parent.addView(subtitleView);
		}		
	}
	/**
	 * Adds the header bar with the form title on one line, padded on the right to leave room for
	 * the close icon.
	 */
	private void addHeader(Context context,ViewGroup parent){
		RelativeLayout header=new RelativeLayout(context);
		// Gives the header a fixed view id so other views can refer to it.
		header.setId(1);
		header.setBackgroundResource(R.drawable.forms_form_header);
		RelativeLayout.LayoutParams headerParams=new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
		parent.addView(header,headerParams);
		// A marquee ellipsis scrolls only while the TextView is focused. Reporting focus all the
		// time, and passing on only focus gains, keeps a long title scrolling while the inputs
		// hold the real focus.
		TextView headerText=new TextView(context){
			@Override
			public boolean isFocused() {
				return true;
			}
			@Override
			public void onFocusChanged(final boolean focused,final int direction,final android.graphics.Rect previouslyFocusedRect) {
				if (focused)
					super.onFocusChanged(focused, direction, previouslyFocusedRect);
			}
			@Override
			public void onWindowFocusChanged(final boolean hasWindowFocus) {
				if (hasWindowFocus)
					super.onWindowFocusChanged(hasWindowFocus);
			};
		};
		headerText.setTextColor(AndroidColorManager.getInstance().getColor("page.header.text"));
		AndroidFontManager.getInstance().applyToTextView(headerText,"page.header.text");
		headerText.setShadowLayer(3, 0, 0, AndroidColorManager.getInstance().getColor("default.shadow"));
		headerText.setPadding(5, 0,  context.getResources().getDrawable(R.drawable.forms_close_icon).getIntrinsicWidth()+Dimens.closeIconMargin, Dimens.headerBottomPadding);
		headerText.setText(form.getTitle());
		headerText.setMaxLines(1);
		headerText.setEllipsize(TextUtils.TruncateAt.MARQUEE);		
		RelativeLayout.LayoutParams headerTextParams=new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		headerTextParams.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
		headerTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
		header.addView(headerText,headerTextParams);
	}
	
	/**
	 * Sets up a form that is not a draft. A null submitter is replaced by the default submit task.
	 */
	public FormController(final Form form, final String title, final String subtitle,final AbstractFormComponent submitter,final boolean readOnly,boolean newForm){
		super("FormController");
		this.form=form;
		this.title=title;
		this.subtitle=subtitle;
		// form is assigned above on purpose, because createDefaultPostTask builds its task from
		// this.form.
		this.submitter=submitter==null?createDefaultPostTask():submitter;
		this.readOnly=readOnly;
		this.newForm = newForm;
		draftId=-1;
		this.isDraft=false;
	}
	
	/**
	 * Sets up an edit of a stored draft. The given draftId is kept, so saveDraft writes under it
	 * again instead of making a new one.
	 */
	public FormController(final Form form, final String title, final String subtitle,final AbstractFormComponent submitter,final boolean readOnly,boolean newForm,int draftId){
		super("FormController");
		this.form=form;
		this.title=title;
		this.subtitle=subtitle;
		this.submitter=submitter==null?createDefaultPostTask():submitter;
		this.readOnly=readOnly;
		this.newForm = newForm;
		this.draftId=draftId;
		this.isDraft=true;
	}
	
	/**
	 * Runs the save task. Its onSuccess passes the attachment items to the submitter, records
	 * cascade versions for drafts and applies the date, then either opens the email screen, runs
	 * the submitter here, or hands it to the UI provider. Exceptions thrown by run are logged and
	 * flushed, not rethrown.
	 */
	private void saveFormTask() {
		BaseTask ft = new SaveFormDataTask(form,fieldMap,fields) { 
	            protected void onSuccess() { 
	           		// A new list on each success, so versions from an earlier attempt are not
	           		// carried over.
	           		cascadeVersions = new SortableList();
	            	for(int i=0;i<fields.size();i++){
	        			InputField f=(InputField)fields.elementAt(i);
	        				if(f!=null && f instanceof AttachmentField)
	        					submitter.addItems(((AttachmentField)f).getItems(form.getInt("VERSION"),null,true));
	        				else if(f!=null && f instanceof CascadeField){
		                    		if(isDraft)
		                    			recordCascadeVersion(f);
	                    		}
	        			}
	            	submitter.applyDate(form);
	                // The email screen opens for new forms when isEmailFormVisible, for read-only
	                // forms when isEmailFormReadOnly, and for editable existing forms when
	                // isEmailFormSent.
	                if((newForm && form.isEmailFormVisible()) || (readOnly && form.isEmailFormReadOnly())
	                		|| (!newForm && !readOnly && form.isEmailFormSent())){
	                		// Going back before pushing replaces this form screen with the email
	                		// screen instead of stacking on top of it.
	                		PageNavigator.getInstance().back();
	                		PageNavigator.getInstance().push(new FormEmailController(submitter));
	                		
	                } else if(submitter.getTypeCode() == null) {
	                		try{
	            				submitter.run();
	            				PageNavigator.getInstance().refresh();
	            			}catch(Exception e){
	            	    		log.errorWithThrowable("FormController","FormPostTask failed ",e);
	            	    		Logger.flushEntries(true);
	            	    	}
	                } else
	                	ServiceManager.getInstance().getUiProvider().submit(submitter); 
	                // Drafts also give the submitter their id and cascade versions. This happens
	                // after the dispatch above.
	                if(isDraft){
            			submitter.setDraftInfo(draftId,cascadeVersions);
            			PageNavigator.getInstance().refresh();
            		}
	                
	            }
	        };
	        try {
				ft.run();
			} catch (Exception ex) {
				log.errorWithThrowable("FormController","FormSaveTask failed ",ex);
				Logger.flushEntries(true);
			}	
		
	  };
	  
	/**
	 * Pads a String.valueOf(double) result to two decimals. "12.0" matches the second pattern and
	 * becomes "12.00", and "12.5" matches the third and becomes "12.50". "12.25" matches none of
	 * them and is returned as is, as is exponent form such as "1.0E7".
	 */
	private static String padDecimal(String input) {

		 Pattern ptn = Pattern.compile("(-?)[0-9]+");
		 Matcher mtch = ptn.matcher(input);

		 Pattern ptn2 = Pattern.compile("(-?)[0-9]+.0");
		 Matcher mtch2 = ptn2.matcher(input);

		 Pattern ptn3 = Pattern.compile("(-?)[0-9]+.[1-9]");
		 Matcher mtch3 = ptn3.matcher(input);

		 Pattern ptn4 = Pattern.compile("(-?)[0-9]+.[1-9][1-9]");
		 Matcher mtch4 = ptn4.matcher(input);

		 if(mtch.matches()) return input + "00";
		 if(mtch2.matches() || mtch3.matches()) return input + "0";
		 return input;
	}
	
	/**
	 * Looks up a stored multimedia record by its numeric key. Null or blank input gives null, and
	 * non-numeric input throws NumberFormatException.
	 */
	public static MultiMediaMessage findDraftById(String imgId){
		if(imgId==null || imgId.trim().length() <= 0)
			return null;
		Long figId = Long.parseLong(imgId);
		return (MultiMediaMessage)ServiceManager.getInstance().getPollingService().findByKey(MultiMediaMessage.descriptor, new Long(figId));
	}
	private boolean isField(final Object item){
		return item instanceof FormField;
	}
	/**
	 * Makes an unused FormDraft key. A stored last id of 0 or less starts from the session work id
	 * plus a random value below Integer.MAX_VALUE/2; otherwise it starts from last id + 1. The
	 * recursion then adds 1 until no draft has the key. With last id 500 and 501 taken, the result
	 * is 502, which is also stored as the new last id.
	 */
	private int generateDraftId(int draftId){
		//This is to generate ids using userid and rand() function
		if(draftId<=0){
			SecureRandom rand=new SecureRandom();
			draftId=(int)(ApplicationController.getInstance().getSession().getWorkId()+rand.nextInt(Integer.MAX_VALUE/2));
		}
		else{
			draftId+=1;
		}
	    Object pers=ServiceManager.getInstance().getPollingService().findByKey(FormDraft.descriptor, new Integer(draftId));
	    if(pers!=null){
			draftId=generateDraftId(draftId);
		}
	    UserSettings.setLong("last.created.draftform.id", (long)(draftId));
		return draftId;
	}
	
	/**
	 * NFC counts as available only when the "device.nfc" user setting is on and the device has an
	 * NFC adapter. Whether the adapter is switched on is checked later, in startNfcScan.
	 */
	public static boolean isNfcAvailable(){
		NfcManager nfcManager = (NfcManager) NativeActivity.instance.getSystemService( Context.NFC_SERVICE );
		NfcAdapter adapter = nfcManager.getDefaultAdapter();
		return UserSettings.getBoolean("device.nfc", false) && adapter != null;
	}
	
	/**
	 * Shows the NFC reading fragment with this controller as its listener, so a read tag arrives
	 * in onTagRead.
	 */
	private void showScanFragment() {
		NfcTagHandler nfcHandler = new NfcTagHandler();
		nfcHandler.listener = ( ActivityListener ) this;
		nfcHandler.show(NativeActivity.instance.getFragmentManager(), NfcTagHandler.TAG);
	}
	
	/**
	 * Picks barcode or NFC for the focused field. Barcode wins when a scanner is usable and either
	 * the stored source is 0 or NFC is unavailable. NFC is used when it is available and either
	 * the source is 1 or there is no scanner. With neither, nothing happens. A scanner, NFC on and
	 * source 1 lead to NFC.
	 */
	private void startScan(final View view) {

		int flag = -1;
		
		if(ServiceManager.getInstance().getLocationService().hasBarcodeScanner() && ServiceManager.getInstance().getLocationService().isBarcodeSupported())
		{
			flag = 1;
		}
		else
		{
			flag = 0;
		}	
			
		if((flag != 0 && UserSettings.getInt( "PREF_SCAN_SOURCE", 0) == 0) || (flag != 0 && !isNfcAvailable()))
		{
			FlurryUtil.logEvent("Form.Show.Barcode");
				InputMethodManager imm = (InputMethodManager)NativeActivity.instance.getSystemService(
						      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				// The listener is registered on the field so that onScanned moves focus on once
				// the barcode result is written.
				currentField.scanBarcode();
				currentField.scanListener=(ScanEditText.ScanListener)FormController.this;
        } 
        else if((isNfcAvailable() && UserSettings.getInt( "PREF_SCAN_SOURCE", 0) == 1) ||
		        (isNfcAvailable() && flag == 0))
        {
	        startNfcScan();
	        
        }
	       
	}
	
	/**
	 * Recomputes calculated fields first, so validation sees current results. The callback only
	 * stores the message and index; onSuccess then shows the error or goes on to save.
	 */
	private void validateForm(){
		refreshComputedFields();
		ValidateFormTask.ValidationCallback callBack = new ValidateFormTask.ValidationCallback(){
			@Override
			public void showValidationResult(final String errorMessage,final int lastErrorIndex) {
					pendingErrorMessage=errorMessage;
					errorFieldIndex=lastErrorIndex;
			}
		};
		BaseTask ft = new ValidateFormTask(fields, callBack) { 
	            protected void onSuccess() { 
	            	if(pendingErrorMessage!=null){
						showError(pendingErrorMessage);
						// The message is cleared after it is shown, so the next validation run
						// starts with no pending error.
						pendingErrorMessage=null;
					}
	            	else saveFormTask(); 
	                
	            }
	            protected void onException(final Exception e) throws Exception {    	    		
					  super.onException(e);
					}
	        };
	        try {
				ft.run();
			} catch (Exception ex) {
				log.errorWithThrowable("FormController","FormValidateTask Failed ",ex);
				Logger.flushEntries(true);
			}	
	}

	public static void setActiveDialog(DrawingDialog dialog)
	{
		activeDialog = dialog;
	}

	public static void setActivePrompt(GalleryImageView prompt)
	{
		activePrompt = prompt;
	}
	
	/**
	 * The shared incorrect-values message, compared ignoring case, gets a Yes/No prompt whose Yes
	 * saves anyway. Any other message gets an OK dialog that calls createView on the field at
	 * errorFieldIndex. That relies on the callback having set a valid index into fields.
	 */
	private void showError(String validationMessage){
		if(validationMessage.equalsIgnoreCase(TextResources.getInstance().getText("forms.validation.incorrect.values.message"))){
			DialogInterface.OnClickListener yesListener= new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					saveFormTask();
				}
			};
			DialogInterface.OnClickListener noListener= new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};
			
			ConfirmDialog dialogue = new ConfirmDialog("forms.url.validation.title",TextResources.getInstance().getText("forms.validation.incorrect.values.message"),
					"confirm.yes","confirm.no",yesListener,noListener);		
			dialogue.setErrorIcon();
			dialogue.setFullWidth(true);
			dialogue.setDismissOnTouchOutside(true);
			PageNavigator.getInstance().showDialog(dialogue);
		}else{			
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					fields.get(errorFieldIndex).createView();
						
				}
			};
			ConfirmDialog dialog = new ConfirmDialog("forms.validation.error.title", validationMessage, "confirm.ok", listener);
			dialog.setErrorIcon();
			dialog.setFullWidth(true);
			dialog.setDismissOnTouchOutside(true);
			PageNavigator.getInstance().showDialog(dialog);
		}
	}
	 
	 /**
	  * On a touchscreen, this shows the scan bar and makes the view the current field when an
	  * enabled, focused ScanEditText that allows barcode or NFC gains focus. The view is cast, so
	  * it must be that ScanEditText. When a scan field loses focus, or a plain field gains it, the
	  * bar hides and the current field is cleared. A plain field losing focus changes nothing. On
	  * other devices the bar always hides.
	  */
	 private void updateScanBarVisibility(View view, boolean hasFocus)
	 {
		 	if(barcodeButton == null) return;
		 	if(fieldContainer.getFocusedChild() == null) return;
		 	if(NativeActivity.instance.hasTouchscreen())
			{
		 	if(fieldContainer.getFocusedChild() instanceof ScanEditText)
			{
		 		if(hasFocus && 
		 				(((ScanEditText)fieldContainer.getFocusedChild()).isBarcodeEnabled() ||
			 				((ScanEditText)fieldContainer.getFocusedChild()).isNfcAvailable())
			 				&& fieldContainer.getFocusedChild().isEnabled())
				{
					currentField = (ScanEditText) view;
					scanBar.setVisibility(View.VISIBLE);
					return;
				}
			}
		 	else if(!hasFocus)
			{
				return;
			}
		 
			currentField = null;
			}
			scanBar.setVisibility(View.GONE);
	}
	
	/**
	 * Rebuilds both id lists, gathers the calculated fields in form order, and recalculates each
	 * id that collectDirtyIds returns, in list order. The order puts a field's calculated inputs
	 * before it where the marking finds them.
	 */
	public void refreshComputedFields()
	{
		SortableList calculatedFields = new SortableList();
		if(changedIds != null)
			changedIds = null;
		changedIds = new SortableList();
		if(pendingIds != null)
			pendingIds = null;
		pendingIds = new SortableList(); 
		for( int i = 0; i < fields.size(); i++)
		{
			InputField field = (InputField) fields.elementAt(i);
			if(field != null && field instanceof CalculatedField)
				calculatedFields.add(field);
		}
		// temp is changedIds itself, not a copy, so anything later added to changedIds also shows
		// up in it.
		SortableList temp = collectDirtyIds(calculatedFields);
		collectDirtyIds(calculatedFields);
		for(int j=0; j < temp.size(); j++)
		{
			InputField field = findFieldById((String) temp.get(j));
			if(field != null && field instanceof CalculatedField)
				recalculate(field);
		}
	}
	
	 /**
	  * Replaces each $id$ in the tooltip formula with the value of the field that has that id,
	  * using "0" for an empty value, then evaluates the result. With $3$ = "2" and $4$ empty,
	  * "$3$*$4$" becomes "2*0", which evaluates to 0.0 and is formatted. A leftover "$$", an
	  * undefined input, infinity or NaN all produce the localized undefined text.
	  */
	 public void recalculate(InputField dirtyField)
	 {
		String functionFormula ="";		
		functionFormula = dirtyField.getTooltip();
		if(functionFormula.length() > 0){
			SortableList fids=extractVariables(functionFormula);
			for(int idx=0;idx<fids.size();idx++){
				String htmlId=(String) fids.get(idx);
				InputField field = findFieldById(htmlId);
				if(field!=null){
					String value=field.getValue();
					if(field instanceof TextInputField) {
						// Text inputs are read as currency with commas and the currency symbol
						// removed, and they are marked non-focusable. That mark passes to the
						// result field and makes formatNumber use exactly two decimals.
						field.setNonFocusable(Boolean.TRUE);
						value = StringUtil.formatCurrency(value).replace(",", "").replace(UserSettings.getStringOrDefault("currency","$"), "");
					} else
					value=field.getValue();
					if(field.nonFocusable)
						dirtyField.setNonFocusable(Boolean.TRUE);
					if(value.length() > 0 )					
						
					functionFormula=functionFormula.replace("$" + htmlId + "$", value);				
					else
						functionFormula=functionFormula.replace("$" + htmlId + "$", "0");
				}				
			}
			String resultValue = "";
			if(!functionFormula.contains("$$")){
				// All "$" signs and spaces are removed before evaluation, so "$3$ + 1" with 3 =
				// "4" is evaluated as "4+1".
				String arg = (functionFormula.trim().replace("$", "")).trim().replace(" ", "");
				// If any input held the undefined text, the result is undefined without trying to
				// evaluate.
				if(!arg.contains(TextResources.getInstance().getText("forms.validation.undefined.value"))){
					double retValue = evaluateExpression(arg);
					if(!Double.isNaN(retValue)){
						if(!String.valueOf(retValue).equalsIgnoreCase("Infinity") && !String.valueOf(retValue).equalsIgnoreCase("-Infinity"))
						resultValue = formatNumber(retValue,dirtyField.nonFocusable);
						else
							resultValue = TextResources.getInstance().getText("forms.validation.undefined.value");
					}
					else{
						if(!String.valueOf(retValue).equalsIgnoreCase("NaN"))
						resultValue = String.valueOf(Double.NaN);	
						else
						resultValue = TextResources.getInstance().getText("forms.validation.undefined.value");
					}
				}else
					resultValue = TextResources.getInstance().getText("forms.validation.undefined.value");
			}else
				resultValue = TextResources.getInstance().getText("forms.validation.undefined.value");
			dirtyField.setValueText(resultValue);
		}
	 }
	 
	 /**
	  * Evaluates an arithmetic expression with exp4j. Empty input, and any exception while
	  * building or evaluating, give NaN, which recalculate shows as undefined.
	  */
	 public double evaluateExpression(String arg) {
		 if(arg.length()>0){
		 try{
		  return new ExpressionBuilder(arg).build().evaluate();
		 } catch(Exception e){
			 log.warn("FormController","Exp4j - Mathematical NaN detected");
			 return Double.NaN;
		 }
		 }else{
       return Double.NaN;
		 }
     }
	 
	 /**
	  * Returns false for a draft and true when no form is set. Otherwise it returns true once the
	  * stored FormDraft count is at least maxDraftForms; with a limit of 20 and 20 stored, it
	  * returns true. Callers read true as the limit being reached.
	  */
	 public boolean canCreateDraft(){
		 if(form!=null){
			 if(isDraft)
				 return false;
			else{
				 boolean rtn = false;
				 if(ServiceManager.getInstance().getPollingService().queryAll(FormDraft.descriptor).size() >= maxDraftForms)
					rtn = true;
				 return rtn;
			}
		}else
			return true;
	 }
	 
	 /**
	  * If the NFC adapter is switched off, this shows a dialog whose second button opens the
	  * system NFC settings. Otherwise it opens the reading fragment. startScan calls this only
	  * after isNfcAvailable has confirmed an adapter, and the isEnabled call depends on that.
	  */
	 public void startNfcScan() 
		{
			FlurryUtil.logEvent("Form.Show.NFC");
			NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(NativeActivity.instance);    
			if (!mAdapter.isEnabled()) {
				DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				};
				
				DialogInterface.OnClickListener settings = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new android.content.Intent(
								android.provider.Settings.ACTION_NFC_SETTINGS);
						NativeActivity.instance.startActivity(intent);
					}
				};
				ConfirmDialog dlg = new ConfirmDialog("nfc.alert.title",
						TextResources.getInstance().getText( "nfc.enable.alert"),
						"confirm.ok", "settings.title", cancel, settings);
				dlg.setScrollable(true);
				PageNavigator.getInstance().showDialog(dlg);
			} else {
				showScanFragment();
			}
		}
	 
	 /**
	  * Collects the text between each pair of "$" signs, matching lazily. "$12$+$15$" gives
	  * ["12","15"], because the search resumes after each closing "$". Repeats are kept, so
	  * "$3$*$3$" gives ["3","3"].
	  */
	 public SortableList<String> extractVariables(String expression){
			String regex = "\\$(.+?)\\$";
			SortableList<String> variables = new SortableList();
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(expression);
			while (m.find()) {
				variables.add(m.group(1));
			}
			return variables;
	 }
	 
	 /**
	  * Rounds to exactly two decimals when scale is true, and otherwise to between two and eight.
	  * The rounded text is parsed back, rendered with String.valueOf and padded. 2.5 becomes
	  * "2.50", then 2.5, "2.5" and finally "2.50"; 0.5 passes through ".50" to "0.50". "Infinity"
	  * and "NaN" are returned unformatted.
	  */
	 public String formatNumber(double num, Boolean scale){

		 DecimalFormat dft = new DecimalFormat("#.00######");
		 if(scale){
			 dft = new DecimalFormat("#.00");
		 }
		 String strResult = String.valueOf(num);
		 if(strResult.equalsIgnoreCase("Infinity") || strResult.equalsIgnoreCase("NaN")){
			 
		 } else {
			 try{
				 strResult = dft.format(num);
				 num = dft.parse(strResult).doubleValue();
			 }catch(Exception e){
				 e.printStackTrace();
			 }
			 strResult = padDecimal(String.valueOf(num));
		 }

		 return strResult;
	}
    /** 
     * Returns the default post task 
     */ 
    public AbstractFormComponent createDefaultPostTask() { 
        // The listener goes back when sending starts and goes back again on success. On failure it
        // shows the server error dialog, and status text is ignored.
        return new SubmitFormTask ((form),new SubmitFormTask .SubmitFormListener () { 

            /** 
             * Called when the form submit operation succeeds 
             */ 
            public void onSubmitSucceeded() { 
                // go back in the navigation history 
                PageNavigator.getInstance().back(); 
            } 

            /** 
             * Called when the form submit operation fails 
             */ 
            public void onSubmitFailed() { 
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() { 

                    public void onClick(DialogInterface dialog, int whichButton) { 
                        dialog.dismiss(); 
                    } 
                }; 
                ConfirmDialog dialog = new ConfirmDialog("error.title", TextResources.getInstance().getText("error.serverError.message"),"confirm.ok",listener); 
                dialog.setScrollable(true); 
                dialog.setErrorIcon(); 
                PageNavigator.getInstance().showDialog(dialog); 
            } 

            public void onSubmitStarted() { 
            	PageNavigator.getInstance().back(); 
                
            } 

            public void setStatus(String err) { 

            } 
        }); 

    } 		 
	 /**
	  * Returns the first field whose id, as a string, equals htmlId ignoring case, or null when
	  * there is none. Each lookup is a linear scan of fields.
	  */
	 public InputField findFieldById(String htmlId)
	 {
		 for (int i = 0; i < fields.size(); i++) {
			InputField inputField = (InputField) fields.elementAt(i);
			if(inputField != null && String.valueOf(inputField.getId()).equalsIgnoreCase(htmlId)){
				return inputField;
			}				
		}
		return null;
	 }
	 
	 /**
	  * The draft limit defaults to 20 when the setting is absent.
	  */
	 public int getMaxDraftForms(){
		 return UserSettings.getInt( "device.max.draftforms", 20);
	 }
	 
	/**
	 * After a barcode lands in currentField, puts the cursor at the end and moves focus on. The
	 * loop body uses pos, not i, so it acts at most once. With the field at child 4 and a label at
	 * child 5, focus goes to child 6; if child 5 is a CheckBox, it goes to child 5. A field that
	 * is the last child moves nothing.
	 */
	@Override
	public void onScanned() {
		currentField.setSelection(currentField.getText().length());
		int pos = fieldContainer.indexOfChild(currentField);
		int next = fieldContainer.getChildCount() - (pos+1);
		// move focus past the scanned field, skipping the view after it unless that is a check box
		for (int i = 0; i < next; i++) {
			focusIndex = pos;
			if(fieldContainer.getChildAt(pos) instanceof ScanEditText){
				focusIndex ++;
				if(!(fieldContainer.getChildAt(focusIndex) instanceof CheckBox))
					focusIndex += 1;
				if(focusIndex < fieldContainer.getChildCount())
					fieldContainer.getChildAt(focusIndex).requestFocus();
				break;
			}
		}
	}
	/**
	 * Handles a read NFC tag for currentField. Non-numeric data for a numeric field closes the
	 * fragment and shows an alert, and a value the field rejects just closes it. Otherwise focus
	 * moves as in onScanned. The fragment stays open only when the newly focused view is an
	 * NFC-capable ScanEditText, so further reads go to it after the focus listeners make it the
	 * current field.
	 */
	@Override
	public void onTagRead(final String id,final DialogFragment fragment) {
		
		if(currentField.rejectsNonNumeric(id))
		{
			Logger.getLogger("UIInfo").error( "FormController","FieldType is numeric but scanned NFC data is not numeric...");
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
				}
			};
			fragment.dismiss();
			ConfirmDialog dlg = new ConfirmDialog("nfc.alert.title",
					TextResources.getInstance().getText("nfc.alert.message"), "confirm.ok", listener);
			dlg.setScrollable(true);
			PageNavigator.getInstance().showDialog(dlg);
		}
		else
		{
			if(!currentField.handleBarcode(id))
			{
				fragment.dismiss();
				return;
			}
			currentField.setSelection(currentField.getText().length());
			int index = fieldContainer.indexOfChild(currentField);
			int remainingFields = fieldContainer.getChildCount() - (index+1);
			// The scanned field is the last child, so there is nowhere to move and reading ends.
			if(remainingFields == 0) {
				fragment.dismiss();
				return;
			}
			for (int i = 0; i < remainingFields; i++) {
				focusIndex = index;
				if(fieldContainer.getChildAt(index) instanceof ScanEditText){
					focusIndex ++;
					if(!(fieldContainer.getChildAt(focusIndex) instanceof CheckBox))
						focusIndex += 1;
					if(focusIndex < fieldContainer.getChildCount()) {
						View v = fieldContainer.getChildAt(focusIndex);
						// Only set focus to the next field if the next field starts NFC Scanning
						boolean newScanSatrting = false;
						if(v instanceof ScanEditText) {
							ScanEditText scanText = (ScanEditText) v;
							newScanSatrting = scanText.isNfcAvailable();
							v.requestFocus();
							if(newScanSatrting) {
								return;
							}
						}
						fragment.dismiss();
					}
					break;
				}
			}
		}
	}
	@Override
	public void onDetached() {
		
	}
	/**
	 * Builds the screen as two layers: the form column, then an overlay holding the close button.
	 * The overlay is added second so it draws on top. addFields must run before
	 * refreshComputedFields here, because that call walks fields.
	 */
	@Override
	public View createView(final Context context) {
		FrameLayout container = new FrameLayout(context);
		
		LinearLayout formView=new LinearLayout(context);
		formView.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT));
		formView.setOrientation(LinearLayout.VERTICAL);
		formView.setGravity(Gravity.CENTER_VERTICAL);
		formView.setBackgroundResource(R.drawable.background_no_watermark);
		addHeader(context,formView);
		addTitles( context, formView);
		addFields(context,formView);
		addActionButtons(context,formView);
		RelativeLayout relativeFormView=new RelativeLayout(context);
		RelativeLayout.LayoutParams relativeFormViewParams=new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		addCloseButton(context,relativeFormView);
		container.addView(formView);
		container.addView(relativeFormView,relativeFormViewParams);
		if(changedIds != null)
			changedIds = null;
		changedIds = new SortableList();
		if(pendingIds != null)
			pendingIds = null;
		pendingIds = new SortableList(); 
		refreshComputedFields();
		maxDraftForms=getMaxDraftForms();
		return container;
	}
	/**
	 * Pan mode keeps the window size while the keyboard is up. onResume sets resize mode, so
	 * whichever runs last decides.
	 */
	@Override
	public void onShow(){
		super.onShow();
		NativeActivity.instance.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}
	/**
	 * On a touchscreen, an open drawing dialog or gallery prompt is closed first and uses up this
	 * request. Otherwise read-only and new forms get Yes/Cancel. Existing forms get
	 * Save/Cancel/Discard, where Discard on a draft restores its attachments and on anything else
	 * clears every field. Other devices always get Yes/No, which clears the fields.
	 */
	public void confirmExit() {
		if(NativeActivity.instance.hasTouchscreen())
		{
			if (activeDialog != null)
			{
				activeDialog.finishEditing();
				activeDialog = null;
			}
			else if(activePrompt != null)
			{
				activePrompt.showGallery();
				activePrompt = null;
			}
			else
			{
				DialogInterface.OnClickListener saveDraftYes = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
							saveDraft();
							dialog.dismiss();
					}};
				
				DialogInterface.OnClickListener saveDraftNo = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
					}};
	
				DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Navigation back happens before the fields are cleared, so the clearing
						// is not seen on this screen.
						PageNavigator.getInstance().back();
						dialog.dismiss();
						if(!isDraft){
							for(InputField fld:fields){
								fld.clear();
							}
						}else{
							resetQuestionFields();
						}
					}
				};
				DialogInterface.OnClickListener exitYes = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PageNavigator.getInstance().back();
						dialog.dismiss();
						for(InputField fld:fields){
							fld.clear();
						}
					}
				};
				DialogInterface.OnClickListener no = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();					
					}
				};
				ConfirmDialog dlg = null;
				
				if(readOnly || newForm)
				{
					dlg = new ConfirmDialog("forms.url.validation.title", TextResources.getInstance().getText("forms.back.message"), "confirm.yes", "confirm.cancel",exitYes, no);
				}
				else
				{
					if(isDraft){
						// Drafts get the same three choices with a message of their own and an
						// empty title key.
						dlg = new ConfirmDialog("", TextResources.getInstance().getText("forms.savebackdraft.message"), "confirm.save", "confirm.cancel","confirm.discard",saveDraftYes, saveDraftNo,yes);
					}
					else
						dlg = new ConfirmDialog("forms.url.validation.title", TextResources.getInstance().getText("forms.saveback.message"), "confirm.save", "confirm.cancel","confirm.discard",saveDraftYes, saveDraftNo,yes);
				}
				dlg.setFullWidth(true);
				PageNavigator.getInstance().showDialog(dlg);	
			}
		}
		else
		{
			DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PageNavigator.getInstance().back();
					dialog.dismiss();					
					for(InputField fld:fields){
						fld.clear();
					}
				}
			};
			DialogInterface.OnClickListener no = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();					
				}
			};
			ConfirmDialog dlg = new ConfirmDialog("forms.url.validation.title", TextResources.getInstance().getText("forms.back.message"), "confirm.yes", "confirm.no",yes, no);
			dlg.setFullWidth(true);
			PageNavigator.getInstance().showDialog(dlg);			
		}
	}
	/**
	 * Brings each attachment field of a draft back to the items recorded as originals in
	 * addFields. It does nothing when the form is not a draft.
	 */
	public void resetQuestionFields(){
		if(isDraft){
			for(InputField fld:fields){
				if(fld instanceof AttachmentField){
					((AttachmentField)fld).restoreItems();
				}
			}
		}
	}
	/**
	 * Appends the CASCADE_FILE_VERSION of every stored FormField whose ID equals the field's id.
	 * Values are added as found, including repeats.
	 */
	public void recordCascadeVersion(InputField fld){
		for(Iterator<?> it=this.form.getFields().fieldList().iterator();it.hasNext();){
			FormField formFld = (FormField)it.next(); 
			if(formFld.get("ID").equals(fld.getId())){
				if(fld instanceof CascadeField)
					cascadeVersions.add(formFld.get("CASCADE_FILE_VERSION"));
			}
		}
	}
	/**
	 * The back key goes through the same confirmation as the close button; canClose returning
	 * false keeps the screen from closing by other routes.
	 */
	@Override
	public void onBack(){
		confirmExit();
	}
	/**
	 * At the draft limit, this shows Discard/Cancel/Submit. Otherwise it copies each field's value
	 * into its FormField, stores attachments, snapshots cascade data for new drafts, inserts the
	 * FormDraft and FormDraftFields records under draftId, then shows a toast and goes back.
	 */
	public void saveDraft(){
		if(canCreateDraft()){
			DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PageNavigator.getInstance().back();
					dialog.dismiss();
					if(!isDraft){
						for(InputField fld:fields){
							fld.clear();
						}
					}else{
						resetQuestionFields();
					}
				}
			};
			DialogInterface.OnClickListener no = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();					
				}
			};
			DialogInterface.OnClickListener submit = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
						validateForm();
				}
			};
			ConfirmDialog dlg = new ConfirmDialog("forms.url.maxdraftlimit.title", TextResources.getInstance().getText("forms.alert.error.draftmaxlimit"), "confirm.discard", "confirm.cancel","forms.submit",yes, no,submit);
			dlg.setFullWidth(true);
			PageNavigator.getInstance().showDialog(dlg);
		}else{
		//copy formfields of this form
		  SortableList<FormField> formFields = new SortableList();
		  for(InputField field:fields){
			  // Every InputField id must match a key in fieldMap, which is filled from the
			  // FormField "ID" values. A missing key leaves fld null.
			  FormField fld = fieldMap.get(new Integer(field.getId()));
			  String value = "";
			  if(field instanceof DateField){
				  // Dates are stored as epoch milliseconds, the form addFields parses when the
				  // draft is reopened.
				  value = String.valueOf(((DateField)field).getDate().getTime());
				  fld.setObject("VALUE", value);
			  }else if(field instanceof AttachmentField){
				  AttachmentField attField=(AttachmentField)field;
				  SortableList<MultiMediaMessage> imgs=attField.getAllItems();
				  // The attachment value is rewritten only when the field returns a list. Removals
				  // are queued either way.
				  if(imgs!=null)
					  fld.setObject("VALUE", saveDraftRecords(imgs, new Date()));
				  attField.queueRemovals();
			  }else{
				  if(field instanceof CascadeField){
				  if(!isDraft){
					  // Only new drafts snapshot cascade data. Each version listed for this form's
					  // FORM_ID that has rows is copied with revision = stored count + 1, so 2
					  // earlier copies give revision 3.
					  for (Object object : CascadeListData.findVersionsByFormId(Integer.parseInt(fld.get("FORM_ID").toString()))) {
						  if(object != null){
							  SortableList obj = CascadeListData.findByVersion(object.toString());
							  if(obj != null){
								  int rev = CascadeListDraftData.getCountValue(object.toString());
								  rev = rev + 1;
								  CascadeListDraftData data = new CascadeListDraftData(object.toString(),obj,rev);
								  	ServiceManager.getInstance().getPollingService().insertRecord(data);
							  }
						  }
					  }
					}
				
				}
				  value = field.getValue();
				  fld.setObject("VALUE", value);				  
			  }
			  
			  formFields.add(fld);
		}
		// The stored date is the value parsed back from the compact GMT text, not the raw clock
		// reading.
		Date date = DateUtil.parseDate(DateUtil.formatCompactGmt(new java.util.Date()));

			// A draft that is being edited writes its records under its existing draftId.
			if(!isDraft)
				draftId=generateDraftId(UserSettings.getInt("last.created.draftform.id", 0));

			FormDraft draftForm=new FormDraft(draftId,form,date);
			ServiceManager.getInstance().getPollingService().insertRecord(draftForm);
			
			FormDraftFields formFields2=new FormDraftFields(draftId,formFields);
			ServiceManager.getInstance().getPollingService().insertRecord(formFields2);
			showToast(TextResources.getInstance().getText("forms.save.message"));
			PageNavigator.getInstance().back();
			PageNavigator.getInstance().refresh();
		}
	}
	/**
	 * Calls createView on the first field that is not a FormTextField and stops after that one,
	 * then switches the keyboard to resize mode. The fields vector must already have been built by
	 * createView.
	 */
	@Override
	public void onResume(){
		super.onResume();	

				for(InputField field:fields){
					if(field != null && !(field instanceof FormTextField)){
						field.createView();
						break;
					}
				}
		NativeActivity.instance.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
	
	@Override
	public boolean canClose(){
		return false;
	}
	/**
	 * Keeps pendingIds free of duplicates.
	 */
	public void addPendingId(String htmlId) {
		if(!pendingIds.contains(htmlId))
			pendingIds.add(htmlId);
	}
	/**
	 * Marks each item with the submission time and as not ready to send, stores it, and returns
	 * the items' multimedia times in milliseconds, each followed by a comma, such as "t1,t2,".
	 * addFields later splits this string and looks up each number as a record key. An empty or
	 * null list gives "".
	 */
	protected String saveDraftRecords(SortableList<MultiMediaMessage> ref,Date date){
		String cusimgridixs="";
		if(ref!=null && ref.size()>0){
			for(int i=0;i<ref.size();i++){
				MultiMediaMessage mmmsg=(MultiMediaMessage)ref.get(i);
				mmmsg.setFormSubmissionTime(date);
				Date ds = mmmsg.getMultimediaTime();
				mmmsg.setObject("READY_TO_SEND", Boolean.FALSE);
				cusimgridixs+=(ds.getTime())+",";
				ServiceManager.getInstance().getPollingService().insertRecord(mmmsg);
			}
		}
		return cusimgridixs;
	}
	@Override
	public void onFinish() {
		
	}
	/**
	 * When a view gains focus, Next stays on unless every later child is tagged nonFocusableTag.
	 * With focus at child 3 of 6 and children 4 and 5 tagged, Next turns off. Every focus change,
	 * gained or lost, also updates the scan bar and recomputes the calculated fields, so results
	 * follow the user's edits.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if(hasFocus){
			int index = fieldContainer.indexOfChild(v);
			boolean isLast = true;
			for (int i = index+1 ; i < fieldContainer.getChildCount(); i++) {
				View view = fieldContainer.getChildAt(i);
				if(!(view.getTag() != null && view.getTag().equals(InputField.nonFocusableTag))){
					isLast = false;
					break;
				}
			}
			setNextEnabled(!isLast);
		}
		updateScanBarVisibility(v, hasFocus);
		refreshComputedFields();
	}
	
	public void showToast(String message){
		Toast.makeText(NativeActivity.instance, message, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Focusability follows the enabled state, so focus traversal skips a disabled Next.
	 */
	public void setNextEnabled(boolean enabled){
		nextButton.setEnabled(enabled);
		nextButton.setFocusable(enabled);
	}
	
	/**
	 * Adds a calculated field's id once its last variable is a plain field, or when one of its
	 * variables is a calculated field that is not pending itself. Example: with B = $X$ and C =
	 * $A$+$B$ (A and X plain), B is added, then C's variable B is marked and C is added, giving
	 * [B, C]. Variables with no matching field add nothing.
	 */
	public SortableList<String> collectDirtyIds(SortableList calculatedFieldsList)
		{
			for (int fieldsIndex = 0; fieldsIndex < calculatedFieldsList.size(); fieldsIndex++)
			{
				CalculatedField field = (CalculatedField) calculatedFieldsList.get(fieldsIndex);
				if (field != null)
				{
					String htmlId = String.valueOf(field.getId());
					SortableList<String> varIds = extractVariables(((InputField) field).getTooltip());			
					for (int iVar=0; iVar < varIds.size(); iVar++)
					{
						String id = (String) varIds.get(iVar);
						InputField otherField = findFieldById(id);
						if(otherField != null)
						{
							if(otherField instanceof CalculatedField)
							{
								markDependents((CalculatedField)otherField);
								for(int k=0; k < pendingIds.size();k++)
								{
									if(!changedIds.contains((String) pendingIds.get(k)))
									changedIds.add((String) pendingIds.get(k));
								}
								if(pendingIds.contains(htmlId))
									continue;
								if(!changedIds.contains(htmlId))
									changedIds.add(htmlId);
							}
							else
							{
								if(iVar == varIds.size() - 1)
								{
									if(!changedIds.contains(htmlId))
									changedIds.add(htmlId);
								}
								else
								continue;
							}
						}
					}	
				}
			}

			return changedIds;

		}
	
	/**
	 * Walks a calculated field's variables. For each calculated variable it recurses first and
	 * then adds its own id to pendingIds, so deeper fields are queued first. When the last
	 * variable is a plain field, it adds its own id to changedIds and merges every pending id in
	 * after it.
	 */
	public void markDependents(CalculatedField field)
	{
		if(field != null)
		{
			String htmlId = String.valueOf(field.getId());
			SortableList<String> varIds = extractVariables(field.getTooltip());			
			for (int iVar=0; iVar < varIds.size(); iVar++)
			{
				String id = (String) varIds.get(iVar);
				InputField otherField = findFieldById(id);
				if(otherField != null)
				{
					if(otherField instanceof CalculatedField)
					{
						//Break the recursive loop, this dependent variable is already processed
						if(changedIds.contains(id))
							continue;
						markDependents((CalculatedField)otherField);
						addPendingId(htmlId);
					}
					else
					{
						if(iVar == varIds.size() - 1)
						{
							if(!changedIds.contains(htmlId))
							changedIds.add(htmlId);
							for(int k=0; k < pendingIds.size();k++)
							{
								if(!changedIds.contains((String) pendingIds.get(k)))
								changedIds.add((String) pendingIds.get(k));
							}	
						}
				
					}
				}
				
			}	
				
			
		}
	}
	
}
