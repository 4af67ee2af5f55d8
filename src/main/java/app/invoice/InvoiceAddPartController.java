/*
 * Builds the screen that adds a part line to an invoice or edits an existing one, with the
 * constructor's flag choosing the mode. createView inflates the layout and loads part categories
 * for the job id kept in user settings. It wires a category spinner, a part spinner, a text search
 * with suggestions and an optional barcode scan; each of these ends by setting selectedCategory,
 * selectedPart and the price, tax and quantity fields. The confirm button turns those fields into
 * an InvoicePart record and stores it through the polling service. Confirm, cancel and back all
 * finish in saveLabourCost, which also navigates back. onShow and onHide pair up to add and remove
 * the keyboard layout listener and the sync result listener.
 */
package app.invoice;

import app.barcode.BarcodeListener;
import app.collect.SortableList;
import app.di.ServiceManager;
import app.job.Job;
import app.resources.TextResources;
import app.sync.SyncTask;
import app.util.StringUtil;
import app.util.UserSettings;
import com.brasatix.device.ApplicationController;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.BaseViewController;
import com.brasatix.device.ui.ConfirmDialog;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.device.ui.PageHeader;
import com.brasatix.ffm.R;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import persistence.Record;

/**
 * Screen controller whose package-visible fields carry the current selection between its many
 * anonymous listeners; it also receives sync results so it can react when jobs, parts or
 * categories change.
 */
public class InvoiceAddPartController extends BaseViewController implements SyncTask.ResultCallback{
	
	/**
	 * Spinner labels for the current category's parts; both methods that rebuild it put the part
	 * header text at index 0, and partIds is rebuilt alongside it.
	 */
	SortableList<String> partNames;
	/**
	 * Categories for the job's service organisation; a category spinner position p greater than 0
	 * refers to categories.get(p - 1), because position 0 is the header.
	 */
	SortableList<PartCategory> categories;
	private String serviceOrderId;
	Job job;
	Spinner categorySpinner;
	Spinner partSpinner;
	EditText unitPriceField;
	EditText quantityField;
	EditText decimalQuantityField;
	EditText taxRateField;
	/**
	 * Current category and part; set by spinner selection, search suggestion or barcode scan, and
	 * read by the confirm button in add mode.
	 */
	PartCategory selectedCategory;
	Part selectedPart;
	ArrayAdapter<String> categoryAdapter;
	SortableList<PartCategory> categoryList;
	SortableList<Part> filteredParts;
	ArrayAdapter<String> partAdapter;
	Button confirmButton;
	Button barcodeButton;
	LinearLayout rootLayout;
	LinearLayout quantityLayout;
	LinearLayout decimalQuantityLayout;
	/**
	 * The record being edited, looked up by invoicePartId in createView; null in add mode or when
	 * no record has that key.
	 */
	InvoicePart editingPart;
	SortableList<String> categoryNames;
	/**
	 * Part ids indexed like partNames, with "-1" in slot 0 for the header; the part spinner
	 * listener reads it at the selected position to find the chosen part.
	 */
	SortableList partIds;
	/**
	 * Category ids indexed like the category spinner, with "-1" in slot 0; barcode scans look up
	 * the spinner position here and quick search passes the whole list to limit its results.
	 */
	SortableList categoryIds;

	private String categoryHeader;
	private String partHeader;
	private LayoutInflater layoutInflater;
	/** In edit mode the id of the edited InvoicePart, in add mode the id of the invoice. */
	int invoicePartId;
	boolean editMode;
	boolean addMode;
	/**
	 * Job id read from user settings in createView; 0 or less means there is no job, and the
	 * screen goes straight back.
	 */
	private int relatedJobId;

	//Search By Barcode / Scanner
	EditText quickSearchField;
	Button scanBarcodeButton;
	/**
	 * Registered on the content view in onShow and removed in onHide, so at most one instance is
	 * attached at a time.
	 */
	private KeyboardVisibilityListener keyboardListener = null;
	/**
	 * True while the soft keyboard is judged open; canClose refuses to close the page while it is
	 * set.
	 */
	private boolean keyboardShown = false;
	SortableList<String> searchResults;
	ArrayAdapter<String> searchAdapter;
	String selectedSearchText;
	Button increaseButton;
	Button reduceButton;
	int parsedQuantity;
	int increasedQuantity;
	int parsedQuantityDown;
	int reducedQuantity;
	boolean userEdited = false;
	/**
	 * Last category spinner position seen; 0 is the header row, meaning no category is chosen.
	 */
	int categoryPosition = 0;
	/**
	 * Part spinner position; the part listener resets it to 0 at the end of each selection.
	 */
	int partPosition = 0;
	Button cancelButton;
	/**
	 * Set when price text is filled in from code; every change the price watcher sees clears it
	 * again.
	 */
	boolean priceUpdatedProgrammatically = false;

	/**
	 * addMode is always the opposite of editMode; invoicePartId means the part id in edit mode and
	 * the invoice id in add mode.
	 */
	public InvoiceAddPartController(int invoicePartId, boolean editMode) {
		super("InvoiceAddPartController");
		this.invoicePartId = invoicePartId;
		this.editMode = editMode;
		addMode = !editMode;
	}

