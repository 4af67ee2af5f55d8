/*
 * Describes the invoice-line table and wraps one row, with static helpers that cascade deletes
 * down from the catalogue. deleteInvoicesByIds walks each category to its Part rows, deletes each
 * part while gathering its id, and then hands those ids to deleteAlertsByIds, which deletes every
 * line pointing at them. isRelatedTo checks both this line and its catalogue part against the
 * store through the polling service.
 */
package app.invoice;

import app.collect.EnumerableMap;
import app.collect.SortableList;
import app.di.ServiceManager;
import persistence.Column;
import persistence.Condition;
import persistence.ObjectType;
import persistence.PersistenceService;
import persistence.Record;

/**
 * One line of an invoice: a catalogue part (or labour) with its quantity, unit price and tax
 * rate. The quantity and unit price keys carry a leading space; they are written and read that
 * way everywhere.
 */
public class InvoicePart extends Record {

	private static final EnumerableMap FIELDS = new EnumerableMap();
	public static final ObjectType DESCRIPTOR;

	static {
		FIELDS.put(Integer.toString(0), new Column[] {
				new Column("ID", (byte) 2, 1),
				new Column("INVOICE_ID", (byte) 2),
				new Column("PARTS_CATEGORY_NAME", (byte) 7),
				new Column("PARTS_CATALOG_NAME", (byte) 7),
				new Column("PARTS_CATALOG_ID", (byte) 2),
				new Column("IS_LABOUR_PART", (byte) 6),
				new Column(" QUANTITY", (byte) 3),
				new Column(" UNIT_PRICE", (byte) 3),
				new Column("TAX_RATE", (byte) 3) });
		DESCRIPTOR = new ObjectType("InvoicePart", FIELDS, InvoicePart.class);
	}

	public InvoicePart() {
		super(DESCRIPTOR);
	}

	public InvoicePart(int id, int invoiceId) {
		super(DESCRIPTOR);
		setInt("ID", id);
		// INVOICE_ID links the line to its InvoiceLabour header, whose getId reads the same number
		// from that header's INVOICE_ID.
		setInt("INVOICE_ID", invoiceId);
	}

	public int getId() {
		return getInt("ID");
	}

	public int getInvoiceId() {
		return getInt("INVOICE_ID");
	}

	public String getCategoryName() {
		return getString("PARTS_CATEGORY_NAME");
	}

	/** The catalogue name of the part. */
	public String getPartName() {
		return getString("PARTS_CATALOG_NAME");
	}

	public String getName() {
		return getString("PARTS_CATALOG_NAME");
	}

	/** The catalogue id of the part. */
	public int getPartId() {
		return getInt("PARTS_CATALOG_ID");
	}

	public boolean isLabour() {
		return getBoolean("IS_LABOUR_PART");
	}

	public double getQuantity() {
		// The key keeps its leading space here; plain "QUANTITY" names no column in this
		// descriptor.
		return getDouble(" QUANTITY");
	}

	public double getUnitPrice() {
		return getDouble(" UNIT_PRICE");
	}

	public double getTaxRate() {
		return getDouble("TAX_RATE");
	}

	/**
	 * True while this line is stored and still points at catalogue part partId, which is still in
	 * the catalogue.
	 */
	public boolean isRelatedTo(int partId) {
		PersistenceService service = ServiceManager.getInstance().getPollingService();
		// The id comparison runs first and short-circuits both store lookups; a line deleted from
		// the store, or a part gone from the catalogue, makes the result false even when the ids
		// match.
		return getPartId() == partId && service.findByKey(DESCRIPTOR, new Integer(getId())) != null
				&& service.findByKey(Part.DESCRIPTOR, new Integer(partId)) != null;
	}

	/** Deletes the invoice lines of the given catalogue parts (Integer ids). */
	public static void deleteAlertsByIds(SortableList partIds) {
		PersistenceService service = ServiceManager.getInstance().getPollingService();
		for (int i = 0; i < partIds.size(); i++) {
			// One query per id; an empty id list deletes nothing, and an id that no line carries
			// just gives an empty result.
			SortableList lines = service.queryAll(DESCRIPTOR, new Condition("PARTS_CATALOG_ID", 1, partIds.get(i)));
			for (int j = 0; j < lines.size(); j++) {
				service.delete((Record) lines.get(j));
			}
		}
	}

	/**
	 * Deletes the invoice lines whose catalogue parts belong to the given part categories (Integer
	 * ids), and those catalogue parts.
	 */
	public static void deleteInvoicesByIds(SortableList categoryIds) {
		PersistenceService service = ServiceManager.getInstance().getPollingService();
		for (int i = 0; i < categoryIds.size(); i++) {
			SortableList parts = service.queryAll(Part.DESCRIPTOR, new Condition("PARTS_CATEGORY_ID", 1, categoryIds.get(i)));
			SortableList partIds = new SortableList();
			for (int j = 0; j < parts.size(); j++) {
				Part part = (Part) parts.get(j);
				partIds.add(new Integer(part.getId()));
				service.delete(part);
			}
			// The ids are gathered per category and the lines deleted only after that category's
			// parts are gone, so the lines of a part are removed even though the part row itself
			// no longer exists.
			deleteAlertsByIds(partIds);
		}
	}
}
