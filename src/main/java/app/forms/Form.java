/*
 * Persists a form's header (id, version, title, flags, description and email settings) and manages
 * its field list, a separate FormFieldList record stored under the same form id. The field list is
 * loaded lazily by getFields on first access, or created empty when none is stored; addItem,
 * setFieldList and setFields fill or replace that cached list, and getItemList, enumerateItems and
 * clearItems read through it. Deleting by id removes both records, and the email form checks
 * combine a user setting with bits of EMAIL_FORM_FLAG.
 */
package app.forms;

import app.collect.EnumerableMap;
import app.collect.SortableList;
import app.di.ServiceManager;
import app.util.UserSettings;
import java.util.Enumeration;
import persistence.Column;
import persistence.Condition;
import persistence.ObjectType;
import persistence.Record;

public class Form extends Record {

    private static final EnumerableMap fieldTable = new EnumerableMap();


    static {
        // Layout 1 is layout 0 plus the two email columns; the descriptor picks between them
        // through getColumnKey.
        Column[] columnsV1 = {new Column("ID", ((byte) 2), 1), new Column("VERSION", ((byte) 2)), new Column("TITLE", ((byte) 7)),
                new Column("IS_AD_HOC", ((byte) 6)), new Column("IS_VIEWED", ((byte) 6)), new Column("IS_SYNCHRONOUS_SUBMIT", ((byte) 6)), new Column("DESCRIPTION", ((byte) 7)),
                new Column("EMAIL_FORM_FLAG", ((byte) 2)), new Column("EMAIL_FORM_IDS", ((byte) 7))
        };
        Form.fieldTable.put(Integer.toString(1), columnsV1);
        Column[] columnsV0 = {new Column("ID", ((byte) 2), 1), new Column("VERSION", ((byte) 2)), new Column("TITLE", ((byte) 7)), new Column("IS_AD_HOC", ((byte) 6)),
                new Column("IS_VIEWED", ((byte) 6)), new Column("IS_SYNCHRONOUS_SUBMIT", ((byte) 6)), new Column("DESCRIPTION", ((byte) 7))};
        Form.fieldTable.put(Integer.toString(0), columnsV0);
    }

    public static final ObjectType formSchema = new ObjectType("Form", Form.fieldTable, Form.class) {

        @Override
        public int getColumnKey(int columnCount) {
            // A count of 12 or fewer selects layout 0 (seven columns), 13 or more selects layout 1
            // (nine columns).
            return ((columnCount <= 12) ? 0 : 1);
        }
    };
    /**
     * Field list of this form, loaded lazily.
     */
    FormFieldList fields;
    /**
     * Condition on the IS_AD_HOC column being true, for queries that pick out ad hoc forms.
     */
    public static final Condition adHocFilter = new Condition("IS_AD_HOC", 1, Boolean.TRUE);
    /**
     * Per-type flags filled in by getItemList and kept between calls.
     */
    DataTypeFlags fieldItems;

    /**
     * Deletes a form and its field list by form id.
     *
     * @param id Id of the form to be deleted
     */
    public static void deleteById(int id) {
        // Header and field list share the form id as key, so both are removed by it.
        ServiceManager.getInstance().getPollingService().deleteByKey(Form.formSchema, new Integer(id));
        ServiceManager.getInstance().getPollingService().deleteByKey(FormFieldList.SCHEMA, new Integer(id));
    }

    /**
     * Finds a form by its id.
     *
     * @param id Id of the form
     * @return Form
     */
    public static Form findById(int id) {
        Form form = (Form) ServiceManager.getInstance().getPollingService().findByKey(Form.formSchema, new Integer(id));
        return form;
    }

    public void addItem(FormField field) {
        if (this.fields == null) {
            // Starts an empty list under this form's id without loading the stored one, so items
            // added before any getFields call begin from no fields.
            this.fields = new FormFieldList(this.getId());
        }
        this.fields.addField(field);
    }

    /**
     * Zero out field values.
     */
    public void clearItems() {
        this.getFields().clearValues();
    }
   
