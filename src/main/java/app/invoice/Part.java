/*
 * Describes the parts-catalogue table and wraps one row; the static helpers reach the rows through
 * the polling service. searchPartsByCategory and findPartByName load the whole table and filter it
 * in memory. The first keeps case-insensitive substring matches on name or number within the
 * allowed categories, and the second keeps exact matches only. findBarcodes and deleteById go
 * straight to the store, by column and by key.
 */
package app.invoice;

import app.collect.EnumerableMap;
import app.collect.SortableList;
import app.di.ServiceManager;
import persistence.Column;
import persistence.Condition;
import persistence.ObjectType;
import persistence.Record;

/**
 * A catalogue part synced from the server (PCL): number, name, barcode ("-1" when none),
 * suggested unit price and tax rate, within a PartCategory.
 */
public class Part extends Record {

	private static final EnumerableMap FIELDS = new EnumerableMap();
	public static final ObjectType DESCRIPTOR;

	static {
		FIELDS.put(Integer.toString(0), new Column[] {
				new Column("PARTS_CATALOG_ID", (byte) 2, 1),
				new Column("PARTS_CATEGORY_ID", (byte) 2),
				new Column("PARTS_NUMBER", (byte) 7),
				new Column("PARTS_NAME", (byte) 7),
				new Column("TAX_RATE", (byte) 3),
				new Column("BARCODE", (byte) 7),
				new Column("SUGGESTED_UNIT_PRICE", (byte) 3) });
		DESCRIPTOR = new ObjectType("Part", FIELDS, Part.class);
	}

	public Part() {
		super(DESCRIPTOR);
	}

	public int getId() {
		return getInt("PARTS_CATALOG_ID");
	}

	public int getCategoryId() {
		return getInt("PARTS_CATEGORY_ID");
	}

	public String getName() {
		return getString("PARTS_NAME");
	}

	/** The part number, which the quick search matches as well as the name. */
	public String getDescription() {
		return getString("PARTS_NUMBER");
	}

	public double getUnitPrice() {
		return getDouble("SUGGESTED_UNIT_PRICE");
	}

	public double getTaxRate() {
		return getDouble("TAX_RATE");
	}

	public static void deleteById(Integer id) {
		// Removes only the catalogue row; invoice lines pointing at this part stay in place until
		// InvoicePart.deleteAlertsByIds runs for its id.
		ServiceManager.getInstance().getPollingService().deleteByKey(DESCRIPTOR, id);
	}

	/** The parts carrying this barcode. */
	public static SortableList<Part> findBarcodes(String barcode) {
		return ServiceManager.getInstance().getPollingService().queryAll(DESCRIPTOR, new Condition("BARCODE", 1, barcode));
	}

	/**
	 * The parts of the listed categories (Integer ids; other entries are ignored) whose name or
	 * number contains text, ignoring case.
	 */
	public static SortableList<Part> searchPartsByCategory(String text, SortableList categoryIds) {
		SortableList<Part> found = new SortableList<Part>();
		SortableList all = ServiceManager.getInstance().getPollingService().queryAll(DESCRIPTOR);
		// Lowercased once, outside the loop, while each name and number is lowercased per part;
		// text "PAD" matches a part named "Brake Pad" or numbered "pad-200".
		String lower = text.toLowerCase();
		for (int i = 0; i < all.size(); i++) {
			Part part = (Part) all.get(i);
			if (categoryIds.contains(new Integer(part.getCategoryId()))
					&& (part.getName().toLowerCase().contains(lower) || part.getDescription().toLowerCase().contains(lower))) {
				found.add(part);
			}
		}
		return found;
	}

	/**
	 * A part whose name or number is text; where several are, position picks among them (the
	 * first one when it is out of range). Null when none.
	 */
	public static Part findPartByName(String text, int position) {
		SortableList all = ServiceManager.getInstance().getPollingService().queryAll(DESCRIPTOR);
		SortableList<Part> found = new SortableList<Part>();
		for (int i = 0; i < all.size(); i++) {
			Part part = (Part) all.get(i);
			// Exact, case-sensitive equality on either field; calling text.equals tolerates a part
			// with a null name or number.
			if (text.equals(part.getName()) || text.equals(part.getDescription())) {
				found.add(part);
			}
		}
		if (found.isEmpty()) {
			return null;
		}
		// Example: with three matches, position 1 gives the second match, while position 5 or a
		// negative position falls back to the first.
		return found.get(position >= 0 && position < found.size() ? position : 0);
	}
}
