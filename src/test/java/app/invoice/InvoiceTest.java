package app.invoice;

import com.brasatix.device.AppTestBase;

import org.junit.Test;

public class InvoiceTest extends AppTestBase {

	@Test
	public void probe() throws Exception {
		loginToHome();
		waitFor("home tiles", () -> visibleTexts().contains("Invoices"));
		click("Invoices");
		waitForScreen(InvoiceController.class);
		System.out.println("INV " + visibleTexts());
		((InvoiceController) topController()).relatedJobButton.performClick();
		waitFor("job picker", () -> !(topController() instanceof InvoiceController));
		waitFor("jobs", () -> visibleTexts().size() > 3);
		System.out.println("PICK " + topController() + visibleTexts());
	}
}