	/**
	 * Adds the bottom bar with cancel, confirm and barcode buttons. It reads partSpinner,
	 * editingPart and the quick search view, so createView calls it only after those exist; the
	 * click handlers use the quantity and price fields, which are set up later in createView but
	 * before a user can click.
	 */
	private void buildActionButtons(final Context context, ViewGroup layout) {
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		
		LinearLayout panel = new LinearLayout(context);
		panel.setBackgroundResource(android.R.drawable.bottom_bar);
		panel.setOrientation(LinearLayout.HORIZONTAL);
		panel.setGravity(Gravity.CENTER_VERTICAL);

		cancelButton = new Button(context);
		cancelButton.setLayoutParams(buttonLayoutParams);
		String cancelText = TextResources.getInstance().getText("invoice.addpart.cancel");
		cancelButton.setText(cancelText);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				// Cancel also goes through saveLabourCost, because that method is the one that
				// navigates back.
				saveLabourCost();
			}
		});

		//Confirm Button
		confirmButton = new Button(context);
		confirmButton.setLayoutParams(buttonLayoutParams);

		String addButtonText;

		// The button reads "update" only when an existing record was found for editing; otherwise
		// it reads "add".
		if(!editMode || editingPart == null)
			addButtonText= TextResources.getInstance().getText("invoice.addpart.add");
		else
			addButtonText= TextResources.getInstance().getText("invoice.addpart.update");

		confirmButton.setText(addButtonText);

		if(editMode && editingPart != null && partSpinner.getSelectedItemPosition()>0)
			confirmButton.setEnabled(true);
		else
			confirmButton.setEnabled(false);

		if(partSpinner.getSelectedItemPosition()!=0)
			confirmButton.setEnabled(true);

		confirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InvoicePart part;
				boolean is_labour;

				// When editing, names and catalog id come from the stored record, not from the
				// spinners, which in edit mode only show those values; the new InvoicePart keeps
				// the edited record's key and invoice id.
				if(editMode && editingPart != null){
					part = new InvoicePart(invoicePartId, editingPart.getInvoiceId());
					part.setObject("PARTS_CATEGORY_NAME", editingPart.getCategoryName());
					part.setObject("PARTS_CATALOG_NAME", editingPart.getPartName());
					part.setInt("PARTS_CATALOG_ID", editingPart.getPartId());
					is_labour = editingPart.isLabour();

				}else{
					// A new key comes from generatePartId, starting after the last id kept in user
					// settings; here invoicePartId is the invoice id.
					int partId = generatePartId(UserSettings.getInt("last.created.invoice.part.id", 0));
					part = new InvoicePart(partId, invoicePartId);
					part.setObject("PARTS_CATEGORY_NAME", selectedCategory.getName());
					part.setObject("PARTS_CATALOG_NAME", selectedPart.getName());
					part.setInt("PARTS_CATALOG_ID", selectedPart.getId());
					is_labour = selectedCategory.isLabour();
				}

				part.setBoolean("IS_LABOUR_PART", is_labour); 
				// Labour parts use the two-decimal quantity field and other parts the whole-number
				// field; a blank quantity becomes 1 and is also written back to the field.
				String qtyString = (is_labour ? decimalQuantityField.getText().toString() : quantityField.getText().toString());
				if(qtyString.trim().equals("")){
					quantityField.setText(String.valueOf(1));
					qtyString = "1";
				}

				part.setObject(" QUANTITY", Double.valueOf(qtyString));
				String unitPriceStr = unitPriceField.getText().toString();
				// A blank price is read as 0.0; otherwise StringUtil.stripCurrency removes the
				// currency formatting before parsing.
				double unitPriceDbl = Double.parseDouble((!StringUtil.isBlank(unitPriceStr) && 
						unitPriceStr != null ? StringUtil.stripCurrency(unitPriceStr).trim() : "0.0"));
				part.setDouble(" UNIT_PRICE", unitPriceDbl);
				String taxRateStr = taxRateField.getText().toString();
				// The tax text drops "%" and "," before parsing, so "8.250%" becomes 8.25; blank
				// text gives 0.0.
				double taxRateDbl = Double.parseDouble((!StringUtil.isBlank(taxRateStr) && 
						taxRateStr != null ? taxRateStr.replace("%", "").replace(",", "").trim() : "0.0"));
				part.setDouble("TAX_RATE", taxRateDbl);
				// The record is written before saveLabourCost, since that call navigates away from
				// the screen.
				ServiceManager.getInstance().getPollingService().insertRecord(part);
				saveLabourCost();
				hideKeyboard();
			}

		});
		
		//Barcode Button
		barcodeButton = new Button(context);
		barcodeButton.setLayoutParams(buttonLayoutParams);
		String barcodeText = TextResources.getInstance().getText("invoice.addpart.barcode");
		barcodeButton.setText(barcodeText);
		// The quick search view is fetched here because this method is its first user; in edit
		// mode it is disabled and given no input type, so no keyboard opens for it.
		quickSearchField = (EditText) layout.findViewById(R.id.invoice_addPart_quickSearch);

		if(editMode && editingPart != null){
			quickSearchField.setBackgroundResource(R.drawable.editext_disable);
			quickSearchField.setEnabled(false);
			quickSearchField.setInputType(InputType.TYPE_NULL);
		}

		barcodeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				quickSearchField.setText("");
				hideKeyboard();

				// The scan listener is installed only when the barcode button is pressed, and each
				// later scan is handled by this callback.
				ServiceManager.getInstance().getLocationService().setBarcodeListener(new BarcodeListener() {

					@Override
					public boolean onBarcode(String barcode) {
						if(barcode != null){

							// Only the first matching part is used. A non-null result with at
							// least one part returns true after trying to select it, even when its
							// category is not on this screen. An empty result falls through to the
							// error dialog; a null result first disables confirm.
							SortableList<Part> buffer = Part.findBarcodes(barcode);

			 				if(buffer != null){
			 					if(buffer.size() >= 1){
									final Part part = buffer.get(0);
									String pName = part.getName();
									String pDescription = part.getDescription();
									quickSearchField.setText("");

									int searchCategoryId = part.getCategoryId();

									// categoryIds is indexed like the category spinner, so the
									// index found is the spinner position and catPos - 1 is the
									// index into categories.
									if(categoryIds.contains(searchCategoryId)){
										int catPos = categoryIds.indexOf(searchCategoryId);
										categorySpinner.setSelection(catPos, true);
										categoryPosition = categorySpinner.getSelectedItemPosition();
										
										if(catPos>0)
											selectedCategory = categories.get(catPos-1);

										// The part lists are rebuilt for the new categoryPosition
										// before the scanned part is looked up by name; indexOf
										// returns the first part with that name.
										refreshFilteredParts();
										buildPartLists(filteredParts);

										if(getPartNames().contains(part.getName())){
											partPosition = getPartNames().indexOf(part.getName());
											partAdapter.clear();

											for(int i=0; i < partNames.size(); i++)
												partAdapter.add(partNames.get(i));

											partSpinner.setAdapter(partAdapter);
											partSpinner.setSelection(partPosition, true);
											
											if(selectedCategory!=null)
												selectedPart = selectedCategory.getPart(selectedCategory.getId(), part.getId());
												
											if(partSpinner.getSelectedItemPosition()>0)
												confirmButton.setEnabled(true);
											else confirmButton.setEnabled(false);
										}

		 								return true;
		 							}
								}
							}
							else{
								confirmButton.setEnabled(false);
				 			}
							showAddPartError();
							return true;
			 			}

						// A null barcode is not reported as handled.
						return false;
					}
				});
			}
		});
			
		panel.addView(cancelButton);		    
		panel.addView(confirmButton);
		panel.addView(barcodeButton);
		layout.addView(panel);
	}

	/**
	 * Disables both the spinner and the view of its selected item, so the shown text also takes
	 * the disabled look.
	 */
	private void setPartSpinnerEnabled(boolean isEnabled){
		partSpinner.setEnabled(isEnabled);
		partSpinner.getSelectedView().setEnabled(isEnabled);
	}

	/**
	 * Pads a price from String.valueOf(double) to two decimals: "12.5" becomes "12.50", "12.0"
	 * becomes "12.00", "12.25" is unchanged, and a string of digits only gets "00" appended.
	 */
	private static String padCurrency(String priceString){
		Pattern a = Pattern.compile("[0-9]+");
		Pattern b = Pattern.compile("[0-9]+.0");
		Pattern c = Pattern.compile("[0-9]+.[1-9]");

		Matcher matcherA = a.matcher(priceString);
		Matcher matcherB = b.matcher(priceString);
		Matcher matcherC = c.matcher(priceString); 

		String modifiedPriceString = "";
		if(matcherA.matches())
			modifiedPriceString = priceString + "00";
		else if(matcherC.matches() || matcherB.matches())
			modifiedPriceString = priceString + "0";
		else modifiedPriceString = priceString;

		return modifiedPriceString;
	}


	/**
	 * Pads a tax rate to three decimals: "8" becomes "8000", "8.5" becomes "8.500", "8.25" becomes
	 * "8.250" and "8.125" is unchanged. The tax watcher then reads only the digits.
	 */
	private static String padTaxRate(String taxRateString){
		Pattern a,b,c;
		a = Pattern.compile("[0-9]+");
		b = Pattern.compile("[0-9]+.[0-9]");
		c = Pattern.compile("[0-9]+.[0-9][0-9]");

		Matcher matcherA = a.matcher(taxRateString);
		Matcher matcherB = b.matcher(taxRateString);
		Matcher matcherC = c.matcher(taxRateString);

		String taxRate = "";
		if(matcherA.matches())
			taxRate = taxRateString + "000";
		else if(matcherB.matches())
			taxRate = taxRateString + "00";
		else if(matcherC.matches())
			taxRate = taxRateString + "0";
		else taxRate = taxRateString;

		return taxRate;
	}

	/**
	 * With no saved id, the start is the session work id plus a random value from 0 to 1073741822;
	 * otherwise it is the saved id plus 1. If that key is taken, the method calls itself with the
	 * taken id, so each call tries the next number: saved 41, with 42 taken, gives 43. The chosen
	 * id is saved for the next call.
	 */
	private int generatePartId(int lastPartId) {
		
		if(lastPartId<=0) {
			Random random = new SecureRandom();
			lastPartId =  ApplicationController.getInstance().getSession().getWorkId() + random.nextInt(Integer.MAX_VALUE >> 1); 
		}else 
			lastPartId++;
		Record found = ServiceManager.getInstance().getPollingService().findByKey(InvoicePart.DESCRIPTOR, new Integer(lastPartId));
		if(found != null)
			lastPartId =  generatePartId(lastPartId);
		UserSettings.setLong("last.created.invoice.part.id", lastPartId);
		return lastPartId;
	}

	/**
	 * Maps a spinner position to a category (position 3 gives categories.get(2)) and sets
	 * selectedCategory as a side effect. Position 0 would map to the first category, but
	 * refreshFilteredParts calls this only for non-zero positions. A position past the end returns
	 * an empty list and leaves selectedCategory unchanged.
	 */
	private SortableList<Part> getPartsForPosition(int selectedCategoryIndex) {
		SortableList<Part> parts = new SortableList<Part>();
		int pos = selectedCategoryIndex>0?selectedCategoryIndex-1:0;
		if(pos<categories.size()){
			selectedCategory = categories.get(pos);
			int sRegionID = selectedCategory.getId();
			parts = selectedCategory.getParts(sRegionID);
		}
		return parts;
	}

	private int getPartId(Part part) {
		return part.getId();
	}
	
	private SortableList<String> getPartNames() {
		return partNames;
	}
	
	private String getPartName(Part part) {
		return part.getName();
	}

	private int getCategoryId(PartCategory category) {
		return category.getId();
	}

	private SortableList<String> getCategoryNames() {
		return categoryNames;
	}
	
	private String getCategoryName(PartCategory category) {
		return category.getName();
	}
		
	/**
	 * Hides the soft keyboard using the window token of this screen's root layout, so rootLayout
	 * must already be inflated.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)NativeActivity.instance.getSystemService(
				NativeActivity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(rootLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * Returns "0" only when the whole string matches the pattern, e.g. "12.0" gives "0" and
	 * "12.50" gives "".
	 */
	public static String getPriceSuffix(String priceString){
		Pattern b = Pattern.compile("[0-9]+.0");
		Matcher matcherB = b.matcher(priceString);
		matcherB.matches();

		String modifiedPriceString = "";
		if(matcherB.matches())
			modifiedPriceString = "0";
		else modifiedPriceString = "";
		return modifiedPriceString;
	}

	/**
	 * Decides whether the soft keyboard is open by comparing the window's root height with the
	 * content view's height. It hides the view found by id while the keyboard is up and shows it
	 * again afterwards.
	 */
	private class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {

		@Override
		public void onGlobalLayout() {
			final View activityRootView = NativeActivity.instance.findViewById(android.R.id.content);
			int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();

			// The flag is checked along with the threshold, so logging and visibility changes
			// happen once per open or close and not on every layout pass.
			if (heightDiff > 100 && !keyboardShown) {
				keyboardShown = true;
				log2.debug("InvoiceAddPartController", "InvoiceAddPart : KeyBoard is SHOWN" );
				View bottombar = NativeActivity.instance.findViewById(5001);
				if(bottombar != null )
					bottombar.setVisibility(View.GONE);
			} else if (heightDiff <= 100 && keyboardShown) {
				keyboardShown = false;
				log2.debug("InvoiceAddPartController", "InvoiceAddPart : KeyBoard is HIDDEN");
				View bottombar = NativeActivity.instance.findViewById(5001);
   				if(bottombar != null ){
   					bottombar.setVisibility(View.VISIBLE);
   				}
			}
		}
	}
	
	/**
	 * Leaves the label as it is when the view is not in this layout or the key is blank.
	 */
	private void setLabelText(int labelId, String key) {
		TextView labelView = (TextView) rootLayout.findViewById(labelId);
		if(labelView != null && ! StringUtil.isBlank(key)) 
			labelView.setText(TextResources.getInstance().getText(key));
	}
	
	/**
	 * Shows a single-button error dialog that only dismisses itself.
	 */
	private void showErrorDialog(String message) {
		DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};

		ConfirmDialog builder = new ConfirmDialog("error.title", message, "confirm.ok", onOk);
		builder.setErrorIcon();
		builder.setFullWidth(true);
		PageNavigator.getInstance().showDialog(builder);
	}

	/**
	 * In edit mode, writes the labour cost kept in user settings (e.g. "$1,250.00" is saved as
	 * 1250.00) to the invoice of the edited part, then removes the setting so it is
	 * applied only once. It always ends by going back a screen, so callers use it as their exit
	 * path.
	 */
	private void saveLabourCost(){
		if(editMode && editingPart != null){
			// The stored text is run through stripCurrency and then trimmed; a blank result writes
			// nothing and keeps the setting.
			String incompLabCost = UserSettings.getString("invoice.screen.data.labour.cost");
			String labourUnbKey = StringUtil.stripCurrency(incompLabCost).trim();

			if(!StringUtil.isBlank(labourUnbKey)){
				int lmInvoiceId = editingPart.getInvoiceId();
				// The labour record is keyed by the invoice id of the edited part.
				InvoiceLabour labour = (InvoiceLabour)ServiceManager.getInstance().getPollingService().findByKey(InvoiceLabour.DESCRIPTOR, lmInvoiceId);
				if(labour != null){
					labour.setDouble("LABOUR_COST", Double.parseDouble(labourUnbKey));
					ServiceManager.getInstance().getPollingService().insertRecord(labour);
				}
				// The setting is removed whenever it held a value, even when no labour record was
				// found.
				UserSettings.removeSetting("invoice.screen.data.labour.cost");
			}
		}
		PageNavigator.getInstance().back();
	}

	//	QUANTITY SHOWING AND HIDING PART ***************************
	private void updateQuantityVisibility() {
		if(decimalQuantityField != null && quantityField != null){
			if(selectedCategory == null) {
				quantityLayout.setVisibility(View.GONE);
				decimalQuantityLayout.setVisibility(View.GONE);
			}else if(selectedCategory.isLabour()) {
				quantityLayout.setVisibility(View.GONE);
				quantityField.setText("1");
				decimalQuantityLayout.setVisibility(View.VISIBLE);
			}else {
				quantityLayout.setVisibility(View.VISIBLE);
				decimalQuantityLayout.setVisibility(View.GONE);
				decimalQuantityField.setText("1.00");
			}
		}
	}
	
	/**
	 * Rebuilds partNames and partIds with the header first, then adds the parts sorted by name
	 * without regard to case. Blank names are left out of partNames and ids of -1 are left out of
	 * partIds; a null list leaves only the header entries.
	 */
	private void buildPartLists(SortableList<Part> parts) {
		partNames = null;
		partNames = new SortableList<String>();
		partNames.add(partHeader);

		partIds = null;
		partIds = new SortableList<String>();
		partIds.add("-1");

		if(parts != null) {
			
			if(parts.size() > 0) {
				// Collections.sort reorders the passed list in place, so filteredParts is left in
				// the same order as the spinner.
				Collections.sort(parts, new Comparator<Part>() {
					@Override
					public int compare(Part lhs, Part rhs) {
						return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
					}
				});
			}
			for(int iPart = 0; iPart < parts.size(); iPart++) {
				String sPart = getPartName(parts.get(iPart));
				if(! StringUtil.isBlank(sPart)) {
					partNames.add(sPart);
				}
				int pID = getPartId(parts.get(iPart));
				if(pID!= -1){
					partIds.add(pID);
				}
			}
		}
	}
	
	//Default Error Dialog Box
	public void showAddPartError() {
		String ok = TextResources.getInstance().
				getText("invoices.addParts.error");
		showErrorDialog(ok);
		quickSearchField.setText("");
		categorySpinner.setSelection(0, true);
		partSpinner.setSelection(0, true);
	}
	
	@Override
	public View createView(final Context context) {
		
		if(layoutInflater == null)
			layoutInflater = LayoutInflater.from(context);
		
		rootLayout = (LinearLayout) layoutInflater.inflate(R.layout.invoice_addpart, null);
		String pageHeader=null;
		
		if(editMode){
			pageHeader  = TextResources.getInstance().getText("invoice.screen.edit.part.title");
			// editingPart is null when no record has this key; the add branch below is then
			// skipped and the edit branch does not run either.
			InvoicePart part  = (InvoicePart) ServiceManager.getInstance().getPollingService().findByKey(InvoicePart.DESCRIPTOR, invoicePartId);
			editingPart = part;
		}else if(addMode) {
			// Add mode always starts with nothing chosen, even when the controller's view is built
			// again.
			selectedCategory = null;
			selectedPart = null;
			categoryPosition = 0;
			partPosition = 0;
			pageHeader  = TextResources.getInstance().getText("invoice.screen.add.part.title");
		}
		
 		rootLayout.addView(new PageHeader(context, pageHeader,  true), 0);
 		categoryHeader = TextResources.getInstance().getText("invoices.category.field.title");
		partHeader = TextResources.getInstance().getText("invoices.part.field.title");
		relatedJobId = UserSettings.getInt("invoice.screen.data.relatedjob", -1);
 		log2.info("InvoiceAddPartController", "Selected Job with ID = " +relatedJobId);
 		
		quantityLayout = (LinearLayout)rootLayout.findViewById(R.id.invoice_addPart_quantity_layout);
		decimalQuantityLayout = (LinearLayout)rootLayout.findViewById(R.id.invoice_addPart_quantity_decimal_layout);
		if (relatedJobId > 0) {
			
			// The job's service organisation id selects which part categories are offered.
			job = (Job) ServiceManager.getInstance().getPollingService().findByKey(Job.JOB_TABLE, relatedJobId);
			serviceOrderId = job.getServiceOrganizationId();
			log2.debug("InvoiceAddPartController", "SOID " +serviceOrderId + "for Selected Job with ID = " +relatedJobId);
			categories = PartCategory.findServiceOrgs(serviceOrderId);

			buildCategoryLists();
			// In add mode categoryPosition was just reset to 0, so this only resets the part lists
			// to the header.
			refreshFilteredParts();

			categorySpinner = (Spinner) rootLayout.findViewById(R.id.invoice_addPart_selectCategory);
			categoryAdapter =  new ArrayAdapter<String>(context, R.layout.simple_spinner, categoryNames);
			categoryAdapter.setDropDownViewResource(R.layout.spinner_layout);
			categorySpinner.setAdapter(categoryAdapter);
			
			partSpinner = (Spinner) rootLayout.findViewById(R.id.invoice_addPart_selectPart);
			// The part adapter starts empty; add mode gives it the header row at the end of
			// createView, and edit mode gives it the edited part.
			partAdapter =  new ArrayAdapter<String>(context, R.layout.simple_spinner);
			partAdapter.setDropDownViewResource(R.layout.spinner_layout);
			
//******************************TAX RATE FIELD STARTS HERE ********************************************
			
			InputFilter[] FilterArray = new InputFilter[1];
			// Caps the tax text at 7 characters.
			FilterArray[0] = new InputFilter.LengthFilter(7);

			taxRateField = (EditText) rootLayout.findViewById(R.id.invoice_addPart_taxRate_value);
			setLabelText(R.id.invoice_addPart_taxRateLabel, "invoices.tr.field.title");
			taxRateField.setLongClickable(false);
			taxRateField.setFilters(FilterArray);
			// Only digits can be typed; the decimal point and the "%" are put in by the watcher
			// below.
			taxRateField.setKeyListener(new NumberKeyListener() {

					@Override
					protected char[] getAcceptedChars() {
						char[] char_array = "0123456789".toCharArray();
						return char_array;
					}

					@Override
					public int getInputType() {
						return InputType.TYPE_CLASS_PHONE;
					}

			});

			taxRateField.setHint("0.000%");

			taxRateField.addTextChangedListener(new TextWatcher() {
				private String lastText = "";
				String formattedText ="";
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

					// The listener is detached while it rewrites the text, so its own setText does
					// not run it again. Long.parseLong drops leading zeros: typed digits "008250"
					// become "8250", which is passed to formatDecimal with 3 decimals and then
					// given "%".
					if(!s.toString().equals(lastText)){
						taxRateField.removeTextChangedListener(this);
						String cleanString = s.toString().replaceAll("[^0-9]", "");
						formattedText ="";
						
						if(!StringUtil.isBlank(cleanString)){
							formattedText = StringUtil.formatDecimal(String.valueOf(Long.parseLong(cleanString)), 3);
							formattedText = formattedText + "%";
							lastText = formattedText;
							taxRateField.setText(formattedText);

						}else{
							// When no digits are left the field is emptied and the "0.000%" hint
							// is shown again.
							taxRateField.setText(formattedText);
							taxRateField.setHint("0.000%");
						}

						// The caret goes just before the trailing "%", so new digits are typed
						// ahead of it.
						if(formattedText.length()>0)
							taxRateField.setSelection(formattedText.length()-1);

						taxRateField.addTextChangedListener(this);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {			
				}
			});

			taxRateField.setOnFocusChangeListener(new OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus){
						if(taxRateField.getText().length()>0)
							taxRateField.setSelection(taxRateField.getText().length()-1);
						userEdited = true;
					}
					else{
						if(taxRateField.getText().length()>0)
							taxRateField.setSelection(taxRateField.getText().length()-1);
					}
				}
			});
			taxRateField.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(taxRateField.getText().length()>0)
						taxRateField.setSelection(taxRateField.getText().length()-1);
				}
			});
			taxRateField.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(final View v, final MotionEvent event) {
					// The caret move runs 100 ms later, after the touch has placed the caret;
					// returning false lets normal touch handling go on.
					v.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(taxRateField.getText().length()>0)
								taxRateField.setSelection(taxRateField.getText().length()-1);
						}
					}, 100);
					
					return false;
				}
			});

