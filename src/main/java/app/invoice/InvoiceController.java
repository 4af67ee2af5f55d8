/*
 * Runs the invoice details screen: it links an invoice record to a job, lists the invoice's parts,
 * shows parts, labour, tax and total amounts computed from the stored parts, and submits the
 * invoice. createView works out which invoice to show from two job-id settings and any invoice
 * left in the static field by an earlier instance, then wires the buttons, amount fields, comment
 * field and parts adapter. The views and the invoice sit in static fields shared by every instance
 * and read by the static helpers. Actions that leave the screen set saveRequested before calling
 * saveInvoice, which copies the displayed amounts and comment back into the record. onShow and
 * onHide pair up the keyboard layout listener and the sync result listener, and onSyncResult
 * reacts to job and part changes.
 */
package app.invoice;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.collect.SortableList;
import app.di.ServiceManager;
import app.job.Job;
import app.job.JobsSplitScreen;
import app.resources.AndroidColorManager;
import app.resources.TextResources;
import app.sync.SubmitInvoiceTask;
import app.sync.SyncTask;
import app.util.StringUtil;
import app.util.UserSettings;

import com.brasatix.biz.invoice.ExpandableHeightListView;
import com.brasatix.device.ApplicationController;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.BaseViewController;
import com.brasatix.device.ui.ConfirmDialog;
import com.brasatix.device.ui.PageHeader;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.ffm.R;

import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import persistence.Condition;
import persistence.Record;

public class InvoiceController extends BaseViewController implements SyncTask.ResultCallback {
    static Button addPartButton;
    static Button submitButton;
    static TextView submitLabel;
    static LinearLayout rootLayout;
    static LinearLayout reportPartsLayout;
    static LinearLayout partsListLayout;
    static LinearLayout commentLayout;
    static View noPartsDivider;
    static ExpandableHeightListView partsListView;
    /**
     * Holds the rows on screen; its count drives the 20-part limit checked in enableFields,
     * createView and the add and delete handlers.
     */
    private static ArrayAdapter<InvoicePart> partsAdapter;
    /**
     * The invoice on screen, or null when no job is linked; the submit path and the job checks in
     * createView set it to null, and a later createView reloads it by id when it is still set.
     */
    static InvoiceLabour invoice;
    static EditText totalPartsCostField;
    static EditText labourCostField;
    static EditText totalTaxField;
    static EditText totalCostField;
    static EditText commentField;
    static TextView noPartsLabel;
    public LayoutInflater inflater;
    Button relatedJobButton;
    /**
     * Id of the linked job, -1 when none; createView enables editing only when it is positive, and
     * the submit handler and onSyncResult look the job up by it.
     */
    int relatedJobId = -1;
    boolean dataSaved = false;
    /**
     * Gate for saveInvoice, which writes nothing until a handler sets this to true;
     * clearSavedState resets it.
     */
    boolean saveRequested = false;
    private KeyboardLayoutListener keyboardListener = null;
    /**
     * Set by KeyboardLayoutListener; canClose refuses to close the screen while it is true.
     */
    private boolean keyboardShown = false;
    /**
     * Applied to the comment field through an InputFilter.LengthFilter in createView.
     */
    private int maxCommentLength = 2000;

    public InvoiceController() {
        super("InvoiceController");
    }

    /**
     * The comment field is editable only while an invoice is loaded; otherwise it gets the
     * disabled background and grey text.
     */
    private static void updateCommentFieldState() {
        TextView field;
        String color;
        if (invoice != null) {
            commentField.setEnabled(true);
            commentField.setBackgroundResource(R.drawable.edittext_style);
            field = commentField;
            color = "#000000";
        } else {
            commentField.setEnabled(false);
            commentField.setBackgroundResource(R.drawable.editext_disable);
            field = commentField;
            color = "#747678";
        }
        field.setTextColor(Color.parseColor(color));
    }

    /**
     * Submit is allowed only when the total in totalCostField parses to more than zero, so
     * updateTotals must have filled that field first; "$0.00" disables the button and greys its
     * label.
     */
    private static void updateSubmitState() {
        TextView label;
        String color;
        if (parseAmount(totalCostField) > 0.0) {
            submitButton.setEnabled(true);
            label = submitLabel;
            color = "#000000";
        } else {
            submitButton.setEnabled(false);
            label = submitLabel;
            color = "#747678";
        }
        label.setTextColor(Color.parseColor(color));
    }

    /**
     * Deletes every stored part whose INVOICE_ID is this invoice's id, blanks the comment in the
     * record and the field, and writes the record back before refreshing the submit and comment
     * states. The trailing saveInvoice writes again only when saveRequested is already set.
     * Requires a non-null invoice.
     */
    private void clearInvoiceParts() {
        SortableList parts = ServiceManager.getInstance().getPollingService().queryAll(InvoicePart.DESCRIPTOR, new Condition("INVOICE_ID", 1, new Integer(invoice.getId())));
        if (parts != null) {
            int size = parts.size();
            for (int i = 0; i < size; i++) {
                ServiceManager.getInstance().getPollingService().delete((InvoicePart) parts.get(i));
            }
        }
        invoice.setObject("COMMENTS", "");
        commentField.setText(null);
        ServiceManager.getInstance().getPollingService().insertRecord(invoice);
        updateSubmitState();
        updateCommentFieldState();
        saveInvoice();
    }

