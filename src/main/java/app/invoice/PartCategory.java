/*
 * Describes the part-category table and wraps one row, with finders and deletes that go through
 * the polling service. findServiceOrgs puts two equality conditions on SERVICE_ORGANIZATION_ID
 * into one query and sorts the result by SEQ_NUM. getParts and getPart reach into the Part table
 * by category id. deleteByIds removes categories per organisation and leaves their parts in the
 * Part table.
 */
package app.invoice;

import java.util.Collections;
import java.util.Comparator;

import app.collect.EnumerableMap;
import app.collect.SortableList;
import app.di.ServiceManager;
import persistence.Column;
import persistence.Condition;
import persistence.ObjectType;
import persistence.PersistenceService;
import persistence.Record;

/**
 * A part category synced from the server (PCAT), ordered by SEQ_NUM, belonging to a service
 * organisation ("-1" when it belongs to none). A labour category holds the labour lines.
 */
public class PartCategory extends Record {

	private static final EnumerableMap FIELDS = new EnumerableMap();
	public static final ObjectType DESCRIPTOR;

	static {
		FIELDS.put(Integer.toString(0), new Column[] {
				new Column("PARTS_CATEGORY_ID", (byte) 2, 1),
				new Column("PARTS_CATEGORY_NAME", (byte) 7),
				new Column("SEQ_NUM", (byte) 2),
				new Column("IS_LABOR_CATEGORY", (byte) 6),
				new Column("SERVICE_ORGANIZATION_ID", (byte) 7) });
		DESCRIPTOR = new ObjectType("PartCategory", FIELDS, PartCategory.class);
	}

	public PartCategory() {
		super(DESCRIPTOR);
	}

	public int getId() {
		return getInt("PARTS_CATEGORY_ID");
	}

	public String getName() {
		return getString("PARTS_CATEGORY_NAME");
	}

	public boolean isLabour() {
		return getBoolean("IS_LABOR_CATEGORY");
	}

	/** The parts of category categoryId. */
	public SortableList<Part> getParts(int categoryId) {
		return ServiceManager.getInstance().getPollingService().queryAll(Part.DESCRIPTOR, new Condition("PARTS_CATEGORY_ID", 1, new Integer(categoryId)));
	}

	/** Part partId when it is in category categoryId, else null. */
	public Part getPart(int categoryId, int partId) {
		Part part = (Part) ServiceManager.getInstance().getPollingService().findByKey(Part.DESCRIPTOR, new Integer(partId));
		// The key lookup finds the part whatever its category, so the category comparison is what
		// rejects a part filed elsewhere; a part missing from the store also gives null.
		return part != null && part.getCategoryId() == categoryId ? part : null;
	}

	/**
	 * The categories offered for a job of service organisation serviceOrgId: its own and those of
	 * no organisation, in SEQ_NUM order.
	 */
	public static SortableList<PartCategory> findServiceOrgs(String serviceOrgId) {
		// A null organisation falls back to "-1", which makes both conditions the same, so only
		// the categories of no organisation come back.
		Condition own = new Condition("SERVICE_ORGANIZATION_ID", 1, serviceOrgId == null ? "-1" : serviceOrgId);
		Condition none = new Condition("SERVICE_ORGANIZATION_ID", 1, "-1");
		SortableList<PartCategory> categories = ServiceManager.getInstance().getPollingService().queryAll(DESCRIPTOR, new Condition(own, 8, none));
		// Sorted ascending by SEQ_NUM, so categories stored with 3, 1 and 2 come back in the order
		// 1, 2, 3.
		Collections.sort(categories, new Comparator<PartCategory>() {
			public int compare(PartCategory a, PartCategory b) {
				return a.getInt("SEQ_NUM") - b.getInt("SEQ_NUM");
			}
		});
		return categories;
	}

	public static PartCategory findPartCategory(int categoryId) {
		return (PartCategory) ServiceManager.getInstance().getPollingService().findByKey(DESCRIPTOR, new Integer(categoryId));
	}

	public static void deleteById(Integer id) {
		// Removes only the category row; parts whose PARTS_CATEGORY_ID points at it stay in the
		// Part table.
		ServiceManager.getInstance().getPollingService().deleteByKey(DESCRIPTOR, id);
	}

	/** Deletes the categories of the given service organisations (ids as Integer or String). */
	public static void deleteByIds(SortableList serviceOrgIds) {
		PersistenceService service = ServiceManager.getInstance().getPollingService();
		for (int i = 0; i < serviceOrgIds.size(); i++) {
			// String.valueOf makes the Integer 12 and the String "12" query the same text "12",
			// matching the string ids that findServiceOrgs also queries with.
			SortableList categories = service.queryAll(DESCRIPTOR, new Condition("SERVICE_ORGANIZATION_ID", 1, String.valueOf(serviceOrgIds.get(i))));
			for (int j = 0; j < categories.size(); j++) {
				service.delete((Record) categories.get(j));
			}
		}
	}
}