//******************************TAX RATE FIELD ENDS HERE ********************************************
			
			buildActionButtons(context, rootLayout);
			
//******************************QUANTITY FIELD STARTS HERE ********************************************
			
			quantityField = (EditText) rootLayout.findViewById(R.id.invoice_addPart_unitValue_value);
			// Starts at 1; the caret is put after the text.
			quantityField.setText("1");
			
			quantityField.setSelection(quantityField.getText().length());
			quantityField.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// On focus loss a blank, "0" or "00" quantity is put back to 1.
					if(!hasFocus){
						if(StringUtil.isBlank(quantityField.getText().toString()) ||  
							quantityField.getText().toString().trim().equals("0") ||
							quantityField.getText().toString().trim().equals("00")){
							quantityField.setText(String.valueOf(1));
						}
					}
				}
			});
			
			quantityField.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
					// Confirm needs a non-zero quantity and a part chosen in the spinner.
					if(quantityField.getText().toString().trim().equals("") || quantityField.getText().toString().equals("0") || quantityField.getText().toString().equals("00")){
						confirmButton.setEnabled(false);
					}
					else if(partSpinner.getSelectedItemPosition() >0){
						confirmButton.setEnabled(true);
					}
					else {
						confirmButton.setEnabled(false);
					}
				
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			
			quantityField.setOnKeyListener(new OnKeyListener() {

				@Override
				public boolean onKey(View view, int keyCode, KeyEvent event) {
					//Blocks a leading 0 in an empty field
					if(StringUtil.isBlank(quantityField.getText().toString()) && keyCode ==KeyEvent.KEYCODE_0){
						return true;
					}
					return false;
				}
			});
			
			increaseButton = (Button)rootLayout.findViewById(R.id.invoice_addPart_increaseQuantity);
			reduceButton = (Button)rootLayout.findViewById(R.id.invoice_addPart_reduceQuantity);
			
			increaseButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) 
				{
					// Confirm state is set from the part spinner before the quantity changes.
					if(partSpinner.getSelectedItemPosition() <=0)
						confirmButton.setEnabled(false);
					else confirmButton.setEnabled(true);
					if(StringUtil.isBlank(quantityField.getText().toString()))
						quantityField.setText(Integer.toString(1));
					else if(quantityField.getText().toString().length() == 0)
						quantityField.setText(String.valueOf(1));
					else
					{
						// Only quantities from 0 to 98 go up by one: 98 becomes 99, and 99 stays
						// 99.
						parsedQuantity = Integer.parseInt(String.valueOf(quantityField.getText()));
						//Only increase while the quantity is below 99
						if(parsedQuantity < 99 && parsedQuantity >= 0)
						{
							parsedQuantity = Integer.parseInt(String.valueOf(quantityField.getText()));
							increasedQuantity = parsedQuantity + 1;
							quantityField.setText(String.valueOf(increasedQuantity));
						}
						if(quantityField.getText().toString().equals("99"))
						{
							quantityField.setText(String.valueOf(99));
							return;
						}
					}
				}
			});

			reduceButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) 
				{
					// Confirm is on only with a part chosen and the quantity not "0" or "00".
					if(partSpinner.getSelectedItemPosition() > 0 && !quantityField.getText().toString().equals("0") && !quantityField.getText().toString().equals("00"))
						confirmButton.setEnabled(true);
					else confirmButton.setEnabled(false);
					if(StringUtil.isBlank(quantityField.getText().toString()))
						quantityField.setText(Integer.toString(1));
					else 
					{
						// Only quantities from 2 to 99 go down by one, so 2 becomes 1 and 1 stays
						// 1; a blank field becomes 1.
						parsedQuantityDown = Integer.parseInt(String.valueOf(quantityField.getText()));
						//Only reduce while the quantity is above 1
						if(parsedQuantityDown <= 99 && parsedQuantityDown > 1)
						{
							reducedQuantity = parsedQuantityDown - 1;
							quantityField.setText(String.valueOf(reducedQuantity));
						}

					}
				}
			});

