/*
 * Copies the values entered in the form's inputs back onto its fields: after every field value is
 * cleared, each IdentifiedValue entry is matched by id to a FormField and its value stored in
 * VALUE.
 */
package app.forms;

import app.task.BaseTask;
import com.brasatix.device.ui.IdentifiedValue;
import java.util.Hashtable;
import java.util.Vector;

public class SaveFormDataTask extends BaseTask {

    Form form;
    Vector fields;
    Hashtable itemsById;

    public SaveFormDataTask(Form form, Hashtable itemsById, Vector fields) {

        super("Saving Form Data");

        this.form = form;
        this.fields = fields;
        this.itemsById = itemsById;
    }

    @Override
    protected void execute() {

        // prune values first...

        this.form.clearItems();

        for (int i = 0; i < this.fields.size(); i++) {

            if (this.fields.elementAt(i) instanceof IdentifiedValue) {

                IdentifiedValue value = (IdentifiedValue) this.fields.elementAt(i);

                // Every IdentifiedValue id must be a key of itemsById; entries of other types are
                // skipped.
                FormField field = (FormField) this.itemsById.get(new Integer(value.getId()));
                field.setObject("VALUE", value.getValue());
            }
        }
    }
}