    /**
     * Run after submission: forgets the saved-screen flag and the selected trip job so the next
     * createView has no job selected, and drops the static invoice. The relatedjob setting is left
     * as it is.
     */
    private void clearSavedState() {
        saveRequested = false;
        UserSettings.removeSetting("invoice.screen.data.saved");
        UserSettings.removeSetting("invoice.trip.job.id");
        invoice = null;
    }

    /**
     * Builds a new invoice for jobId, with an id from nextInvoiceId seeded by the last stored id
     * (0 when none). It is not stored here; in createView, refreshInvoiceTotals or
     * resetInvoiceForJob inserts it.
     */
    private void createInvoice(int jobId) {
        invoice = new InvoiceLabour(nextInvoiceId(UserSettings.getInt("last.created.invoice.id", 0)), jobId);
    }

    /**
     * Used when no job is linked: submit and add-part are switched off, and the labour and tax
     * fields are looked up again and made non-editable with the disabled background.
     */
    private void disableFields() {
        log2.info("disableFields ", " inside disable fields");
        submitButton.setEnabled(false);
        submitLabel.setTextColor(Color.parseColor("#747678"));
        addPartButton.setEnabled(false);
        setAddPartEnabled(false);
        (labourCostField = (EditText) rootLayout.findViewById(R.id.invoice_details_labourCost_value))
                .setBackgroundResource(R.drawable.editext_disable);
        labourCostField.setEnabled(false);
        labourCostField.setInputType(0);
        (totalTaxField = (EditText) rootLayout.findViewById(R.id.invoice_details_totalTax_value))
                .setBackgroundResource(R.drawable.editext_disable);
        totalTaxField.setEnabled(false);
        totalTaxField.setInputType(0);
    }

    private void openAddPart() {
        if (invoice != null) {
            PageNavigator.getInstance().push(new InvoiceAddPartController(invoice.getId(), false));
        }
    }

    private void openJobPicker() {
        PageNavigator.getInstance().push(new JobsSplitScreen(BaseViewController.Origin.ISFROM_INVOICE));
    }

    /**
     * Below 20 parts the add-part button is enabled and drawn active. At 20 only its look changes;
     * it stays clickable, and its handler reports the limit.
     */
    private void enableFields() {
        if (partsAdapter.getCount() < 20) {
            addPartButton.setEnabled(true);
            setAddPartEnabled(true);
        } else {
            setAddPartEnabled(false);
        }
        updateSubmitState();
        updateCommentFieldState();
    }

    // Pads whole numbers and single-decimal amounts to two decimal places.
    private static String padDecimals(String amount) {
        // Only full matches count: "7" becomes "700" (digits only, no separator), "5.0" becomes
        // "5.00", "5.5" becomes "5.50", and "5.25" or any other text comes back unchanged.
        Matcher wholeMatcher = Pattern.compile("[0-9]+").matcher(amount);
        Matcher zeroDecimalMatcher = Pattern.compile("[0-9]+.0").matcher(amount);
        Matcher oneDecimalMatcher = Pattern.compile("[0-9]+.[1-9]").matcher(amount);
        Pattern.compile("[0-9]+.[1-9][1-9]").matcher(amount);
        StringBuilder builder;
        String suffix;
        if (wholeMatcher.matches()) {
            builder = new StringBuilder();
            builder.append(amount);
            suffix = "00";
        } else {
            if (!oneDecimalMatcher.matches() && !zeroDecimalMatcher.matches()) {
                return amount;
            }
            builder = new StringBuilder();
            builder.append(amount);
            suffix = "0";
        }
        amount = builder.append(suffix).toString();
        return amount;
    }

    /**
     * Turns a formatted number into the digit string of its hundredths and hands that to
     * StringUtil.formatCurrency: "12.5" pads to "12.50", strips to "1250", and parseLong drops any
     * leading zeros. When no digits remain, the padded text is used instead. The result is padded
     * once more.
     */
    private static String formatAmount(String amount) {
        String padded = padDecimals(String.valueOf(amount));
        String digits = padded.replaceAll("[^0-9]", "");
        return padDecimals(!StringUtil.isEmpty(digits) ? StringUtil.formatCurrency(String.valueOf(Long.parseLong(digits))) : padded);
    }