//******************************QUANTITY FIELD ENDS HERE ********************************************

			decimalQuantityField = (EditText) rootLayout.findViewById(R.id.invoice_addPart_unitValue_decimal_value);
			// Labour quantities start at "1.00"; on focus loss a blank or "0.00" value goes back
			// to "1.00".
			decimalQuantityField.setText("1.00");
			
			decimalQuantityField.setSelection(decimalQuantityField.getText().length());
			decimalQuantityField.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(!hasFocus){
						if(StringUtil.isBlank(decimalQuantityField.getText().toString()) || decimalQuantityField.getText().toString().trim().equals("0.00"))
							decimalQuantityField.setText("1.00");
					}
				}
			});
			
			decimalQuantityField.addTextChangedListener(new TextWatcher() {
				private String lastText = "";
				String formattedText ="";
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

					// All digits are read as one number with two implied decimals: after dropping
					// non-digits, "0125" is parsed as 125 and passed to formatDecimal with 2. The
					// listener is detached while it writes the result back.
					if(!s.toString().equals(lastText)){
						decimalQuantityField.removeTextChangedListener(this);
						String cleanString = s.toString().replaceAll("[^0-9]", "");
						formattedText ="";
						
						if(!StringUtil.isBlank(cleanString)){
							formattedText = StringUtil.formatDecimal(String.valueOf(Long.parseLong(cleanString)), 2);
							lastText = formattedText;
							decimalQuantityField.setText(formattedText);
						}

						// For text longer than five characters the caret goes one before the end;
						// otherwise it goes to the end.
						if(formattedText.length()>5)
							decimalQuantityField.setSelection(formattedText.length()-1);
						else decimalQuantityField.setSelection(formattedText.length());
						decimalQuantityField.addTextChangedListener(this);
					}

					// The confirm check runs on every change and uses the last formatted text, so
					// an empty or "0.00" quantity or no chosen part disables confirm.
					if(formattedText.trim().equals("") || formattedText.equals("0.00"))
						confirmButton.setEnabled(false);
					else if(partSpinner.getSelectedItemPosition() > 0)
						confirmButton.setEnabled(true);
					else confirmButton.setEnabled(false);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,int after) { }

				@Override
				public void afterTextChanged(Editable s) {}
			});
			
			decimalQuantityField.setOnKeyListener(new OnKeyListener() {

				@Override
				public boolean onKey(View view, int keyCode, KeyEvent event) {
					//Blocks a leading 0 in an empty field
					if(StringUtil.isBlank(decimalQuantityField.getText().toString()) && keyCode ==KeyEvent.KEYCODE_0){
						return true;
					}
					return false;
				}
			});

