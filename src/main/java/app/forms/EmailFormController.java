/*
 * Lays out a recipient page (title, instructions, a token field with contact suggestions, and a
 * Skip/Send bar) and then finishes the held task. createView loads the device's email contacts
 * into a suggestion adapter and calls the subclass's configureInput to create recipientField; a
 * text watcher enables Send only while the field holds non-blank text. Send runs
 * validateAndSubmit, which checks each token and each piece of typed text against
 * TokenCompleteView.EMAIL_PATTERN, hands the comma-joined list to submitText and shows a brief
 * wait dialog. Skip bypasses all of that, and both paths then execute or submit the task.
 */
package app.forms;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.di.ServiceManager;
import app.resources.AndroidColorManager;
import app.resources.AndroidFontManager;
import app.resources.TextResources;
import app.util.FlurryUtil;
import app.util.Logger;
import app.util.StringUtil;

import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.BaseViewController;
import com.brasatix.device.ui.ConfirmDialog;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.device.ui.Dimens;
import com.brasatix.device.ui.email.RecipientAdapter;
import com.brasatix.device.ui.email.RecipientEntry;
import com.brasatix.device.ui.email.TokenCompleteView;
import com.brasatix.ffm.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared screen for collecting email recipients before an AbstractFormComponent finishes. Subclasses create
 * recipientField in configureInput and choose where the joined address list goes in submitText.
 */
public abstract class EmailFormController extends BaseViewController {
    /**
     * Assigned by the subclass in configureInput; it is null until createView calls that method,
     * which is why onShow and validateAndSubmit check it.
     */
    public TokenCompleteView recipientField = null;
    /**
     * Owner of the outcome: submitText implementations post addresses to it, and validateAndSubmit
     * executes or submits it afterward.
     */
    public AbstractFormComponent task;
    /**
     * Kept as a field so the text watcher added in createView can toggle it.
     */
    private Button sendButton;

    public EmailFormController(AbstractFormComponent task) {
        super("EmailController");
        this.task = task;
    }

    private View createButtonBar(final Context context) {
        // Create the bottom container for the buttons
        LinearLayout llButton = null;
        // One shared params object with weight 1 gives Skip and Send equal halves of the bar's
        // width.
        LinearLayout.LayoutParams weight = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);

        llButton = new LinearLayout(context);
        llButton.setBackgroundResource(android.R.drawable.bottom_bar);
        llButton.setOrientation(LinearLayout.HORIZONTAL);
        llButton.setGravity(Gravity.CENTER_VERTICAL);

        Button btnSkip = new Button(context);
        btnSkip.setLayoutParams(weight);
        btnSkip.setText(TextResources.getInstance().getText("email.form.skip"));
        AndroidFontManager.getInstance().applyToButton(btnSkip,
                "form.button.text");
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard before the task proceeds.
                InputMethodManager inputManager = (InputMethodManager) NativeActivity.instance
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                FlurryUtil.logEvent("EmailForm.Skip");