    // Picks the next free invoice id, starting from a random value when none was stored yet.
    private int nextInvoiceId(int lastId) {
        int id;
        // A stored id of zero or below means none yet, so the session's work id plus a
        // SecureRandom offset below 1073741823 is used.
        if (lastId <= 0) {
            Random random = new SecureRandom();
            id = ApplicationController.getInstance().getSession().getWorkId() + random.nextInt(1073741823);
        } else {
            // Otherwise ids count up from the last one.
            id = lastId + 1;
        }
        // A clash with an existing invoice retries from the taken id: with a last id of 40 and 41
        // taken, the call yields 42. Each recursion level stores its result, and the outer call
        // stores the same final id.
        if (ServiceManager.getInstance().getPollingService().findByKey(InvoiceLabour.DESCRIPTOR, new Integer(id)) != null) {
            id = nextInvoiceId(id);
        }
        UserSettings.setLong("last.created.invoice.id", id);
        return id;
    }

    /**
     * Drops "$", the currency setting's symbol and thousands separators before parsing, so
     * "$1,234.50" reads as 1234.5. An empty
     * field counts as zero; any other non-numeric text throws NumberFormatException.
     */
    private static double parseAmount(EditText field) {
        String text = StringUtil.stripCurrency(String.valueOf(field.getText())).trim();
        return Double.parseDouble(StringUtil.isEmpty(text) ? "0.00" : text);
    }

    /**
     * Uses rootLayout's window token, so the layout must already be inflated.
     */
    private void hideKeyboard() {
        ((InputMethodManager) NativeActivity.instance.getSystemService("input_method"))
                .hideSoftInputFromWindow(rootLayout.getWindowToken(), 2);
    }

    /**
     * Copies the three editable amounts and the trimmed comment into the record, inserts it, and
     * marks the screen as saved in settings. Nothing runs unless saveRequested is set; a positive
     * relatedJobId is remembered even without an invoice. parseAmount throws on non-numeric text,
     * so the fields must hold amounts.
     */
    private void saveInvoice() {
        if (saveRequested) {
            int jobId = this.relatedJobId;
            if (jobId > 0) {
                UserSettings.setLong("invoice.screen.data.relatedjob", jobId);
            }
            Record entity = invoice;
            if (entity != null) {
                // The total is not stored; updateTotals recomputes it from the parts.
                entity.setDouble("TOTAL_PARTS_COST", parseAmount(totalPartsCostField));
                invoice.setDouble("LABOUR_COST", parseAmount(labourCostField));
                invoice.setDouble("TOTAL_TAX", parseAmount(totalTaxField));
                if (commentField.getText() != null) {
                    String comment = commentField.getText().toString().trim();
                    invoice.setObject("COMMENTS", comment);
                }
                ServiceManager.getInstance().getPollingService().insertRecord(invoice);
                UserSettings.setBoolean("invoice.screen.data.saved", true);
            }
        }
    }

    /**
     * Looks up a view under rootLayout and sets its text from the localized resource for key; a
     * missing view or empty key leaves the view unchanged.
     */
    private void setLocalizedText(int viewId, String key) {
        TextView view = (TextView) rootLayout.findViewById(viewId);
        if (view != null && !StringUtil.isEmpty(key)) {
            view.setText(TextResources.getInstance().getText(key));
        }
    }

    /**
     * Shows a one-button validation dialog whose OK only dismisses it; back can cancel it, but a
     * touch outside does not.
     */
    private void showError(String message, View view) {
        DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        ConfirmDialog dialog = new ConfirmDialog("forms.validation.error.title", message, "confirm.ok", dismissListener);
        dialog.setCancelable(true);
        dialog.setDismissOnTouchOutside(false);
        PageNavigator.getInstance().showDialog(dialog);
    }