    public Form() {
        super(Form.formSchema);
    }

    public Form(int id, int version, String title, boolean isAdHoc, boolean isSynchronousSubmit, String description) {
        super(Form.formSchema);
        this.setInt("ID", id);
        this.setInt("VERSION", version);
        this.setObject("TITLE", title);
        this.setBoolean("IS_AD_HOC", isAdHoc);
        this.setBoolean("IS_SYNCHRONOUS_SUBMIT", isSynchronousSubmit);
        this.setObject("DESCRIPTION", description);
    }

    public Enumeration enumerateItems() {
        return this.getFields().getFields();
    }

    public DataTypeFlags getItemList() {
        // The same DataTypeFlags instance is reused, so each call applies every field again on top
        // of earlier results.
        if (this.fieldItems == null) {
            this.fieldItems = new DataTypeFlags();
        }
        SortableList fields = this.getFields().fieldList();
        for (int i = 0; i < fields.size(); i++) {
            this.fieldItems.applyRecord(((FormField) fields.get(i)));
        }
        return this.fieldItems;
    }

    
    public String getEmailFormIds() {
        return this.getString("EMAIL_FORM_IDS");
    }
    
    public FormFieldList getFields() {
        int id = this.getId();
        if (this.fields == null) {
            // The stored list is loaded once; later calls reuse the cached list until setFields
            // replaces it.
            this.fields = ((FormFieldList) ServiceManager.getInstance().getPollingService().findByKey(FormFieldList.SCHEMA,
                    new Integer(id)));
            if (this.fields == null) {
                // With nothing stored an empty list is created, so this method never returns null.
                this.fields = new FormFieldList(id);
            }
        }
        return this.fields;
    }

    public int getId() {
        return this.getInt("ID");
    }

    public String getTitle() {
        return this.getString("TITLE");
    }

    public boolean isAdHoc() {
        return this.getBoolean("IS_AD_HOC");
    }
        
    public boolean isEmailFormVisible() {
        // Bit 1 of EMAIL_FORM_FLAG means visible, bit 2 read-only and bit 4 sent; e.g. flag 5 is
        // visible and sent but not read-only, and all three checks are false while show.form.email
        // is off or the flag is unset.
        return (UserSettings.getBoolean("show.form.email", false) && (this.getIntOr("EMAIL_FORM_FLAG", 0) & 1) == 1);
    }
    
    public boolean isEmailFormReadOnly() {
        return (UserSettings.getBoolean("show.form.email", false) && (this.getIntOr("EMAIL_FORM_FLAG", 0) & 2) == 2);
    }
   
    public boolean isSynchronousSubmit() {
        return this.getBoolean("IS_SYNCHRONOUS_SUBMIT");
    }
    
    public boolean isEmailFormSent() {
        return (UserSettings.getBoolean("show.form.email", false) && (this.getIntOr("EMAIL_FORM_FLAG", 0) & 4) == 4);
    }
    
    public void deleteWithFields() {
        ServiceManager.getInstance().getPollingService().insertRecord(this);
        // The field list is written only when it has been loaded or built and holds fields.
        if (this.fields != null && !this.fields.isEmpty()) {
            ServiceManager.getInstance().getPollingService().insertRecord(this.fields);
        }
    }
    
    public void setEmailFormFlag(int emailFormFlag) {
        this.setInt("EMAIL_FORM_FLAG", emailFormFlag);
    }
    
    public void setEmailFormIds(String ids) {
        this.setObject("EMAIL_FORM_IDS", ids);
    }

    public void setFieldList(FormDraftFields fdf) {
        int formId = this.getId();
        if(this.fields == null) {
            if(this.fields == null) {
                this.fields = new FormFieldList(formId);
            }            
        }
        // Only the FIELD_LIST value is copied from the draft; the list keeps this form's id.
        this.fields.setObject("FIELD_LIST", fdf.getFieldList());
    }

    public void setFields(FormFieldList fields) {
        this.fields = fields;
    }
}