                // Skip ignores anything entered and goes straight to finishing the task.
                validateAndSubmit(true);
            }
        });

        sendButton = new Button(context);
        sendButton.setLayoutParams(weight);
        sendButton.setText(TextResources.getInstance().getText("email.form.send"));
        AndroidFontManager.getInstance().applyToButton(sendButton,
                "form.button.text");
        // Stays disabled until the text watcher in createView sees non-blank input.
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager) NativeActivity.instance
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                FlurryUtil.logEvent("EmailForm.Send");

                validateAndSubmit(false);
            }
        });

        llButton.addView(btnSkip);
        llButton.addView(sendButton);

        return llButton;
    }

    /**
     * Reads contact email rows into RecipientEntry items for the suggestion adapter; returns an
     * empty array when the query yields null or no rows.
     */
    private RecipientEntry[] loadContacts(Context context) {
        ContentResolver cr = context.getContentResolver();
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.DATA,
        };

        // The selection drops rows with an empty address. The sort puts display names without '@'
        // first (CASE gives 1, otherwise 2), then orders by display name and by address ignoring
        // case, so contacts with real names come before ones named only by an address.
        Cursor c = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection,
                ContactsContract.CommonDataKinds.Email.DATA + " NOT LIKE ''", null,
                "CASE WHEN " + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + " NOT LIKE '%@%' THEN 1 ELSE 2 END, " +
                        ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + ", " + ContactsContract.CommonDataKinds.Email.DATA + " COLLATE NOCASE"
        );
        if (c != null && c.getCount() > 0) {
            int dnIndex = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            int emailIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);

            ArrayList<RecipientEntry> recipientEntries = new ArrayList<>();
            try {
                while (c.moveToNext()) {
                    String dn = c.getString(dnIndex);
                    String email = c.getString(emailIndex);

                    // Besides the empty addresses the query already excludes, this skips null or
                    // blank ones.
                    if (!StringUtil.isBlank(email)) {
                        recipientEntries.add(new RecipientEntry(dn, email));
                    }
                }
                RecipientEntry[] results = new RecipientEntry[recipientEntries.size()];
                recipientEntries.toArray(results);
                return results;
            } finally {
                // Closes the cursor even if reading a row throws.
                c.close();
            }
        }
        return new RecipientEntry[0];
    }

    /**
     * With skip true, nothing is validated or submitted. Otherwise tokens are checked first, then
     * typed text; the first invalid address shows an error dialog and returns before the task is
     * finished, so the user can correct it and press Send again.
     */
    private void validateAndSubmit(boolean skip) {
        if (!skip && recipientField != null &&
                (recipientField.getText() != null ||
                        recipientField.getObjects().size() > 0)) {
            StringBuilder emails = new StringBuilder();
            // The view's objects are cast to RecipientEntry; null entries and blank addresses are
            // passed over without an error.
            for (RecipientEntry rec : (List<RecipientEntry>) (List) recipientField.getObjects()) {
                if (rec != null && !StringUtil.isBlank(rec.getEmail())) {
                    if (TokenCompleteView.EMAIL_PATTERN.matcher(rec.getEmail().trim()).matches()) {
                        if (emails.length() > 0) {
                            emails.append(",");
                        }
                        emails.append(rec.getEmail().trim());
                    } else {
                        // The bad token is removed from the field before the error shows, so the
                        // next Send no longer trips on it.
                        recipientField.removeObject(rec.getEmail());

                        String message = TextResources.getInstance().getText("email.form.error.prefix") +
                                rec.getEmail() +
                                TextResources.getInstance().getText("email.form.error.postfix");

                        ConfirmDialog alert = new ConfirmDialog("email.form.error.title",
                                message, "confirm.ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }

                        });
                        PageNavigator.getInstance().showDialog(alert);
                        return;
                    }
                }
            }

            for (String email : recipientField.getText().toString().split("[,; ]")) {
                if (!StringUtil.isBlank(email)) {
                    Pattern pattern = TokenCompleteView.EMAIL_PATTERN;
                    Matcher m = pattern.matcher(email.trim());
                    // Unlike a bad token, bad typed text stays in the field so the user can edit
                    // it.
                    if (!m.matches()) {
                        String message = TextResources.getInstance().getText("email.form.error.prefix") +
                                email +
                                TextResources.getInstance().getText("email.form.error.postfix");

                        ConfirmDialog alert = new ConfirmDialog("email.form.error.title",
                                message, "confirm.ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }

                        });
                        PageNavigator.getInstance().showDialog(alert);
                        return;
                    } else {
                        if (emails.length() > 0) {
                            emails.append(",");
                        }
                        emails.append(email.trim());
                    }
                }
            }

            // Called even when the collected list is empty.
            submitText(emails.toString());

            // The wait message is shown only when at least one address was collected.
            if (!StringUtil.isBlank(emails.toString())) {
                SubmitDialog waitDialog = new SubmitDialog();
                waitDialog.show();
            }
        }
        // Reached after Skip or a successful Send. A task without a response is executed here; one
        // that already has a response goes to the UI provider instead.
        if (task.getResponse() == null) {
            try {
                task.execute();
            } catch (Exception e) {
                // The failure is logged and the log flushed; the exception is not rethrown.
                log2.errorWithThrowable("Email Form Controller",
                        "FormPostTask failed ", e);
                Logger.flushEntries(true);
            }
        } else {
            ServiceManager.getInstance().getUiProvider().submit(task);
        }
    }

    /**
     * Back does nothing here and canClose reports false, leaving Skip and Send as this screen's
     * own ways forward.
     */
    @Override
    public void onBack() {
    }

    @Override
    public boolean canClose() {
        return false;
    }

    /**
     * Builds the page in a RelativeLayout: header at the top, instructions below it, recipient
     * field below the instructions, button bar pinned to the bottom. Ids 1 and 2 are set so the
     * BELOW rules can refer to the header and instructions.
     */
    @Override
    public View createView(Context context) {
        RelativeLayout master = new RelativeLayout(context);
        master.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        master
                .setBackgroundResource(R.drawable.background_no_watermark);

        TextView headerSection = new TextView(context);
        headerSection.setBackgroundResource(R.drawable.forms_form_header);
        headerSection.setTextColor(AndroidColorManager.getInstance().getColor("page.header.text"));
        AndroidFontManager.getInstance().applyToTextView(headerSection, "page.header.text");
        headerSection.setShadowLayer(3, 0, 0, AndroidColorManager.getInstance().getColor("default.shadow"));
        headerSection.setPadding(5, 0, 5, Dimens.headerPaddingBottom);
        headerSection.setText(getTitle());
        headerSection.setId(1);
        headerSection.setMaxLines(1);
        headerSection.setEllipsize(TextUtils.TruncateAt.END);

        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        master.addView(headerSection, headerParams);

        TextView instructions = new TextView(context);
        instructions.setId(2);
        AndroidFontManager.getInstance().applyToTextView(instructions, "email.form.header");
        instructions.setPadding(10, 20, 10, 20);
        instructions.setText(getHeaderText());

        RelativeLayout.LayoutParams instructionParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        instructionParams.addRule(RelativeLayout.BELOW, headerSection.getId());
        master.addView(instructions, instructionParams);

        // Suggestions come from the device's email contacts, loaded once each time the view is
        // created.
        final RecipientAdapter<RecipientEntry> adapter = new RecipientAdapter<RecipientEntry>(context, R.layout.person_layout, loadContacts(context)) {
            @Override
            protected boolean matches(RecipientEntry item, String prefix) {
                prefix = prefix.toLowerCase();
                return item.getName().toLowerCase().startsWith(prefix)
                        || item.getEmail().toLowerCase().startsWith(prefix);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                // Reuses a recycled row when one is passed in and inflates person_layout
                // otherwise.
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.person_layout, parent, false);
                }

                RecipientEntry start = getItem(position);
                ((TextView) view.findViewById(R.id.name)).setText(start.getName());
                ((TextView) view.findViewById(R.id.email)).setText(start.getEmail());

                return view;
            }
        };

        // The bar is built before configureInput so sendButton exists when the text watcher below
        // refers to it.
        View buttonBar = createButtonBar(context);

        // Child order depends on the input device: with a touchscreen the bar is added before the
        // recipient field, otherwise after it; both ways it is pinned to the bottom.
        if (NativeActivity.instance.hasTouchscreen()) {
            final RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            master.addView(buttonBar, buttonParams);
        }

        // recipientField is null until this call, so the watcher and layout steps that follow must
        // come after it.
        configureInput(context, adapter);

        recipientField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Send follows the field's text: non-blank text enables it, blank or null disables
                // it; Skip is never disabled.
                if (s != null && !StringUtil.isBlank(s.toString())) {
                    sendButton.setEnabled(true);
                } else {
                    sendButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        RelativeLayout.LayoutParams recipientParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        recipientParams.addRule(RelativeLayout.BELOW, instructions.getId());
        recipientParams.setMargins(10, 0, 10, 0);
        master.addView(recipientField, recipientParams);

        // Without a touchscreen the bar is added last, after the recipient field.
        if (!NativeActivity.instance.hasTouchscreen()) {
            RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            master.addView(buttonBar, buttonParams);
        }

        return master;
    }

    /**
     * Must assign recipientField; createView uses it right after this call.
     */
    public abstract void configureInput(Context context, ArrayAdapter<RecipientEntry> adapter);

    public abstract String getHeaderText();

    /**
     * Text for the wait dialog shown after a non-empty submit.
     */
    public abstract String getSubmitMessage();

    public abstract String getTitle();

    /**
     * Receives the validated, comma-joined addresses, which may be empty.
     */
    public abstract void submitText(String text);

    @Override
    public void onHide() {
        super.onHide();

        // Switches the window back to panning when this screen hides, undoing the resize mode set
        // in onShow.
        NativeActivity.instance.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onShow() {
        super.onShow();

        if (recipientField != null) {
            // Puts the cursor in the recipient field as soon as the screen shows.
            recipientField.requestFocus();
        }
        // Resize mode shrinks the window when the keyboard opens, keeping the bottom-aligned
        // button bar visible above it.
        NativeActivity.instance.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Message dialog over a transparent window background that the user cannot cancel and that
     * closes itself 2.5 seconds after it is created.
     */
    private class SubmitDialog extends Dialog {
        public SubmitDialog() {
            super(NativeActivity.instance);
            this.setCancelable(false);
            this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);

            LinearLayout container = new LinearLayout(NativeActivity.instance);

            container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            container.setOrientation(LinearLayout.VERTICAL);
            container.setGravity(Gravity.CENTER);
            container.setBackgroundResource(R.drawable.transition_shape);

            DisplayMetrics metrics = null;
            int displayHeight;
            int displayWidth;
            WindowManager windowManager = NativeActivity.instance.getWindowManager();
            // From API 30 on, the window bounds minus system bar insets are used; older versions
            // read the default display's metrics.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics windowMetrics = windowManager.getCurrentWindowMetrics();
                Insets windowInsets = windowMetrics.getWindowInsets()
                        .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                displayHeight = windowMetrics.getBounds().height() - (windowInsets.top + windowInsets.bottom);
                displayWidth = windowMetrics.getBounds().width() - (windowInsets.left + windowInsets.right);
            } else {
                android.view.Display display = windowManager.getDefaultDisplay();
                metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                displayHeight = metrics.heightPixels;
                displayWidth = metrics.widthPixels;
            }

            // Minimum size is a quarter of the height and three quarters of the width: 1080 by
            // 2200 usable pixels give at least 810 wide and 550 tall.
            container.setMinimumHeight(displayHeight / 4);
            container.setMinimumWidth(displayWidth * 3 / 4);

            TextView message = new TextView(NativeActivity.instance);
            message.setTextColor(Color.WHITE);
            message.setText(getSubmitMessage());
            message.setTextSize(18);
            message.setPadding(40, 40, 40, 40);
            message.setGravity(Gravity.CENTER);

            container.addView(message, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            this.setContentView(container);
            // Posted on the container, so the dialog dismisses itself after 2500 ms;
            // setCancelable(false) keeps Back from closing it sooner.
            container.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, 2500);
        }
    }

}