//******************************UNIT PRICE FIELD STARTS HERE ********************************************
			
			InputFilter[] FilterArray2 = new InputFilter[1];
			// Caps the price text at 10 characters, including "$", "," and ".".
			FilterArray2[0] = new InputFilter.LengthFilter(10);

			unitPriceField = (EditText) rootLayout.findViewById(R.id.invoice_addPart_unitPrice);
			unitPriceField.setLongClickable(false);
			unitPriceField.setFilters(FilterArray2);
			unitPriceField.setHint("$0.00");
			// Only digits can be typed; the currency sign, grouping and decimal point come from
			// the watcher.
			unitPriceField.setKeyListener(new NumberKeyListener() {

				@Override
				protected char[] getAcceptedChars() {
					char[] char_array = "0123456789".toCharArray();
					return char_array;
				}

				@Override
				public int getInputType() {
					return InputType.TYPE_CLASS_PHONE;
				}

			});
			
			unitPriceField.addTextChangedListener(new TextWatcher() {
				String lastText = "";
				private String formattedText="";
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
					// Text equal to the watcher's own last output is skipped, so its setText does
					// not loop.
					if(!s.toString().equals(formattedText)){
						unitPriceField.removeTextChangedListener(this);
						// Removes the currency sign, "$", "," and "." so the digits are read as cents: "$12.34"
						// followed by a typed 5 becomes 12345, shown as "$123.45".
						String cleanString = s.toString().replace(UserSettings.getStringOrDefault("currency", "$"), "").replaceAll("[$,.]", "");
						double parsedString=0.00;
						lastText="";
						
						// A blank field becomes "0" and shows "$0.00".
						if(StringUtil.isBlank(cleanString))
							cleanString="0";
						
						if(!StringUtil.isBlank(cleanString)){
							parsedString = Double.parseDouble(cleanString);
							// The digits are read as cents and formatted in US currency style:
							// 123456 becomes 1234.56, shown as "$1,234.56".
							lastText = NumberFormat.getCurrencyInstance(Locale.US).format(parsedString / 100.0);
							formattedText = lastText;
							unitPriceField.setText(lastText);
						}
						
						// For text longer than 10 characters the caret goes one before the end;
						// otherwise it goes to the end.
						if(lastText.length()>10)
							unitPriceField.setSelection(lastText.length()-1);
						else 
							unitPriceField.setSelection(lastText.length());
								
						unitPriceField.addTextChangedListener(this);
					}
					
					priceUpdatedProgrammatically = false;
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

				@Override
				public void afterTextChanged(Editable s) { }
			});
			
			unitPriceField.setOnFocusChangeListener(new OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// On focus the caret moves to the end, where new digits are appended.
					if(hasFocus){
						unitPriceField.setSelection(unitPriceField.getText().length());
						userEdited = true;
					}
				}
			});
			
			unitPriceField.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(final View v, final MotionEvent event) {
					// As with the tax field, the caret move is delayed 100 ms so it runs after the
					// touch, and the touch is not consumed.
					v.postDelayed(new Runnable() {
						@Override
						public void run() {
							unitPriceField.setSelection(unitPriceField.getText().length());
						}
					}, 100);
					return false;
				}
			});

			//******************************UNIT PRICE FIELD ENDS HERE ********************************************
			
			barcodeButton.setVisibility(View.GONE);

			setLabelText(R.id.invoice_addPart_searchCategoryLabel, "invoices.part.fields.header");
			setLabelText(R.id.invoice_addPart_unitPriceLabel, "invoices.unitPrice.field.title");
			setLabelText(R.id.invoice_addPart_quantityLabel, "invoices.quantity.field.title");
			setLabelText(R.id.invoice_addPart_quantity_decimal_Label, "invoices.quantity.field.title");

			String quickSearchTextLabel = null;
			// The search label mentions scanning only when the barcode setting is not "0".
			if(!UserSettings.getStringOrDefault("device.barcode", "0").equals("0")) {
				quickSearchTextLabel = "invoices.part.searchScan";
			} else {
				quickSearchTextLabel = "invoices.part.search";
			}

			setLabelText(R.id.invoice_addPart_quickSearchLabel, quickSearchTextLabel);

			// The same view as quickSearchField, cast to AutoCompleteTextView so it can show
			// suggestions.
			final AutoCompleteTextView mEditView = (AutoCompleteTextView) rootLayout.findViewById(R.id.invoice_addPart_quickSearch);
			//Placeholder text for the quick search view
			String quickSearchText = TextResources.getInstance().getText("invoices.part.search.placeholder");
			mEditView.setHint(quickSearchText);
			
			quickSearchField.setOnFocusChangeListener(new OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus){
						// The barcode button is shown only while quick search has focus and the
						// barcode setting is not "0".
						if(!UserSettings.getStringOrDefault("device.barcode", "0").equals("0"))
							barcodeButton.setVisibility(View.VISIBLE);
						else barcodeButton.setVisibility(View.GONE);
					}
					else barcodeButton.setVisibility(View.GONE);
				}
			});
			searchAdapter = new ArrayAdapter<String>(context, R.layout.auto_complete_text_view);
			mEditView.setAdapter(searchAdapter); 
			
			quickSearchField.addTextChangedListener(new TextWatcher() {
				private String lastText = "";

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

					if(!s.toString().equals(lastText)){
						// A search runs only from 3 characters on; shorter text leaves the
						// previous suggestions.
						if(s.toString().length() >= 3){
							String str = s.toString();
		 					SortableList<Part> searchResult = Part.searchPartsByCategory(str, categoryIds);
 							if(searchResult !=null && searchResult.size() > 0){
 								searchResults = null;
 								searchResults = new SortableList<String>();
	 							for(int i = 0; i<searchResult.size(); i++){
		 							Part result = searchResult.get(i);
		 							String pName = result.getName();
		 							String pDescription = result.getDescription();
			 							// Each result adds its name if the name contains the
			 							// query, ignoring case, else its description if that does;
			 							// e.g. query "bol" adds name "Bolt M6", or the description
			 							// "for bolts" of a part named "Washer".
			 							if(pName.toLowerCase().contains(str.toLowerCase())){
			 								searchResults.add(pName);
			 							}
			 							else if(pDescription.toLowerCase().contains(str.toLowerCase())){
			 								searchResults.add(pDescription);
			 							}
	 								}

 								// Suggestions are sorted without regard to case and replace the
 								// adapter's previous contents.
 								Collections.sort(searchResults, String.CASE_INSENSITIVE_ORDER);
 								searchAdapter.clear();
 								for(int j = 0; j < searchResults.size(); j++)
 									searchAdapter.add(searchResults.get(j));

 								mEditView.setAdapter(searchAdapter);
 								searchAdapter.notifyDataSetChanged();
	 						  }
		 					}
	 					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,	int after) { }

				@Override
				public void afterTextChanged(Editable s) { }
			});
			
			mEditView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos,long id) {
					selectedSearchText = searchAdapter.getItem(pos).toString();
					// The part is looked up by the chosen text and its position in the suggestion
					// list; its category then decides the spinner position.
					selectedPart = Part.findPartByName(selectedSearchText, pos);
					selectedCategory = PartCategory.findPartCategory(selectedPart.getCategoryId());
						
					if(categories.contains(selectedCategory)){
						int catPos = categories.indexOf(selectedCategory);
						// Spinner position is the list index plus 1, because row 0 is the header.
						categoryPosition = catPos + 1;
						categorySpinner.setSelection(categoryPosition, true);
							
						String unitPriceString  = String.valueOf(selectedPart.getUnitPrice());		
						// Price and tax are filled from the part using padCurrency, getPriceSuffix
						// and padTaxRate; the watchers then reformat that text from its digits.
						priceUpdatedProgrammatically = true;
						unitPriceString = padCurrency(unitPriceString);
						unitPriceField.setText("$"+unitPriceString + getPriceSuffix(unitPriceString));

						String taxRate = String.valueOf(selectedPart.getTaxRate());			
						taxRateField.setText(padTaxRate(taxRate));
						
						refreshFilteredParts();
						buildPartLists(filteredParts);

						if(getPartNames().contains(selectedPart.getName())){
							// partIds holds the integer part ids after its header entry, so the
							// part's id gives its spinner position.
							partPosition = partIds.indexOf(selectedPart.getId());
							partAdapter.clear();
							for(int i=0; i < partNames.size(); i++)
								partAdapter.add(partNames.get(i));

							partSpinner.setAdapter(partAdapter);
							partSpinner.setSelection(partPosition, true);
						}
					}
					hideKeyboard();
				}
			 });
		}else {
			// Without a related job the page shows nothing; saveLabourCost navigates straight
			// back.
			saveLabourCost();
			return rootLayout;
		}

		if(addMode){

			// Only the header exists, so the spinner shows a "no category" message and is
			// disabled.
			if(getCategoryNames().size() <= 1){
				categoryAdapter.clear();
				String partNotAvailableCategory = TextResources.getInstance().getText("invoices.part.no.part.category.available");
				categoryAdapter.add(partNotAvailableCategory);
				categorySpinner.setAdapter(categoryAdapter);
				categoryPosition = 0;
				categorySpinner.setSelection(0, true);
				categorySpinner.setEnabled(false);
				categorySpinner.getSelectedView().setEnabled(false);
			}

			categorySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
					
					// Picking a different category clears quick search text left from an earlier
					// choice.
					if(position!=categoryPosition)
						quickSearchField.setText("");	
					categoryPosition = position;
					refreshFilteredParts();

					// The header row resets the selection and fields, disables confirm and
					// disables the part spinner.
					if(categoryPosition == 0){
						selectedCategory = null;
						selectedPart = null;
						partPosition = 0;
						quickSearchField.setText("");
						unitPriceField.setText("");
						confirmButton.setEnabled(false);
						if(getPartNames().size() <=1){
							partAdapter.clear();
							partAdapter.add(partHeader);
							partSpinner.setAdapter(partAdapter); 
						}
						
						partSpinner.setSelection(partPosition, true);
						setPartSpinnerEnabled(false);
					}else {
							partSpinner.setEnabled(true);
							// Parts for the new category fill the adapter; when the category has
							// none, the single row shows the "no part available" text.
							buildPartLists(filteredParts);
							partAdapter.clear();

							for(int i=0; i < getPartNames().size(); i++)
								partAdapter.add(partNames.get(i));

							if(getPartNames().size() <=1){
								partAdapter.clear();
								String partNotAvailablePart = TextResources.getInstance().getText("invoices.part.no.part.available");
								String partText = categoryPosition==0 ? partHeader:partNotAvailablePart;
								partAdapter.add(partText);
								partPosition = 0;
							}

							partSpinner.setAdapter(partAdapter);
							partSpinner.setSelection(partPosition, true);
							
							// A suggestion chosen in quick search is selected by name here, and
							// the saved text is cleared so later category changes use the normal
							// flow.
							if(!StringUtil.isBlank(selectedSearchText)){
								partSpinner.setSelection(partAdapter.getPosition(selectedPart.getName()));
								selectedSearchText="";
							}
					}
					// Runs after refreshFilteredParts has set selectedCategory, so the right
					// quantity row is shown.
					updateQuantityVisibility();
		        }

				@Override
				public void onNothingSelected(AdapterView<?> view) { }
			});
			
			partSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
					String partSpinnerText = partNames.get(partSpinner.getSelectedItemPosition());

					// Quick search is cleared only when the chosen part differs from the text
					// typed there.
					if(position!=partPosition && !partSpinnerText.equalsIgnoreCase(quickSearchField.getText().toString())){
						quickSearchField.setText("");
					}
					partPosition = position;
					if(partPosition>0){
						confirmButton.setEnabled(true);

						if(selectedCategory != null){
							int sRegionID = selectedCategory.getId();
							// The spinner position indexes partIds, whose entries after the header
							// are Integer ids.
							int partID = (Integer) partIds.get(partSpinner.getSelectedItemPosition());
							selectedPart = selectedCategory.getPart(sRegionID, partID);
						}

						String unitPriceString  = String.valueOf(selectedPart.getUnitPrice());			
						unitPriceString = padCurrency(unitPriceString);			
						unitPriceField.setText("$"+unitPriceString + getPriceSuffix(unitPriceString));

						String taxRate = String.valueOf(selectedPart.getTaxRate());			
						taxRateField.setText(padTaxRate(taxRate));
						
						// Choosing a part resets both quantities to their defaults.
						decimalQuantityField.setText("1.00");
						quantityField.setText("1");
						
						priceUpdatedProgrammatically = true;
					}else{
						// The header row puts price, tax and quantities back to defaults; the part
						// spinner stays enabled only when a category is chosen and has parts.
						unitPriceField.setText("$0.00");
						taxRateField.setText("0.000%");
						decimalQuantityField.setText("1.00");
						quantityField.setText("1");
						
						if(categorySpinner.getSelectedItemPosition() == 0 || getPartNames().size() <=1)
							setPartSpinnerEnabled(false);
						else setPartSpinnerEnabled(true);
						
						confirmButton.setEnabled(false);
					}
					// Each call ends with partPosition at 0, so the next call compares the new
					// position against 0.
					partPosition = 0;
				}

				@Override
				public void onNothingSelected(AdapterView<?> view) { }
			});

			// Add mode starts with only the header in the part spinner.
			partAdapter.add(partHeader);
			partSpinner.setAdapter(partAdapter);
			updateQuantityVisibility();
		}
		else if(editingPart != null){
			//editing part
			quickSearchField.setEnabled(false);
			categoryAdapter.clear();
			categoryAdapter.add(categoryHeader);
			categoryAdapter.add(editingPart.getCategoryName());
			categorySpinner.setAdapter(categoryAdapter);
			categorySpinner.setSelection(1);
			categorySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
					categorySpinner.setEnabled(false);
					categorySpinner.getSelectedView().setEnabled(false);
				}

				@Override
				public void onNothingSelected(AdapterView<?> viewContext) { }
			});
			
			partAdapter.clear();
			partAdapter.add(partHeader);
			partAdapter.add(editingPart.getPartName());
			partSpinner.setAdapter(partAdapter); 
			partSpinner.setSelection(1);
			partSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,	int position, long id) {
					partSpinner.setEnabled(false);
					partSpinner.getSelectedView().setEnabled(false);
				}

				@Override
				public void onNothingSelected(AdapterView<?> viewContext) { }
			});
			
			// The stored price is padded and cut to its digits; StringUtil.formatCurrency then
			// formats that whole number and the result is padded again.
			String unitPriceString  = String.valueOf(editingPart.getUnitPrice());			
			unitPriceString = padCurrency(unitPriceString);
			String labourUnbKey= unitPriceString.replaceAll("[^0-9]", "");

			if(!StringUtil.isBlank(labourUnbKey)){
				unitPriceString = StringUtil.formatCurrency(String.valueOf(Long.parseLong(labourUnbKey)));
				unitPriceString = padCurrency(unitPriceString);
			}

			// The price watcher reformats this text from its digits when it is set.
			priceUpdatedProgrammatically = true;
			unitPriceField.setText(unitPriceString);
			String taxRateEditing = String.valueOf(editingPart.getTaxRate());			
			taxRateEditing = padTaxRate(taxRateEditing);
			taxRateField.setText(taxRateEditing);
			
			Double quantity =editingPart.getQuantity();

			// Labour quantities use DecimalFormat "#.00" (2.5 gives "2.50"); other parts show the
			// whole-number part of the quantity, so 3.0 gives "3".
			if(editingPart.isLabour()){
				DecimalFormat df = new DecimalFormat("#.00");
				String formattedDecimal = df.format(quantity);
				decimalQuantityField.setText(formattedDecimal);
				quantityLayout.setVisibility(View.GONE);
				decimalQuantityLayout.setVisibility(View.VISIBLE);				

			}else{
				quantityField.setText(Integer.toString(quantity.intValue()));
				quantityLayout.setVisibility(View.VISIBLE);
				decimalQuantityLayout.setVisibility(View.GONE);
			}
		}

		return rootLayout;
	}

	/**
	 * Undoes onShow: removes the keyboard listener, stops receiving sync results and puts the
	 * window back to pan mode for the soft keyboard.
	 */
	@Override
	public void onHide() {
		super.onHide();
		if(keyboardListener != null) {
			final View activityRootView = NativeActivity.instance.findViewById(android.R.id.content);
			activityRootView.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardListener);
			keyboardListener=null;
	    }
		ServiceManager.getInstance().getGpsService().removeResultListener(this);
		NativeActivity.instance.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	/**
	 * Resets partNames and partIds to the header only and computes filteredParts for
	 * categoryPosition; with no categories or position 0 it leaves filteredParts null, which
	 * buildPartLists reads as an empty list.
	 */
	public void refreshFilteredParts(){
		filteredParts = null;
		partNames = null;
		partNames = new SortableList<String>();
		partNames.add(partHeader);

		partIds = null;
		partIds = new SortableList<String>();
		partIds.add("-1");

		if(categories != null){
			if(categoryPosition != 0)
				filteredParts = getPartsForPosition(categoryPosition);
		}
	}

	/**
	 * Rebuilds category names and ids with the header and "-1" first, then one entry per category;
	 * categories with blank names are left out of the names, and ids of -1 are left out of the
	 * ids.
	 */
	public void buildCategoryLists(){
		categoryNames = null;
		categoryNames = new SortableList<String>();
		categoryNames.add(categoryHeader);

		categoryIds = null;
		categoryIds = new SortableList<String>();
		categoryIds.add("-1");

		if(categories != null){
			for(int i = 0; i < categories.size(); i++) {

				String sCategory = getCategoryName(categories.get(i));
				if(! StringUtil.isBlank(sCategory))
					categoryNames.add(sCategory);

				int cID = getCategoryId(categories.get(i));
				if(cID!=-1)
					categoryIds.add(cID);
			}
		}
	}

	@Override
	public void onBack() {
		// Back goes through saveLabourCost, which writes any pending labour cost and navigates
		// back.
		userEdited = true;
		saveLabourCost();
	}

	/**
	 * Sets up the keyboard listener once, receives sync results through the GPS service, and
	 * switches the window to resize for the soft keyboard so the fields stay visible.
	 */
	@Override
	public void onShow() {
		super.onShow();

		if(keyboardListener == null) {
			keyboardListener = new KeyboardVisibilityListener();
			NativeActivity.instance.findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
		}
		ServiceManager.getInstance().getGpsService().addResultListener(this);
		NativeActivity.instance.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

	}

	@Override
	public boolean canClose() {
		// The page refuses to close while the keyboard is judged open.
		return !keyboardShown;
	}

	@Override
	public void onBackPressed2() {
		userEdited = true;
		saveLabourCost();
		super.onBackPressed2();
	}
	
	@Override
 	public void onSyncResult(SyncTask.SyncResult result) {
		
		log2.debug("InvoiceAddPartController", "OnChange" );
		
		// When jobs changed and no trip job id is set, the pending labour cost is dropped without
		// being saved and the screen goes back.
		if(result.isJobsChanged() && UserSettings.getInt("invoice.trip.job.id", -1)<=0){
			log2.debug("InvoiceAddPartController", "Selected Job is Deleted");
			relatedJobId = -1;
			UserSettings.removeSetting("invoice.screen.data.labour.cost");
			PageNavigator.getInstance().back();
		}else{
			if(result.isPartsChanged()){
				// After a parts change the OK button either leaves the edit screen through
				// saveLabourCost, when the edited part is reported as related, or rebuilds the add
				// screen.
				DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						if(editMode && editingPart != null) {
							if(editingPart.isRelatedTo(editingPart.getPartId()))
								saveLabourCost();
						}else if(addMode)
							PageNavigator.getInstance().refresh();
						dialog.dismiss();
					}
				};

				ConfirmDialog builder = new ConfirmDialog("invoices.part.updated.title", result.getMessage(), "confirm.ok", onOk);
				builder.setErrorIcon();
				builder.setFullWidth(true);
				builder.setDismissOnTouchOutside(true);
				PageNavigator.getInstance().showDialog(builder);
			}
			
			if(result.isPartCategoriesChanged()){
				// A category change rebuilds only the add screen; the edit screen keeps its fixed
				// values.
				if(!editMode && addMode)
					PageNavigator.getInstance().refresh();
			}
		}
	}
}
