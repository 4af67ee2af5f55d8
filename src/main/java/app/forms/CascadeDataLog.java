/*
 * Defines the stored layout of the cascade change log and gives typed access to its three columns.
 * The static block must finish before any instance is made, because both constructors bind to
 * TABLE.
 */
package app.forms;

import app.collect.EnumerableMap;
import app.collect.SortableList;
import app.di.ServiceManager;
import persistence.Column;
import persistence.ObjectType;
import persistence.Record;

/**
 * Change log of cascading list fields seen in a sync: one row per form field of data type 119
 * with the list version the server announced. CascadeListSyncTask compares it with the stored
 * lists and downloads the missing versions, then clears the log.
 */
public class CascadeDataLog extends Record {

    private static final EnumerableMap schema = new EnumerableMap();

    static {
        // One layout is stored under key "0", with three columns: form id, field id and version
        // string.
        Column[] columns = new Column[3];
        columns[0] = new Column("FORM_ID", ((byte) 2));
        columns[1] = new Column("FIELD_ID", ((byte) 2), 1);
        columns[2] = new Column("VERSION", ((byte) 7));
        CascadeDataLog.schema.put(Integer.toString(0), columns);

        // TABLE is assigned here, before its declaration below; Java permits this simple-name
        // assignment in a static initializer.
        TABLE = new ObjectType("CascadeDataLog", CascadeDataLog.schema, CascadeDataLog.class);
    }

    public static final ObjectType TABLE;

    public CascadeDataLog() {
        super(CascadeDataLog.TABLE);
    }

    public CascadeDataLog(int formId, int fieldId, String version) {
        super(CascadeDataLog.TABLE);
        this.setInt("FORM_ID", formId);
        this.setInt("FIELD_ID", fieldId);
        // The version is stored as an object and read back as a string by getVersion.
        this.setObject("VERSION", version);
    }

    /**
     * The ids (Integer) of the forms that have rows in the log, each once.
     */
    public static SortableList selectDistinctFormIds() {
        // The type code passed matches the one FORM_ID is declared with. A null query result
        // becomes an empty list, so callers can loop without a null check.
        SortableList ids = ServiceManager.getInstance().getPollingService().queryRaw("SELECT DISTINCT(FORM_ID) FROM CascadeDataLog", ((byte) 2));
        return (ids == null) ? new SortableList() : ids;
    }

    public int getFormId() {
        return this.getInt("FORM_ID");
    }

    public int getFormFieldId() {
        return this.getInt("FIELD_ID");
    }

    public String getVersion() {
        return this.getString("VERSION");
    }
}
