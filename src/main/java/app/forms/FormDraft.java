/*
 * Persistence record for a saved form draft: an integer ID, the Form metadata object and an update
 * time, all stored through the Record setters.
 */
package app.forms;

import app.collect.EnumerableMap;
import persistence.Column;
import persistence.ObjectType;
import persistence.Record;

import java.util.Date;

public class FormDraft extends Record {
	private static final EnumerableMap fieldDefs = new EnumerableMap();
	public static final ObjectType descriptor;
	
	static {
		// The column table is built once when the class loads, and every instance shares it
		// through descriptor; both constructors pass it to Record.
		fieldDefs.put(Integer.toString(0), new Column[]{
				new Column("ID", (byte) 2, 1),
				new Column("FORM_METADATA", (byte) 11),
				new Column("UPDATE_TIME", (byte) 5)
		});
		descriptor = new ObjectType("FormDraft", fieldDefs, FormDraft.class);
	}
	
	public FormDraft(){
		super(descriptor);
	}
	
	public FormDraft (int id, Form formMetadata, Date updateTime) {
		super(descriptor);
		this.setInt("ID", id);
		this.setObject("FORM_METADATA", formMetadata);
		this.setObject("UPDATE_TIME", updateTime);
	}
	
	public Form getFormMetadata () {
		// Cast of whatever is stored under FORM_METADATA; null when nothing was set.
		return (Form)this.get("FORM_METADATA");
	}

}
