/*
 * Walks the invoice screens: choosing a job, and adding parts by category, quick search or
 * barcode. It also covers quantity and part-count limits, editing and deleting parts, a second
 * currency, the comment field and submitting while offline. Screens are reached from the home tile
 * and driven through clicks, static widgets of InvoiceController and instance fields of
 * InvoiceAddPartController. The @Before method clears the static invoice so each test starts
 * without one. Totals are read as one string of four amounts: parts, labour, tax and total. The
 * submit test stops the CommunicationService, submits, restarts it, then checks the invoice
 * element in the bridge's store and the job's flag in the database.
 */
package app.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import app.di.ServiceManager;
import app.job.Job;
import app.resources.TextResources;
import app.util.UserSettings;
import com.brasatix.device.AppTestBase;
import com.brasatix.device.ui.PageNavigator;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class InvoiceTest extends AppTestBase {

	/** The screen keeps its invoice in a static, which a new app process starts without. */
	@Before
	public void forgetInvoice() {
		InvoiceController.invoice = null;
	}

	/** From home: Invoices, the job picker, then the job with this reference. */
	protected InvoiceController openInvoiceFor(String jobRef) throws Exception {
		loginToHome();
		waitFor("home tiles", () -> visibleTexts().contains("Invoices"));
		click("Invoices");
		waitForScreen(InvoiceController.class);
		((InvoiceController) topController()).relatedJobButton.performClick();
		waitFor("job list", () -> visibleTexts().contains(jobRef));
		clickRow(jobRef);
		// clickRow does not wait, so this waits until the picker has returned to InvoiceController
		// and the static invoice is set.
		waitFor("invoice for " + jobRef, () -> topController() instanceof InvoiceController && InvoiceController.invoice != null);
		return (InvoiceController) topController();
	}

	protected InvoiceAddPartController openAddPart() throws Exception {
		click("Add Part");
		waitForScreen(InvoiceAddPartController.class);
		return (InvoiceAddPartController) topController();
	}

	/** Picks category and part by spinner position, as the user does on the add-part screen. */
	protected void pick(InvoiceAddPartController add, int category, int part) throws Exception {
		// Choosing a category loads its parts. The wait for count > part ensures the position
		// exists before it is selected.
		add.categorySpinner.setSelection(category);
		waitFor("parts of category", () -> add.partSpinner.getCount() > part);
		add.partSpinner.setSelection(part);
		// A selected part together with an enabled confirm button shows that the screen accepted
		// the choice.
		waitFor("part chosen", () -> add.selectedPart != null && add.confirmButton.isEnabled());
	}

	/** Adds the part (quantity set with the + button) and waits for the invoice screen. */
	protected void addGaskets(int plusClicks) throws Exception {
		InvoiceAddPartController add = openAddPart();
		// Category 1, part 1 is the gasket kit at $10.00. With n plus clicks the quantity becomes
		// n + 1, so addGaskets(0) gives 1x and addGaskets(1) gives 2x.
		pick(add, 1, 1);
		for (int i = 0; i < plusClicks; i++) {
			add.increaseButton.performClick();
		}
		click("Add");
		waitForScreen(InvoiceController.class);
	}

	protected String totals() {
		// Example result: "$20.00 $67.50 $1.60 $89.10", that is, parts, labour, tax and total
		// joined by single spaces.
		return InvoiceController.totalPartsCostField.getText() + " " + InvoiceController.labourCostField.getText() + " "
				+ InvoiceController.totalTaxField.getText() + " " + InvoiceController.totalCostField.getText();
	}

	/** Clicks the list row showing the label, as a tap on it does. */
	protected void clickRow(String label) {
		View view = findByText(activity.getWindow().getDecorView(), label);
		assertNotNull("no row shows " + label, view);
		while (!(view.getParent() instanceof AdapterView)) {
			view = (View) view.getParent();
		}
		AdapterView<?> list = (AdapterView<?>) view.getParent();
		int position = list.getPositionForView(view);
		list.performItemClick(view, position, list.getItemIdAtPosition(position));
		// Running the main looper applies the click's posted work before returning, although a
		// screen change may still need waitFor.
		ShadowLooper.idleMainLooper();
	}


	protected String dialogMessage() {
		PageNavigator nav = PageNavigator.getInstance();
		// Returns null unless a dialog is showing with a request. A waitFor comparing the expected
		// text with equals therefore stays false until the dialog appears.
		return nav.dialog != null && nav.dialog.isShowing() && nav.dialogRequest != null ? nav.dialogRequest.getMessage() : null;
	}

	protected static String text(String key) {
		return TextResources.getInstance().getText(key);
	}

	@Test
	public void startInvoiceRefusesJobAlreadyInvoiced() throws Exception {
		loginToHome();
		waitFor("home tiles", () -> visibleTexts().contains("Invoices"));
		click("Invoices");
		waitForScreen(InvoiceController.class);
		// No job yet: nothing can be added or submitted.
		assertFalse(InvoiceController.submitButton.isEnabled());
		assertFalse(InvoiceController.addPartButton.isEnabled());
		((InvoiceController) topController()).relatedJobButton.performClick();
		waitFor("job list", () -> visibleTexts().contains("JOB-1001"));
		// JOB-1001 came from the server already on an invoice (IP=1).
		clickRow("JOB-1001");
		waitFor("refusal", () -> text("invoices.job.select.error").equals(dialogMessage()));
		// The refusal keeps the job picker on top instead of returning to the invoice screen.
		assertFalse(topController() instanceof InvoiceController);
		click("OK");
		// After the dialog is dismissed, a job that is not yet invoiced is accepted.
		clickRow("JOB-1002");
		waitFor("invoice for JOB-1002", () -> topController() instanceof InvoiceController && InvoiceController.invoice != null);
		assertEquals(1002, InvoiceController.invoice.getRelatedJobId());
		assertTrue(visibleTexts().contains("JOB-1002 - Quarterly inspection"));
		assertTrue(InvoiceController.addPartButton.isEnabled());
	}

	@Test
	public void partByCategoryAndLabourGiveTotals() throws Exception {
		openInvoiceFor("JOB-1002");
		addGaskets(1);
		waitFor("part row", () -> visibleTexts().contains("Gasket kit") && visibleTexts().contains("2x"));
		assertTrue(visibleTexts().contains("$10.00/unit"));
		// Labour takes a decimal quantity: digits typed 1,5,0 read 1.50 hours.
		InvoiceAddPartController add = openAddPart();
		// Category 2, part 1 is labour. It takes decimal quantities, so the decimal layout
		// replaces the whole-number one.
		pick(add, 2, 1);
		assertEquals(View.VISIBLE, add.decimalQuantityLayout.getVisibility());
		assertEquals(View.GONE, add.quantityLayout.getVisibility());
		add.decimalQuantityField.setText("150");
		assertEquals("1.50", add.decimalQuantityField.getText().toString());
		click("Add");
		waitForScreen(InvoiceController.class);
		waitFor("labour row", () -> visibleTexts().contains("1.50x"));
		// Parts 2 x 10.00, labour 1.5 x 45.00, tax 8% of the parts only (labour rate 0).
		assertEquals("$20.00 $67.50 $1.60 $89.10", totals());
		assertTrue(InvoiceController.submitButton.isEnabled());
	}

	@Test
	public void partByQuickSearchNeedsThreeCharacters() throws Exception {
		openInvoiceFor("JOB-1002");
		InvoiceAddPartController add = openAddPart();
		add.quickSearchField.setText("ga");
		// Idling lets any filtering run, so the zero count shows that two characters give no
		// suggestions.
		ShadowLooper.idleMainLooper();
		assertEquals(0, add.searchAdapter.getCount());
		// Part numbers match as well, and are then what the suggestion shows.
		add.quickSearchField.setText("SL-1");
		waitFor("suggestion by number", () -> add.searchAdapter.getCount() == 1 && "SL-10".equals(add.searchAdapter.getItem(0)));
		add.quickSearchField.setText("gask");
		waitFor("suggestion", () -> add.searchAdapter.getCount() == 1 && "Gasket kit".equals(add.searchAdapter.getItem(0)));
		AutoCompleteTextView search = (AutoCompleteTextView) add.quickSearchField;
		// Calls the suggestion list's listener directly for position 0, as choosing the first
		// suggestion would; the views passed are null.
		search.getOnItemClickListener().onItemClick(null, null, 0, 0);
		waitFor("part chosen", () -> "Gasket kit".equals(add.partSpinner.getSelectedItem()));
		// Choosing the suggestion also sets the category and the unit price of the part.
		assertEquals("Seals", add.categorySpinner.getSelectedItem());
		assertEquals("$10.00", add.unitPriceField.getText().toString());
		click("Add");
		waitForScreen(InvoiceController.class);
		waitFor("part row", () -> visibleTexts().contains("Gasket kit"));
		// One gasket kit: 10.00 plus 8% tax of 0.80 gives 10.80.
		assertEquals("$10.00 $0.00 $0.80 $10.80", totals());
	}

	@Test
	public void partByBarcodeAndUnknownBarcode() throws Exception {
		openInvoiceFor("JOB-1002");
		// With device.barcode set to 1, the scan button shows once the search field has focus.
		UserSettings.setString("device.barcode", "1");
		InvoiceAddPartController add = openAddPart();
		add.quickSearchField.requestFocus();
		waitFor("scan button", () -> add.barcodeButton.getVisibility() == View.VISIBLE);
		click("Scan");
		// The scan result goes straight to the service returned by getLocationService. 999999
		// matches no part and opens the error dialog; 400200 selects the gasket kit.
		ServiceManager.getInstance().getLocationService().onScanResult("999999");
		waitFor("no match", () -> text("invoices.addParts.error").equals(dialogMessage()));
		click("OK");
		click("Scan");
		ServiceManager.getInstance().getLocationService().onScanResult("400200");
		waitFor("scanned part", () -> "Gasket kit".equals(add.partSpinner.getSelectedItem()) && add.confirmButton.isEnabled());
		click("Add");
		waitForScreen(InvoiceController.class);
		waitFor("part row", () -> visibleTexts().contains("Gasket kit"));
	}

	@Test
	public void quantityStaysWithinOneAndNinetyNine() throws Exception {
		openInvoiceFor("JOB-1002");
		InvoiceAddPartController add = openAddPart();
		pick(add, 1, 1);
		// Reducing at 1 keeps 1, and two increases from 98 stop at 99.
		add.reduceButton.performClick();
		assertEquals("1", add.quantityField.getText().toString());
		add.quantityField.setText("98");
		add.increaseButton.performClick();
		add.increaseButton.performClick();
		assertEquals("99", add.quantityField.getText().toString());
		click("Add");
		waitForScreen(InvoiceController.class);
		waitFor("part row", () -> visibleTexts().contains("99x"));
	}

	@Test
	public void twentiethPartIsTheLast() throws Exception {
		openInvoiceFor("JOB-1002");
		int invoiceId = InvoiceController.invoice.getId();
		// Nineteen parts inserted straight into the database plus one added through the screen
		// make twenty.
		for (int i = 0; i < 19; i++) {
			InvoicePart part = new InvoicePart(900 + i, invoiceId);
			part.setObject("PARTS_CATALOG_NAME", "Pump seal 10 mm");
			part.setInt("PARTS_CATALOG_ID", 91);
			part.setObject(" QUANTITY", 1.0);
			part.setDouble(" UNIT_PRICE", 12.5);
			ServiceManager.getInstance().getPollingService().insertRecord(part);
		}
		addGaskets(0);
		waitFor("twenty rows", () -> InvoiceController.partsListView.getAdapter().getCount() == 20);
		click("Add Part");
		// A twenty-first Add Part shows the limit message and stays on the invoice screen.
		waitFor("limit message", () -> text("invoice.error.add.part.maxlimit").equals(dialogMessage()));
		assertTrue(topController() instanceof InvoiceController);
	}

	@Test
	public void editAndDeleteAPart() throws Exception {
		openInvoiceFor("JOB-1002");
		addGaskets(0);
		waitFor("part row", () -> visibleTexts().contains("1x"));
		// Clicking the row's part name opens the add-part screen in edit mode for that part.
		click("Gasket kit");
		waitForScreen(InvoiceAddPartController.class);
		InvoiceAddPartController edit = (InvoiceAddPartController) topController();
		assertTrue(edit.editMode);
		edit.increaseButton.performClick();
		edit.increaseButton.performClick();
		// 1 + 2 clicks give quantity 3: 3 × 10.00 = 30.00, tax 2.40 and total 32.40.
		click("Update");
		waitForScreen(InvoiceController.class);
		waitFor("edited row", () -> visibleTexts().contains("3x"));
		assertEquals(1, InvoiceController.partsListView.getAdapter().getCount());
		assertEquals("$30.00 $0.00 $2.40 $32.40", totals());
		View row = InvoiceController.partsListView.getChildAt(0);
		// The row's delete button removes the part from the database as well as the list. With no
		// parts left, the totals read zero and Submit is disabled.
		row.findViewById(com.brasatix.ffm.R.id.part_row_deletePartButton).performClick();
		waitFor("no parts", () -> visibleTexts().contains(text("invoices.part.no.parts.added")));
		assertEquals(0, ServiceManager.getInstance().getPollingService().queryAll(InvoicePart.DESCRIPTOR).size());
		assertEquals("$0.00 $0.00 $0.00 $0.00", totals());
		assertFalse(InvoiceController.submitButton.isEnabled());
	}

	@Test
	public void amountsInAnotherCurrencyAddUpAndEdit() throws Exception {
		openInvoiceFor("JOB-1002");
		// Set after the invoice is open, the symbol is already in use by the time the totals are
		// next shown.
		UserSettings.setString("currency", "\u20ac");
		addGaskets(0);
		waitFor("part row", () -> visibleTexts().contains("1x"));
		assertEquals("\u20ac10.00 \u20ac0.00 \u20ac0.80 \u20ac10.80", totals());
		assertTrue(InvoiceController.submitButton.isEnabled());
		// The edit screen shows the unit price with the symbol and reads it back on Update.
		click("Gasket kit");
		waitForScreen(InvoiceAddPartController.class);
		((InvoiceAddPartController) topController()).increaseButton.performClick();
		click("Update");
		waitForScreen(InvoiceController.class);
		waitFor("edited row", () -> visibleTexts().contains("2x"));
		assertEquals("\u20ac20.00 \u20ac0.00 \u20ac1.60 \u20ac21.60", totals());
	}

	@Test
	public void commentOnlyInModeOneAndAtMost2000Characters() throws Exception {
		openInvoiceFor("JOB-1002");
		// Without job.invoice.comment set to 1 the comment area is invisible. Once it is set, the
		// area is visible after returning from adding a part.
		assertEquals(View.INVISIBLE, InvoiceController.commentLayout.getVisibility());
		UserSettings.setString("job.invoice.comment", "1");
		addGaskets(0);
		assertEquals(View.VISIBLE, InvoiceController.commentLayout.getVisibility());
		StringBuilder longText = new StringBuilder();
		for (int i = 0; i < 2100; i++) {
			longText.append('c');
		}
		// The field keeps only the first 2000 of the 2100 characters.
		InvoiceController.commentField.setText(longText);
		assertEquals(2000, InvoiceController.commentField.getText().length());
	}

	@Test
	public void submitSendsInvoiceToServerAndMarksJob() throws Exception {
		// Set before the invoice opens, so the comment field is in use and COMM carries the text.
		UserSettings.setString("job.invoice.comment", "1");
		openInvoiceFor("JOB-1002");
		addGaskets(1);
		waitFor("part row", () -> visibleTexts().contains("2x"));
		InvoiceController.commentField.setText("Seal replaced");
		// Submitted while offline, and sent after a restart with the time of the submit.
		final app.comm.CommunicationService comm = ServiceManager.getInstance().getGpsService();
		// Stopping the service keeps the invoice queued as a DispatchMessage until the restart.
		comm.stop();
		waitFor("communication stopped", () -> !comm.isActive());
		InvoiceController.submitButton.performClick();
		java.util.Date submitted = null;
		// Reads the TIME_STAMP of the MDM2043 row; if several rows match, the last one wins.
		for (Object queued : ServiceManager.getInstance().getPollingService().queryAll(app.comm.DispatchMessage.descriptor)) {
			if (((app.comm.DispatchMessage) queued).getMessageTypeId().startsWith("MDM2043")) {
				submitted = ((app.comm.DispatchMessage) queued).getDate("TIME_STAMP");
			}
		}
		// The pause gives the send a later time than the submit, so the DTM check shows that the
		// queued time is sent.
		Thread.sleep(20);
		comm.start();
		comm.connectNow();
		waitFor("invoice at server", () -> bridge.getStore().getElementsByTagName("invoice").getLength() == 1);
		Element sent = (Element) bridge.getStore().getElementsByTagName("invoice").item(0);
		assertEquals("MDM2043", sent.getAttribute("type"));
		assertEquals("1002", sent.getAttribute("JID"));
		assertEquals("Seal replaced", sent.getAttribute("COMM"));
		// 2 × 10.00 = 20.00 plus 8% tax of 1.60 gives 21.60.
		assertEquals("21.60", sent.getAttribute("TC"));
		assertEquals(app.util.DateUtil.formatCompactGmt(submitted), sent.getAttribute("DTM"));
		NodeList lines = sent.getElementsByTagName("PI");
		assertEquals(1, lines.getLength());
		// The single line is the gasket kit: catalog id 93, quantity 2.0 and unit cost 10.0.
		assertEquals("93", ((Element) lines.item(0)).getAttribute("PCID"));
		assertEquals("2.0", ((Element) lines.item(0)).getAttribute("QUN"));
		assertEquals("10.0", ((Element) lines.item(0)).getAttribute("UC"));
		assertFalse(topController() instanceof InvoiceController);
		Job job = (Job) ServiceManager.getInstance().getPollingService().findByKey(Job.JOB_TABLE, 1002);
		// After the submit, the stored job is marked as attached to an invoice.
		assertTrue(job.isAttachedToInvoice());
	}
}