    /**
     * Only swaps the compound icon and text colour; enabling or disabling the button itself is
     * left to callers.
     */
    private static void setAddPartEnabled(boolean enabled) {
        TextView button;
        String color;
        if (enabled) {
            addPartButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.add_part, 0, 0, 0);
            button = addPartButton;
            color = "#000000";
        } else {
            addPartButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.add_part_disabled, 0, 0, 0);
            button = addPartButton;
            color = "#747678";
        }
        button.setTextColor(Color.parseColor(color));
    }

    /**
     * Fills the comment field only when the record has a comment; a null comment leaves the field
     * as createView cleared it. updateCommentFieldState, called later in createView, sets the
     * final enabled state.
     */
    private static void loadComment() {
        InvoiceLabour current = invoice;
        if (current != null && current.getComments() != null) {
            commentField.setEnabled(true);
            commentField.setText(invoice.getComments());
        }
    }

    /**
     * Posts the change to the UI thread, so onSyncResult can update the button whatever thread
     * delivers the result.
     */
    private void setRelatedJobText(String text) {
        NativeActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InvoiceController.this.relatedJobButton.setText(text);
            }
        });
    }

    /**
     * Points the invoice at jobId and zeroes the parts and labour costs before storing it; tax and
     * comment are left as they were.
     */
    private void resetInvoiceForJob(int jobId) {
        invoice.setInt("RELATED_JOB_ID", jobId);
        invoice.setDouble("TOTAL_PARTS_COST", 0.0);
        invoice.setDouble("LABOUR_COST", 0.0);
        ServiceManager.getInstance().getPollingService().insertRecord(invoice);
    }

    /**
     * Writes the values returned by the getters back, forcing any parts, labour or tax value that
     * is not positive to 0.0, keeps the comment, and inserts the record. This is also how a
     * freshly created invoice first reaches the store. Does nothing without an invoice.
     */
    private void refreshInvoiceTotals() {
        InvoiceLabour current = invoice;
        if (current != null) {
            double partsCost = current.getTotalPartsCost();
            double tax = 0.0;
            if (partsCost > 0.0) {
                InvoiceLabour target = invoice;
                target.setDouble("TOTAL_PARTS_COST", target.getTotalPartsCost());
            } else {
                invoice.setDouble("TOTAL_PARTS_COST", 0.0);
            }
            if (invoice.getLabourCost() > 0.0) {
                InvoiceLabour target = invoice;
                target.setDouble("LABOUR_COST", target.getLabourCost());
            } else {
                invoice.setDouble("LABOUR_COST", 0.0);
            }
            InvoiceLabour target;
            if (invoice.getTotalTax() > 0.0) {
                target = invoice;
                tax = target.getTotalTax();
            } else {
                target = invoice;
            }
            target.setDouble("TOTAL_TAX", tax);
            if (invoice.getComments() != null) {
                InvoiceLabour withComment = invoice;
                withComment.setObject("COMMENTS", withComment.getComments());
            }
            ServiceManager.getInstance().getPollingService().insertRecord(invoice);
        }
    }

    /**
     * Recomputes every amount from the stored parts, not from the text in the fields.
     */
    private static void updateTotals() {
        Double total = 0.0;
        if (invoice != null) {
            SortableList parts = ServiceManager.getInstance().getPollingService().queryAll(InvoicePart.DESCRIPTOR, new Condition("INVOICE_ID", 1, new Integer(invoice.getId())));
            if (parts != null && parts.size() > 0) {
                Double taxSum = total;
                Double labourSum = taxSum;
                for (int i = 0; i < parts.size(); i++) {
                    InvoicePart part = (InvoicePart) parts.get(i);
                    // Each line costs quantity times unit price. Labour lines add to the labour
                    // sum and every other line to the parts sum; all lines add tax at their own
                    // percentage rate.
                    Double lineCost = part.getQuantity() * part.getUnitPrice();
                    if (part.isLabour()) {
                        labourSum = labourSum + lineCost;
                    } else {
                        total = total + lineCost;
                    }
                    taxSum = taxSum + lineCost * (part.getTaxRate() / 100.0);
                }
                // Each sum is rounded to cents before the total is built, so the total is the sum
                // of the rounded values. Example: 2 × 10.00 at 10% plus labour 1.5 × 40.00 at 0%
                // gives parts 20, labour 60, tax 2 and a total of 82.
                Double partsCost = Math.round(total.doubleValue() * 100.0) / 100.0;
                Double labourCost = Math.round(labourSum.doubleValue() * 100.0) / 100.0;
                Double totalTax = Math.round(taxSum.doubleValue() * 100.0) / 100.0;
                total = partsCost + labourCost + totalTax;
                // The pattern has no grouping and drops trailing zeros, so 82 formats as "82" and
                // 20.5 as "20.5"; formatAmount then pads these and turns them into hundredths.
                Format format = new DecimalFormat("###.##");
                totalPartsCostField.setText(formatAmount(format.format(partsCost)));
                labourCostField.setText(formatAmount(format.format(labourCost)));
                totalTaxField.setText(formatAmount(format.format(totalTax)));
                totalCostField.setText(formatAmount(format.format(total)));
            }
        }
        // With no invoice, no parts or a zero total, all four fields show the currency setting's
        // symbol (default "$") followed by 0.00.
        if (total.doubleValue() == 0.0) {
            String zero = String.valueOf(UserSettings.getStringOrDefault("currency", "$") + "0.00");
            totalPartsCostField.setText(zero);
            labourCostField.setText(zero);
            totalTaxField.setText(zero);
            totalCostField.setText(zero);
        }
    }

    /**
     * Mode 1 shows the comment area; any other value, including the default 0, hides it and clears
     * the comment.
     */
    public int getCommentMode() {
        return UserSettings.getInt("job.invoice.comment", 0);
    }

    @Override
    public View createView(Context context) {
        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }
        (rootLayout = (LinearLayout) inflater.inflate(R.layout.invoice_details, null))
                .addView(new PageHeader(context, TextResources.getInstance().getText("invoice.screen.title"), true), 0);
        dataSaved = UserSettings.getBoolean("invoice.screen.data.saved", false);
        relatedJobButton = (Button) rootLayout.findViewById(R.id.invoice_details_relatedJob);
        setLocalizedText(R.id.invoice_details_relatedJob, "invoice.details.related.job.title");
        relatedJobButton.requestFocus();
        if (UserSettings.getBoolean("show.jobs", false)) {
            setLocalizedText(R.id.invoice_details_relatedJobLabel, "invoice.details.related.job.title");
            String hint = TextResources.getInstance().getText("trip.create.linkedjob.hint");
            relatedJobButton.setHint(hint);
            relatedJobButton.setHintTextColor(AndroidColorManager.getInstance().getColor("inputfield.label"));
            // Opening the job picker saves the current edits first.
            relatedJobButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InvoiceController controller = InvoiceController.this;
                    controller.saveRequested = true;
                    controller.hideKeyboard();
                    InvoiceController.this.saveInvoice();
                    InvoiceController.this.openJobPicker();
                }
            });
            setLocalizedText(R.id.invoice_details_reportPartUsedLabel, "invoices.table.header.title");
            // selectedJobId comes from the trip job setting; lastSelectedJobId is the job this
            // screen remembered on its previous run or save. Both default to -1.
            int selectedJobId = UserSettings.getInt("invoice.trip.job.id", -1);
            int lastSelectedJobId = UserSettings.getInt("invoice.screen.data.relatedjob", -1);
            log2.debug("InvoiceController", "selectedJobId " + selectedJobId + "lastSelectedJobId " + lastSelectedJobId);
            InvoiceLabour current = invoice;
            if (current == null) {
                // The requested job differs from the last one. With no last job, a fresh invoice
                // is created. If the last job no longer exists, its setting is dropped and no
                // invoice is loaded. Otherwise the last job's first invoice is reused with its
                // parts removed (or a new one is created) and moved to the new job with its costs
                // zeroed.
                if (selectedJobId > 0 && selectedJobId != lastSelectedJobId) {
                    if (lastSelectedJobId <= 0) {
                        createInvoice(selectedJobId);
                        refreshInvoiceTotals();
                    } else if ((Job) ServiceManager.getInstance().getPollingService().findByKey(Job.JOB_TABLE, lastSelectedJobId) == null) {
                        UserSettings.removeSetting("invoice.screen.data.relatedjob");
                    } else {
                        SortableList jobInvoices = InvoiceLabour.findInvoices(lastSelectedJobId);
                        if (jobInvoices.size() > 0) {
                            invoice = (InvoiceLabour) jobInvoices.get(0);
                            clearInvoiceParts();
                        } else {
                            createInvoice(selectedJobId);
                        }
                        resetInvoiceForJob(selectedJobId);
                    }
                } else if (selectedJobId == lastSelectedJobId) {
                    if ((Job) ServiceManager.getInstance().getPollingService().findByKey(Job.JOB_TABLE, selectedJobId) == null) {
                        UserSettings.removeSetting("invoice.trip.job.id");
                    } else {
                        SortableList jobInvoices = InvoiceLabour.findInvoices(selectedJobId);
                        if (jobInvoices.size() > 0) {
                            invoice = (InvoiceLabour) jobInvoices.get(0);
                            refreshInvoiceTotals();
                        } else {
                            createInvoice(selectedJobId);
                            resetInvoiceForJob(selectedJobId);
                        }
                    }
                }
            } else {
                // An invoice survives from an earlier instance, so it is reloaded by id to pick up
                // deletion. A missing record leaves the screen; a job change removes its parts and
                // moves it to the new job.
                int invoiceId = current.getId();
                InvoiceLabour stored = (InvoiceLabour) ServiceManager.getInstance().getPollingService().findByKey(InvoiceLabour.DESCRIPTOR, invoiceId);
                invoice = stored;
                if (stored == null) {
                    PageNavigator.getInstance().back();
                } else if (stored.getRelatedJobId() == selectedJobId) {
                    refreshInvoiceTotals();
                } else {
                    clearInvoiceParts();
                    resetInvoiceForJob(selectedJobId);
                }
            }
            // The selected job becomes the remembered last job, and relatedJobId is taken from
            // whatever invoice is now loaded.
            UserSettings.setLong("invoice.screen.data.relatedjob", selectedJobId);
            InvoiceLabour loaded = invoice;
            if (loaded != null) {
                relatedJobId = loaded.getRelatedJobId();
            } else {
                relatedJobId = -1;
            }
            Job job = (Job) ServiceManager.getInstance().getPollingService().findByKey(Job.JOB_TABLE, relatedJobId);
            // If the linked job cannot be found, the invoice is dropped and both job settings are
            // reset to -1, leaving the screen without a job.
            if (job == null) {
                invoice = null;
                UserSettings.setLong("invoice.trip.job.id", -1L);
                UserSettings.setLong("invoice.screen.data.relatedjob", -1L);
                relatedJobId = -1;
            }
            relatedJobButton.setText(job == null ? "" : job.getDisplayName());
        } else {
            ((LinearLayout) rootLayout.findViewById(R.id.invoice_details_relatedJob_layout)).setVisibility(8);
        }
        addPartButton = (Button) rootLayout.findViewById(R.id.invoice_details_addPart);
        setLocalizedText(R.id.invoice_details_addPart, "invoices.addPart.button.title");
        addPartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At exactly 20 parts an error dialog is shown instead of the editor; the button
                // stays enabled, so this check is what enforces the limit.
                if (partsAdapter.getCount() == 20) {
                    InvoiceController.this.showError(TextResources.getInstance().getText("invoice.error.add.part.maxlimit"), addPartButton);
                    return;
                }
                InvoiceController controller = InvoiceController.this;
                controller.saveRequested = true;
                controller.hideKeyboard();
                InvoiceController.this.saveInvoice();
                InvoiceController.this.openAddPart();
            }
        });
        submitButton = (Button) rootLayout.findViewById(R.id.invoice_details_submitInvoice);
        submitLabel = (TextView) rootLayout.findViewById(R.id.invoice_details_submitInvoiceLabel);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Submitting marks the linked job as attached to an invoice, saves the edits, and
                // queues a SubmitInvoiceTask stamped with the current time. The task receives the
                // invoice before clearSavedState nulls the static field, so this order must stay.
                Job job = (Job) ServiceManager.getInstance().getPollingService().findByKey(Job.JOB_TABLE, InvoiceController.this.relatedJobId);
                if (job != null) {
                    job.setBoolean("IS_JOB_ATTACH_TO_INVOICE", true);
                    job.save();
                }
                InvoiceController controller = InvoiceController.this;
                controller.saveRequested = true;
                controller.saveInvoice();
                ServiceManager.getInstance().getGpsService().queueTask(new SubmitInvoiceTask(new Date(), invoice));
                InvoiceController.this.clearSavedState();
                InvoiceController.this.hideKeyboard();
                PageNavigator.getInstance().back();
            }
        });
        noPartsLabel = (TextView) rootLayout.findViewById(R.id.invoice_details_noPartsAddedLabel);
        reportPartsLayout = (LinearLayout) rootLayout.findViewById(R.id.invoice_details_reportPartUsedMain_layout);
        partsListLayout = (LinearLayout) rootLayout.findViewById(R.id.invoices_details_listView_layout);
        noPartsDivider = rootLayout.findViewById(R.id.invoices_details_noParts_divider_view);
        (partsListView = (ExpandableHeightListView) rootLayout.findViewById(R.id.invoice_details_parts_listView)).setExpanded(true);
        setLocalizedText(R.id.invoice_details_noPartsAddedLabel, "invoices.part.no.parts.added");
        totalPartsCostField = (EditText) rootLayout.findViewById(R.id.invoice_details_totalPartsCost_value);
        setLocalizedText(R.id.invoice_details_totalPartsCostLabel, "invoices.tpc.field.title");
        labourCostField = (EditText) rootLayout.findViewById(R.id.invoice_details_labourCost_value);
        setLocalizedText(R.id.invoice_details_labourCostLabel, "invoices.lc.field.title");
        totalTaxField = (EditText) rootLayout.findViewById(R.id.invoice_details_totalTax_value);
        setLocalizedText(R.id.invoice_details_totalTax_label, "invoices.tt.field.title");
        totalCostField = (EditText) rootLayout.findViewById(R.id.invoice_details_totalCosts_value);
        setLocalizedText(R.id.invoice_details_totalCostsLabel, "invoices.tc.field.title");
        setLocalizedText(R.id.invoice_details_submitInvoiceLabel, "invoices.submit");
        // The comment field starts empty and disabled; loadComment and updateCommentFieldState set
        // its content and state later.
        InputFilter[] filters = {new InputFilter.LengthFilter(maxCommentLength)};
        commentField = (EditText) rootLayout.findViewById(R.id.invoice_details_comment_value);
        commentLayout = (LinearLayout) rootLayout.findViewById(R.id.invoice_details_commentPart);
        commentField.setFilters(filters);
        commentField.setText(null);
        commentField.setEnabled(false);
        // Outside mode 1 the area is made invisible and the comment is blanked in the record;
        // saveInvoice stores that only if a save was already requested.
        if (getCommentMode() == 1) {
            commentLayout.setVisibility(0);
        } else {
            commentLayout.setVisibility(4);
            commentField.setText(null);
            Record entity = invoice;
            if (entity != null) {
                entity.setObject("COMMENTS", "");
                saveInvoice();
            }
        }
        // Totals must be filled before updateSubmitState reads the total field.
        updateTotals();
        loadComment();
        // The adapter's list is a copy of this invoice's stored parts; deletes later go through
        // both the adapter and the store.
        ArrayList<InvoicePart> list = new ArrayList<>();
        if (invoice != null) {
            SortableList parts = ServiceManager.getInstance().getPollingService().queryAll(InvoicePart.DESCRIPTOR, new Condition("INVOICE_ID", 1, new Integer(invoice.getId())));
            if (parts != null && parts.size() > 0) {
                for (int i = 0; i < parts.size(); i++) {
                    list.add((InvoicePart) parts.get(i));
                }
            }
        }
        PartsAdapter adapter = (PartsAdapter) (partsAdapter = new PartsAdapter(context, list));
        partsListView.setAdapter(adapter);
        // With parts, the empty label and divider are hidden and the add-part look reflects the
        // 20-part limit; with none, the list area is hidden instead.
        if (partsAdapter.getCount() > 0) {
            noPartsLabel.setVisibility(8);
            noPartsDivider.setVisibility(8);
            if (partsAdapter.getCount() == 20) {
                setAddPartEnabled(false);
            } else {
                setAddPartEnabled(true);
            }
        } else {
            noPartsLabel.setVisibility(0);
            noPartsDivider.setVisibility(0);
            partsListLayout.setVisibility(8);
        }
        hideKeyboard();
        updateSubmitState();
        updateCommentFieldState();
        // A linked job enables editing; without one, disableFields overrides the states set just
        // above.
        if (relatedJobId > 0) {
            enableFields();
        } else {
            disableFields();
        }
        return rootLayout;
    }

    @Override
    public void onHide() {
        // Undoes onShow: removes the keyboard listener and the sync result listener, and sets the
        // soft input mode to 32 where onShow set 16.
        super.onHide();
        if (keyboardListener != null) {
            NativeActivity.instance.findViewById(android.R.id.content).getViewTreeObserver().removeGlobalOnLayoutListener(keyboardListener);
            keyboardListener = null;
        }
        ServiceManager.getInstance().getGpsService().removeResultListener(this);
        NativeActivity.instance.getWindow().setSoftInputMode(32);
    }

    @Override
    public void onBack() {
        // Leaving by back always saves, because saveRequested is set first.
        saveRequested = true;
        saveInvoice();
        super.onBack();
    }

    @Override
    public void onShow() {
        // Adds the keyboard listener at most once until onHide removes it, and subscribes to sync
        // results for onSyncResult.
        super.onShow();
        if (keyboardListener == null) {
            keyboardListener = new KeyboardLayoutListener();
            NativeActivity.instance.findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
        }
        ServiceManager.getInstance().getGpsService().addResultListener(this);
        NativeActivity.instance.getWindow().setSoftInputMode(16);
    }

    @Override
    public boolean canClose() {
        // Refuses to close while the soft keyboard is up, as tracked by KeyboardLayoutListener.
        return !keyboardShown;
    }

    @Override
    public void onBackPressed2() {
        // Applies the same save-before-leave rule as onBack to this back path.
        saveRequested = true;
        saveInvoice();
        super.onBackPressed2();
    }

    @Override
    public void onSyncResult(SyncTask.SyncResult event) {
        // Job changes: edits are saved if a save was requested. If the linked job has vanished,
        // state is cleared and the screen closes without the steps below; otherwise the job name
        // is refreshed. Part changes: after saving, a dialog shows the sync message, and its OK
        // leaves the screen. In the remaining cases the keyboard is hidden and the comment mode is
        // re-applied.
        if (event.isJobsChanged()) {
            if (invoice != null) {
                saveInvoice();
            }
            Job job = (Job) ServiceManager.getInstance().getPollingService().findByKey(Job.JOB_TABLE, relatedJobId);
            if (job == null) {
                relatedJobId = -1;
                clearSavedState();
                PageNavigator.getInstance().back();
                return;
            }
            setRelatedJobText(job.getDisplayName());
        }
        if (event.isPartsChanged()) {
            if (invoice != null) {
                saveInvoice();
            }
            DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PageNavigator.getInstance().back();
                    dialog.dismiss();
                }
            };
            ConfirmDialog dialog = new ConfirmDialog("invoices.part.updated.title", event.getMessage(), "confirm.ok", closeListener);
                dialog.setCancelable(true);
            dialog.setDismissOnTouchOutside(false);
            PageNavigator.getInstance().showDialog(dialog);
        }
        hideKeyboard();
        UserSettings.getBoolean("invoice.screen.data.saved", false);
        if (getCommentMode() == 1) {
            commentLayout.setVisibility(0);
        } else {
            commentLayout.setVisibility(4);
            commentField.setText(null);
            Record entity = invoice;
            if (entity != null) {
                entity.setObject("COMMENTS", "");
                saveInvoice();
            }
        }
    }

    // Hides the view with id 5001 while the soft keyboard is open.
    private class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            View content = NativeActivity.instance.findViewById(android.R.id.content);
            // The root view height minus the content height is treated as the keyboard; more than
            // 100 pixels counts as shown. Only a change of state updates keyboardShown and the
            // view, so repeated layouts in the same state do nothing.
            int heightDiff = content.getRootView().getHeight() - content.getHeight();
            if (heightDiff > 100 && !keyboardShown) {
                keyboardShown = true;
                log2.debug("InvoiceController", "Invoice : KeyBoard is SHOWN");
                View bottomView = NativeActivity.instance.findViewById(5001);
                if (bottomView != null) {
                    bottomView.setVisibility(8);
                }
            } else if (heightDiff <= 100 && keyboardShown) {
                keyboardShown = false;
                log2.debug("InvoiceController", "Invoice : KeyBoard is HIDDEN");
                View bottomView = NativeActivity.instance.findViewById(5001);
                if (bottomView != null) {
                    bottomView.setVisibility(0);
                }
            }
        }
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip the lookups.
     */
    private static class PartViewHolder {
        private RelativeLayout rowLayout;
        private TextView nameLabel;
        private TextView unitPriceLabel;
        private TextView quantityLabel;
        private ImageButton deleteButton;

        public PartViewHolder(TextView nameLabel, TextView unitPriceLabel, TextView quantityLabel, ImageButton deleteButton) {
            this.nameLabel = nameLabel;
            this.unitPriceLabel = unitPriceLabel;
            this.quantityLabel = quantityLabel;
            this.deleteButton = deleteButton;
        }

        public ImageButton getDeleteButton() {
            return deleteButton;
        }

        public RelativeLayout getRowLayout() {
            return rowLayout;
        }

        public TextView getNameLabel() {
            return nameLabel;
        }

        public TextView getQuantityLabel() {
            return quantityLabel;
        }

        public TextView getUnitPriceLabel() {
            return unitPriceLabel;
        }
    }

    /**
     * Binds InvoicePart records to part_row views, each with a delete button and a row click that
     * opens the part for editing.
     */
    private class PartsAdapter extends ArrayAdapter<InvoicePart> {
        private LayoutInflater inflater;

        public PartsAdapter(Context context, ArrayList<InvoicePart> list) {
            super(context, R.layout.part_row, R.id.part_row_partNameLabel, list);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View view, ViewGroup group) {
            InvoicePart item = (InvoicePart) getItem(position);
            TextView nameLabel;
            TextView unitPriceLabel;
            TextView quantityLabel;
            ImageButton deleteButton;
            // Listeners are attached only when a row is first inflated. They find their part
            // through the delete button's tag, which is reset on every bind, so a recycled row
            // acts on the part it currently shows.
            if (view == null) {
                view = this.inflater.inflate(R.layout.part_row, null);
                nameLabel = (TextView) view.findViewById(R.id.part_row_partNameLabel);
                unitPriceLabel = (TextView) view.findViewById(R.id.part_row_unitPriceLabel);
                quantityLabel = (TextView) view.findViewById(R.id.part_row_partQuantityLabel);
                deleteButton = (ImageButton) view.findViewById(R.id.part_row_deletePartButton);
                view.setTag(new PartViewHolder(nameLabel, unitPriceLabel, quantityLabel, deleteButton));
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clicked) {
                        // Removes the part from the list and the store, recomputes the totals,
                        // then updates the empty state, the add-part look and the submit and
                        // comment states.
                        InvoicePart part = (InvoicePart) clicked.getTag();
                        partsAdapter.remove(part);
                        ServiceManager.getInstance().getPollingService().deleteByKey(InvoicePart.DESCRIPTOR, part.getId());
                        partsAdapter.notifyDataSetChanged();
                        partsAdapter.getCount();
                        updateTotals();
                        if (partsAdapter.getCount() == 0) {
                            noPartsLabel.setVisibility(0);
                            noPartsDivider.setVisibility(0);
                            partsListLayout.setVisibility(8);
                        } else if (partsAdapter.getCount() < 20) {
                            setAddPartEnabled(true);
                        } else {
                            setAddPartEnabled(false);
                        }
                        updateSubmitState();
                        updateCommentFieldState();
                    }
                });
                ((RelativeLayout) view.findViewById(R.id.list_view_layout))
                        .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clicked) {
                        // Saves edits (only when a save was requested), stores the labour cost
                        // text, or "$0.00" when it is empty, in settings, and opens the part
                        // editor in edit mode for this row's part.
                        InvoiceController.this.saveInvoice();
                        InvoicePart part = (InvoicePart) clicked.findViewById(R.id.part_row_deletePartButton).getTag();
                        String labourCost = labourCostField.getText().toString();
                        UserSettings.setString("invoice.screen.data.labour.cost", StringUtil.isEmpty(labourCost) ? "$0.00" : labourCost);
                        PageNavigator.getInstance().push(new InvoiceAddPartController(part.getId(), true));
                    }
                });
            } else {
                PartViewHolder holder = (PartViewHolder) view.getTag();
                nameLabel = holder.getNameLabel();
                unitPriceLabel = holder.getUnitPriceLabel();
                quantityLabel = holder.getQuantityLabel();
                deleteButton = holder.getDeleteButton();
                holder.getRowLayout();
            }
            // Set on every bind so the listeners above see the current item.
            deleteButton.setTag(item);
            String name = item.getName();
            // String.valueOf of a double always contains a decimal point, so 12.5 shows as "12.50"
            // and 12.0 as "12.00", while 12.25 is shown as it is.
            String unitPrice = padDecimals(String.valueOf(item.getUnitPrice()));
            double quantity = item.getQuantity();
            // Labour quantities keep two decimals (1.5 becomes "1.50x"); others are truncated to
            // whole units (2.7 becomes "2x").
            String quantityText = item.isLabour() ? new DecimalFormat("#0.00").format(quantity) + "x" : String.valueOf((int) quantity) + "x";
            nameLabel.setText(name);
            unitPriceLabel.setText(String.valueOf(UserSettings.getStringOrDefault("currency", "$") + unitPrice + "/unit"));
            quantityLabel.setText(quantityText);
            return view;
        }
    }
}
