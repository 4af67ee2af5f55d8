package app.invoice;

import com.brasatix.device.AppTestBase;
import com.brasatix.device.ui.PageNavigator;

import org.junit.Test;

public class InvoiceTest extends AppTestBase {

	/** From home: Invoices, then the job picker, then the job with this reference. */
	protected InvoiceController openInvoiceFor(String jobRef) throws Exception {
		loginToHome();
		waitFor("home tiles", () -> visibleTexts().contains("Invoices"));
		click("Invoices");
		waitForScreen(InvoiceController.class);
		((InvoiceController) topController()).relatedJobButton.performClick();
		waitFor("job list", () -> visibleTexts().contains(jobRef));
		click(jobRef);
		waitForScreen(InvoiceController.class);
		return (InvoiceController) topController();
	}

	protected InvoiceAddPartController openAddPart() throws Exception {
		click("Add Part");
		waitForScreen(InvoiceAddPartController.class);
		return (InvoiceAddPartController) topController();
	}

	protected String dialogMessage() {
		PageNavigator nav = PageNavigator.getInstance();
		return nav.dialog != null && nav.dialog.isShowing() && nav.dialogRequest != null ? nav.dialogRequest.getMessage() : null;
	}

	@Test
	public void probe() throws Exception {
		InvoiceController inv = openInvoiceFor("JOB-1002");
		System.out.println("INV " + visibleTexts());
		InvoiceAddPartController add = openAddPart();
		System.out.println("ADD " + visibleTexts());
		add.categorySpinner.setSelection(1);
		waitFor("parts of category", () -> add.partSpinner.getCount() > 1);
		add.partSpinner.setSelection(1);
		waitFor("price", () -> add.unitPriceField.getText().length() > 0 && add.confirmButton.isEnabled());
		System.out.println("ADD2 " + visibleTexts());
	}
}
