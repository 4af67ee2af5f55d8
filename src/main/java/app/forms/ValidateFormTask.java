/*
 * Checks form inputs and reports through the callback exactly once: a message, or null when
 * nothing is wrong, plus the index of the first failing input. Checked inputs with an empty value
 * fail and are listed by title; separately, any value equal to the localized undefined-value text,
 * ignoring case, raises a general warning that is only shown when no input fails.
 */
package app.forms;

import app.collect.SortableList;
import app.resources.TextResources;
import app.task.BaseTask;
import app.util.StringUtil;
import com.brasatix.device.ui.IdentifiedValue;
import java.util.Vector;

public class ValidateFormTask extends BaseTask {

    Vector fields;
    ValidationCallback callback;

    public interface ValidationCallback {

        public abstract void showValidationResult(String message, int firstInvalidIndex);
    }

    public ValidateFormTask(Vector fields, ValidationCallback callback) {

        super("Validating Form");

        this.fields = fields;
        this.callback = callback;
    }

    @Override
    protected void execute() {

        StringBuffer resultMessage = new StringBuffer();
        if (this.fields == null) {

            // No list at all is reported as valid.
            this.callback.showValidationResult(null, -1);
            return;
        }

        SortableList invalidFields = new SortableList();

        boolean flag = false;
        int firstInvalidField = -1;

        for (int index = 0; index < this.fields.size(); index++) {

            if (this.fields.elementAt(index) instanceof IdentifiedValue) {
                IdentifiedValue value = (IdentifiedValue) this.fields.elementAt(index);

                // Only checked inputs are required; empty text fails the same as null.
                if (value.isChecked()) {

                    if (value.getValue() == null || StringUtil.isEmpty(value.getValue())) {

                        // The index counts every list entry, not only IdentifiedValue ones, so it
                        // matches positions in fields.
                        if (firstInvalidField == -1) {

                            firstInvalidField = index;
                        }

                        invalidFields.add(value.getTitle());
                    }
                }

                if (value.getValue() != null) {

                    if (value.getValue().equalsIgnoreCase(TextResources.getInstance().getText("forms.validation.undefined.value"))) {

                        flag = true;
                    }
                }
            }
        }

        // Several failures get a header line and then one "-  title" line each; a single failure
        // becomes one "-  " line holding its title followed by the error suffix.
        if (invalidFields.size() > 1) {

            resultMessage.append(TextResources.getInstance().getText("forms.validation.multi.error.message"));
        }
        else if (invalidFields.size() == 1) {

            invalidFields.set(0, invalidFields.get(0).toString() + TextResources.getInstance().getText("forms.validation.error.message"));
        }

        for (int index = 0; index < invalidFields.size(); index++) {

            if (resultMessage.length() > 0) {

                resultMessage.append("\n");
            }

            resultMessage.append("-  ");
            resultMessage.append(invalidFields.get(index));
        }

        String final_result = resultMessage.toString();
        if (StringUtil.isEmpty(final_result)) {

            // The undefined-value warning is reported with index -1 because no single input is
            // pointed at.
            if (flag) {

                String invalid_value_message = TextResources.getInstance().getText("forms.validation.incorrect.values.message");
                this.callback.showValidationResult(invalid_value_message, -1);
            }
            else {

                this.callback.showValidationResult(null, -1);
            }

            return;
        }

        this.callback.showValidationResult(final_result, firstInvalidField);
    }
}
