/*
 * Maps each form field record to the UI widget that edits or shows it, then applies the required
 * flag and the starting value. getTypeCode picks the code and resolveAction switches on it. The
 * value step runs only for the input fields that leave the switch through break; the early returns
 * skip it.
 */
package app.forms;

import android.content.Context;

import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.ActionSource;
import com.brasatix.device.ui.AttachmentField;
import com.brasatix.device.ui.CalculatedField;
import com.brasatix.device.ui.CascadeField;
import com.brasatix.device.ui.DateField;
import com.brasatix.device.ui.FormTextField;
import com.brasatix.device.ui.IdentifiedValue;
import com.brasatix.device.ui.ImageField;
import com.brasatix.device.ui.InputField;
import com.brasatix.device.ui.JobStarter;
import com.brasatix.device.ui.MultiSelectField;
import com.brasatix.device.ui.ScanTextField;
import com.brasatix.device.ui.SignatureField;
import com.brasatix.device.ui.TextInputField;
import com.brasatix.device.ui.UrlField;

import app.util.Logger;
import app.util.StringUtil;

/**
 * Builds the input field for a form field record. The server's data type codes are characters:
 * ACTUAL_DATA_TYPE when set, else DATA_TYPE, picks the field class below; an unknown code gives
 * a plain text field.
 */
public class FormFieldFactory implements ActionSource {
    private static final Logger LOG = Logger.getLogger("UIInfo");

    /**
     * Case labels compare against the int value of each character, as listed in the trailing
     * comments.
     */
    public static final int TYPE_LABEL = '"';       // 34, text shown on the form
    public static final int TYPE_CURRENCY = '$';    // 36
    public static final int TYPE_TEXT = 'a';        // 97
    public static final int TYPE_YES_NO = 'b';      // 98
    public static final int TYPE_PHOTO = 'd';       // 100, attachment
    public static final int TYPE_DECIMAL = 'f';     // 102
    public static final int TYPE_MULTI_SELECT = 'm';// 109
    public static final int TYPE_NUMBER = 'n';      // 110
    public static final int TYPE_URL = 'p';         // 112
    public static final int TYPE_SIGNATURE = 'q';   // 113, attachment
    public static final int TYPE_DATE = 't';        // 116
    public static final int TYPE_CASCADE = 'w';     // 119
    public static final int TYPE_CALCULATED = 'x';  // 120

    /**
     * The data type code that picks the field class.
     */
    public static int getTypeCode(FormField field) {
        // A zero ACTUAL_DATA_TYPE counts as unset. For example, ACTUAL_DATA_TYPE 0 with DATA_TYPE
        // 'n' gives 110, a number field, while ACTUAL_DATA_TYPE 'x' overrides any DATA_TYPE and
        // gives a calculated field.
        int code = field.getIntOr("ACTUAL_DATA_TYPE", 0);
        return (code == 0) ? field.getInt("DATA_TYPE") : code;
    }

    @Override
    public IdentifiedValue resolveAction(FormField field) {
        // Every widget is built on the shared activity instance as its context, so that instance
        // must exist before this is called.
        Context context = NativeActivity.instance;
        InputField input;
        switch (getTypeCode(field)) {
            case TYPE_LABEL:
                // Labels return here and skip the mandatory flag, the value and the log line
                // below. URL fields do the same.
                return new FormTextField(context, field);
            case TYPE_CURRENCY:
                input = new TextInputField(context, field);
                break;
            case TYPE_YES_NO:
                // Yes/no fields are built as JobStarter.
                input = new JobStarter(context, field);
                break;
            case TYPE_PHOTO:
                input = new ImageField(context, field);
                break;
            case TYPE_DECIMAL:
                // The three ScanTextField cases differ only in the two numeric arguments passed.
                input = new ScanTextField(context, field, 2, 2);
                break;
            case TYPE_MULTI_SELECT:
                input = new MultiSelectField(context, field);
                break;
            case TYPE_NUMBER:
                input = new ScanTextField(context, field, 3, -1);
                break;
            case TYPE_URL:
                return new UrlField(context, field);
            case TYPE_SIGNATURE:
                input = new SignatureField(context, field);
                break;
            case TYPE_DATE:
                input = new DateField(context, field);
                break;
            case TYPE_CASCADE:
                input = new CascadeField(context, field);
                break;
            case TYPE_CALCULATED:
                input = new CalculatedField(context, field);
                break;
            case TYPE_TEXT:
            default:
                // Explicit text codes and any unknown code share this branch, so a code not listed
                // above shows as a plain text field instead of failing.
                input = new ScanTextField(context, field, 1, -1);
                break;
        }
        // REQUIRED is applied to every input built above, including attachment and cascade fields.
        input.setMandatory(field.getBoolean("REQUIRED"));
        // The cascade field applies its own default per column, and media are not text.
        if (!(input instanceof CascadeField) && !(input instanceof AttachmentField)) {
            // A non-blank VALUE takes precedence; otherwise DEFAULT_VALUE is used. For example,
            // VALUE "" with DEFAULT_VALUE "5" sets "5", and if both are blank the field keeps its
            // initial state.
            String value = field.getString("VALUE");
            if (StringUtil.isBlank(value)) {
                value = field.getString("DEFAULT_VALUE");
            }
            if (!StringUtil.isBlank(value)) {
                input.setValueText(value);
            }
        }
        // The type code is computed again for the log and gives the same result as the switch.
        LOG.debug("FormFieldFactory", "Field " + field.getInt("ID") + " of type " + getTypeCode(field) + " is " + input.getClass().getName());
        return input;
    }

    /**
     * This factory builds cascade list fields, so cascade list versions are logged at sync and
     * downloaded.
     */
    @Override
    public boolean isEnabled() {
        return true;
    }
}
