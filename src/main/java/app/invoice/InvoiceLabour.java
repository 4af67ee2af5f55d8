/*
 * Describes the invoice-header table to the persistence layer and wraps one row of it. The static
 * block registers a single column group under key "0" and builds DESCRIPTOR from it, and every
 * constructor hands that descriptor to Record. The getters read columns by name, getTotalCost adds
 * three stored amounts, and findInvoices asks the polling service's store for the headers of one
 * job.
 */
package app.invoice;

import java.util.Locale;

import app.collect.EnumerableMap;
import app.collect.SortableList;
import app.di.ServiceManager;
import persistence.Column;
import persistence.Condition;
import persistence.ObjectType;
import persistence.Record;

/**
 * Invoice header for one job: the labour, tax and parts totals and the comment. Its lines are
 * InvoicePart rows holding this invoice's id in INVOICE_ID.
 */
public class InvoiceLabour extends Record {

	private static final EnumerableMap FIELDS = new EnumerableMap();
	public static final ObjectType DESCRIPTOR;

	static {
		FIELDS.put(Integer.toString(0), new Column[] {
				new Column("INVOICE_ID", (byte) 2, 1),
				new Column("RELATED_JOB_ID", (byte) 2),
				new Column("LABOUR_COST", (byte) 3),
				new Column("TOTAL_TAX", (byte) 3),
				new Column("TOTAL_PARTS_COST", (byte) 3),
				new Column("COMMENTS", (byte) 7) });
		// DESCRIPTOR is built only after FIELDS is filled, because the static block runs top to
		// bottom; every constructor and query in this class depends on it.
		DESCRIPTOR = new ObjectType("InvoiceLabour", FIELDS, InvoiceLabour.class);
	}

	public InvoiceLabour() {
		super(DESCRIPTOR);
	}

	public InvoiceLabour(int id, int jobId) {
		super(DESCRIPTOR);
		setInt("INVOICE_ID", id);
		setInt("RELATED_JOB_ID", jobId);
	}

	public int getId() {
		return getInt("INVOICE_ID");
	}

	public int getRelatedJobId() {
		return getInt("RELATED_JOB_ID");
	}

	/** The job the invoice was started for, as the device knows it (its client job id). */
	public int getClientJobId() {
		return getInt("RELATED_JOB_ID");
	}

	public double getLabourCost() {
		return getDouble("LABOUR_COST");
	}

	public double getTotalTax() {
		return getDouble("TOTAL_TAX");
	}

	public double getTotalPartsCost() {
		return getDouble("TOTAL_PARTS_COST");
	}

	public double getTotalCost() {
		// Adds the stored header columns, not the lines: parts 40.00, labour 55.00 and tax 7.60
		// give 102.60.
		return getTotalPartsCost() + getLabourCost() + getTotalTax();
	}

	public String getComments() {
		return (String) getObject("COMMENTS");
	}

	/**
	 * An amount as the server takes it: two decimals, a dot, no currency sign or grouping, so
	 * "12.5" becomes "12.50". Blank or unreadable text is "0.00".
	 */
	public String formatAmount(String amount) {
		// Dollar signs and commas are stripped before parsing, so "$1,234.5" is read as 1234.5 and
		// printed as "1234.50"; Locale.US keeps the dot as the decimal separator whatever the
		// device locale is.
		return String.format(Locale.US, "%.2f", Record.toDouble(amount == null ? "" : amount.replace("$", "").replace(",", "").trim()));
	}

	/** The invoices started for the given job. */
	public static SortableList findInvoices(int jobId) {
		return ServiceManager.getInstance().getPollingService().queryAll(DESCRIPTOR, new Condition("RELATED_JOB_ID", 1, new Integer(jobId)));
	}
}
