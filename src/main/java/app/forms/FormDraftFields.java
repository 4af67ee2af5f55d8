/*
 * Persistence record pairing a draft ID with a SortableList of fields, laid out by a descriptor
 * built once when the class loads.
 */
package app.forms;

import app.collect.EnumerableMap;
import app.collect.SortableList;
import persistence.Column;
import persistence.ObjectType;
import persistence.Record;

public class FormDraftFields extends Record {
	private static final EnumerableMap fieldDefs = new EnumerableMap();
	public static final ObjectType descriptor;
	
	static {
		fieldDefs.put(Integer.toString(0), new Column[]{
				new Column("ID", (byte) 2, 1),
				new Column("FIELD_LIST", (byte) 9)
		});
		descriptor = new ObjectType("FormDraftFields", fieldDefs, FormDraftFields.class);
	}
	
	public FormDraftFields(){
		super(descriptor);
	}
	
	public FormDraftFields (int id, SortableList fieldList) {
		super(descriptor);
		this.setInt("ID", id);
		this.setObject("FIELD_LIST", fieldList);
	}

	public SortableList getFieldList() {
		// A record made with the no-argument constructor has no list yet; an empty one is created
		// and stored back, so callers get a list rather than null.
		SortableList list = (SortableList)getObject("FIELD_LIST");
		if (list == null) {
			list = new SortableList();
			setObject("FIELD_LIST", list);
		}
		return list;
	}
}
