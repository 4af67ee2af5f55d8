/*
 * Builds the shared layout and widgets of the screens where the user activates, logs in or enters
 * a password, and sends their input on through one submit path. createView stores the Context and
 * lets the subclass's buildContent append views to container through the add and create helpers.
 * It then wraps container in a scroll view inside rootLayout and returns whatever createFooter
 * gives. The helpers need context and container, so they only work during or after createView. The
 * action button and Enter in an input row both call the subclass's submit, and showError can later
 * replace the error banner at the top of the column by posting the change to the UI thread.
 */
package app.activation;

import android.content.Context;
import android.text.InputType;
import android.text.method.DialerKeyListener;
import android.text.method.DigitsKeyListener;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.KeyListener;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.config.AppConfig;
import app.resources.AndroidColorManager;
import app.resources.AndroidFontManager;
import app.resources.TextResources;

import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.BaseViewController;
import com.brasatix.device.ui.Dimens;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.ffm.R;

/**
 * Base of the activation, login and password screens. createView lays out a column (container)
 * inside a scroll view (rootLayout holds the scroll view and any page header); buildContent fills
 * the column with the builders below, and the action button and the Enter key call submit.
 */
public abstract class AuthScreen extends BaseViewController implements View.OnKeyListener {

    /** Id of the show/hide toggle in each password row; callers renumber it after each row. */
    public static final int PASSWORD_TOGGLE_ID = 5101;

    /**
     * The task that the subclasses' submit passes the entered values to; both constructors set it.
     */
    protected AuthTask owner;
    /**
     * Only one of model and title is set, depending on which constructor ran; the other stays
     * null.
     */
    protected ActivationUser model;
    protected String title;
    /**
     * createErrorView reads this each time it builds a banner, so a message set before createView
     * shows up in the first layout.
     */
    protected String errorMessage;

    /**
     * Set by createView; every builder below makes its views with it, so none of them may run
     * before the first createView.
     */
    protected Context context;
    protected LinearLayout rootLayout;
    protected LinearLayout container;
    /**
     * The banner now in container, kept so showError can remove it before it adds the next one.
     */
    protected TextView errorView;
    /**
     * Holds the row from the most recent createPasswordField call; a later call overwrites it.
     */
    protected ViewGroup passwordRow;
    /**
     * Each addActionButton call replaces this, so with several buttons only the last one is kept.
     */
    protected Button actionButton;
    protected CheckBox biometricToggle;

    /** Set once the pre-filled text has been cleared by the first key. */
    protected boolean initialized;

    /**
     * @param title the text the screen starts with (a PIN to pre-fill), may be null
     * @param errorMessage the error shown at the top, or null
     */
    public AuthScreen(AuthTask owner, String title, String errorMessage, String tag) {
        super(tag);
        this.owner = owner;
        this.title = title;
        this.errorMessage = errorMessage;
    }

    /**
     * @param model the user the screen works on
     * @param errorMessage the error shown at the top, or null
     */
    public AuthScreen(AuthTask owner, ActivationUser model, String errorMessage, String tag) {
        super(tag);
        this.owner = owner;
        this.model = model;
        this.errorMessage = errorMessage;
    }

    /**
     * Called from createView once context and container are set; it appends the screen's views in
     * display order.
     */
    public abstract void buildContent();

    /**
     * Reached from the action button and from Enter in an input row.
     */
    protected abstract void submit();

    public abstract void onPasswordFocusChanged(boolean hasFocus, ValidatedEditText field);

    @Override
    public View createView(Context context) {
        this.context = context;
        // Reset on every build so the flag describes the views about to be made, not an earlier
        // layout.
        initialized = false;

        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(Dimens.padding, Dimens.padding, Dimens.padding, Dimens.padding);

        // Built before the scroll view is added, so a page header put into rootLayout by
        // addInfoBanner sits above the content.
        buildContent();

        ScrollView scroll = new ScrollView(context);
        // Fill viewport stretches a column that is shorter than the screen to the scroll view's
        // full height.
        scroll.setFillViewport(true);
        scroll.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A height of 0 with weight 1 gives the scroll view all the height left in rootLayout, so
        // a long column scrolls instead of running off the screen.
        rootLayout.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        // The page is the result of createFooter, not rootLayout itself, so an override can add a
        // footer around it.
        return createFooter(context);
    }

    /**
     * The page as shown; subclasses wrap rootLayout in a FooterLayout.
     */
    public View createFooter(Context context) {
        return rootLayout;
    }

    /**
     * Clears the header actions: the auth screens show no home, sync or GPS buttons.
     */
    protected void setupHeaderButtons() {
        PageNavigator.getInstance().clearMenuItems();
        PageNavigator.getInstance().refreshMenu();
    }

    /**
     * bannerText is a TextResources key, not the text. The banner is appended at the current end
     * of container, so it sits on top only when it is added first.
     */
    public void addInfoBanner(String bannerText) {
        TextView banner = new TextView(context);
        banner.setId(nextId());
        banner.setText(TextResources.getInstance().getText(bannerText));
        banner.setGravity(Gravity.CENTER_HORIZONTAL);
        AndroidFontManager.getInstance().applyToTextView(banner, "auth.banner.text");
        banner.setTextColor(AndroidColorManager.getInstance().getColor("auth.banner.text"));
        banner.setPadding(Dimens.padding, Dimens.padding, Dimens.padding, Dimens.padding);
        container.addView(banner);
    }

    /**
     * Looks key up in TextResources and appends the label. The returned view lets the caller
     * change gravity or padding afterwards, as UserConfirmScreen does.
     */
    public TextView addLabel(String key) {
        TextView label = new TextView(context);
        label.setId(nextId());
        label.setText(TextResources.getInstance().getText(key));
        AndroidFontManager.getInstance().applyToTextView(label, "auth.label.text");
        label.setTextColor(AndroidColorManager.getInstance().getColor("auth.label.text"));
        container.addView(label);
        return label;
    }

    /**
     * A row holding one entry field (child 0); the caller adds it to the container.
     */
    protected ViewGroup createInputRow() {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        row.setPadding(Dimens.padding, 0, Dimens.padding, 0);
        // The entry background is used only on touchscreen devices, and the null check leaves the
        // row plain while there is no activity instance.
        if (NativeActivity.instance != null && NativeActivity.instance.hasTouchscreen()) {
            row.setBackgroundResource(R.drawable.text_entry_bgrd);
        }

        ValidatedEditText field = new ValidatedEditText(context);
        field.setId(nextId());
        field.setSingleLine(true);
        field.setGravity(Gravity.CENTER);
        // Registering this screen as the key listener sends Enter in this field to onKey, which
        // calls submit.
        field.setOnKeyListener(this);
        AndroidFontManager.getInstance().applyToTextView(field, "auth.edittext.text");
        row.addView(field, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /**
     * Adds a password row (masked field and a show/hide toggle with PASSWORD_TOGGLE_ID) to the
     * container; passwordRow then holds that row.
     */
    public EditText createPasswordField() {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Dimens.padding, 0, Dimens.padding, 0);

        // Final so that the toggle's click handler can reach it.
        final ValidatedEditText field = new ValidatedEditText(context);
        field.setId(nextId());
        field.setSingleLine(true);
        // The input type and the transformation both mask the text at first; the toggle later
        // swaps only the transformation.
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        field.setTransformationMethod(PasswordTransformationMethod.getInstance());
        AndroidFontManager.getInstance().applyToTextView(field, "auth.edittext.text");
        // hasError is still false here, so this sets the default background.
        field.updateBackground();
        // Width 0 with weight 1 lets the field take whatever row width the toggle leaves.
        row.addView(field, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        final Button toggle = new Button(context);
        // Every password row's toggle gets this same id, so lookups and focus links by id can tell
        // them apart only after the caller gives each a new id.
        toggle.setId(PASSWORD_TOGGLE_ID);
        toggle.setText(TextResources.getInstance().getText("password.show"));
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A masked field has PasswordTransformationMethod. Switching to
                // HideReturnsTransformationMethod shows the plain text, and switching back masks
                // it again.
                boolean hidden = field.getTransformationMethod() instanceof PasswordTransformationMethod;
                field.setTransformationMethod(hidden ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
                // Changing the transformation can move the cursor, so this puts it back after the
                // last character.
                field.setSelection(field.getText().length());
                // The label names the next action: after the text is shown it reads password.hide,
                // and after it is masked it reads password.show.
                toggle.setText(TextResources.getInstance().getText(hidden ? "password.hide" : "password.show"));
            }
        });
        row.addView(toggle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        passwordRow = row;
        container.addView(row);
        return field;
    }

    /**
     * Left/right keys move between a password field and its toggle.
     */
    protected void setupPasswordToggleFocus(EditText field, Button toggle) {
        // The links use the ids the views have now, so call this after any renumbering of the
        // toggle.
        field.setNextFocusRightId(toggle.getId());
        toggle.setNextFocusLeftId(field.getId());
    }

    public LinearLayout createDivider() {
        LinearLayout divider = new LinearLayout(context);
        View line = new View(context);
        line.setBackgroundColor(AndroidColorManager.getInstance().getColor("auth.divider"));
        divider.setPadding(0, Dimens.padding, 0, Dimens.padding);
        divider.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        container.addView(divider);
        return divider;
    }

    /**
     * The password policy hint, not yet added; callers place it.
     */
    public TextView createSubItemText() {
        TextView hint = new TextView(context);
        hint.setId(nextId());
        hint.setText(PasswordPolicy.passwordHint());
        AndroidFontManager.getInstance().applyToTextView(hint, "auth.hint.text");
        hint.setTextColor(AndroidColorManager.getInstance().getColor("auth.hint.text"));
        hint.setPadding(Dimens.padding, 0, Dimens.padding, Dimens.spacing);
        // Unlike the add helpers, this leaves container alone, so the hint can be placed anywhere,
        // such as inside a row.
        return hint;
    }

    public void addActionButton(String key) {
        actionButton = new Button(context);
        actionButton.setId(nextId());
        actionButton.setText(TextResources.getInstance().getText(key));
        AndroidFontManager.getInstance().applyToButton(actionButton, "auth.button.text");
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click runs the subclass's submit, the same path as Enter in an input row.
                submit();
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Dimens.padding, Dimens.padding, Dimens.padding, Dimens.padding);
        container.addView(actionButton, lp);
    }

    public void addSpacer() {
        View spacer = new View(context);
        container.addView(spacer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Dimens.padding * 2));
    }

    public TextView createVersionLabel() {
        TextView version = new TextView(context);
        version.setId(nextId());
        // With the AppConfig values shown, this reads the version.label text followed by " 1.0.0
        // (1)".
        version.setText(TextResources.getInstance().getText("version.label") + " " + AppConfig.VERSION + " (" + AppConfig.BUILD + ")");
        version.setGravity(Gravity.CENTER_HORIZONTAL);
        AndroidFontManager.getInstance().applyToTextView(version, "auth.version.text");
        version.setTextColor(AndroidColorManager.getInstance().getColor("auth.version.text"));
        container.addView(version);
        return version;
    }

    /**
     * @param digitsOnly true for a PIN (digits only), false for a phone number (dialer keys)
     */
    public KeyListener createKeyListener(boolean digitsOnly) {
        if (digitsOnly) {
            // Neither a sign nor a decimal point is allowed, so only the digits 0 to 9 get
            // through.
            return DigitsKeyListener.getInstance(false, false);
        }
        // Besides digits, the dialer listener also passes phone symbols such as +, * and #.
        return DialerKeyListener.getInstance();
    }

    /**
     * The error banner for errorMessage, or null when there is none; not yet added.
     */
    protected TextView createErrorView(Context context) {
        // No message means no banner, so callers must check for null before adding the view.
        if (errorMessage == null) {
            return null;
        }
        TextView error = new TextView(context);
        error.setId(nextId());
        error.setText(errorMessage);
        AndroidFontManager.getInstance().applyToTextView(error, "auth.message.text");
        error.setTextColor(AndroidColorManager.getInstance().getColor("auth.message.text"));
        error.setBackgroundResource(R.drawable.error_background);
        error.setPadding(Dimens.padding, Dimens.spacing, Dimens.padding, Dimens.spacing);
        // Focusable so that key navigation can reach the message.
        error.setFocusable(true);
        return error;
    }

    /**
     * The "log in with fingerprint" choice.
     */
    public void addBiometricRow(boolean checked) {
        // Replaces biometricToggle, so the field refers to the latest row; checked sets its
        // starting state.
        biometricToggle = new CheckBox(context);
        biometricToggle.setId(nextId());
        biometricToggle.setText(TextResources.getInstance().getText("login.biometric.label"));
        AndroidFontManager.getInstance().applyToTextView(biometricToggle, "auth.label.text");
        biometricToggle.setTextColor(AndroidColorManager.getInstance().getColor("auth.label.text"));
        biometricToggle.setChecked(checked);
        container.addView(biometricToggle);
    }

    /**
     * Replaces the error banner at the top with the given message. Safe to call from any thread.
     */
    public void showError(final String message) {
        // Stored at once on the calling thread, so a layout that createView builds later shows
        // this message even if the posted update finds no container.
        errorMessage = message;
        // View changes have to run on the UI thread, and NativeActivity.instance must be set when
        // this is called.
        NativeActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Before the first createView there is no column to update.
                if (container == null) {
                    return;
                }
                if (errorView != null) {
                    // The old banner is removed first, so repeated calls never stack banners.
                    container.removeView(errorView);
                }
                // A null message leaves errorView null, so the call just removes the banner.
                errorView = createErrorView(context);
                if (errorView != null) {
                    // Index 0 puts the banner above everything else, including a banner added by
                    // addInfoBanner.
                    container.addView(errorView, 0);
                }
            }
        });
    }

    /**
     * Enter submits the screen.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down event submits, so one press does not submit twice, once on down and
        // once on up.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            submit();
            // Returning true consumes Enter, so the field does not act on it as well.
            return true;
        }
        // Other keys go on to normal handling, so typing still works.
        return false;
    }

    /**
     * An entry field that remembers whether its value failed validation and shows it in its
     * background.
     */
    public static class ValidatedEditText extends EditText {
        /**
         * Public and unchecked; the look changes only when updateBackground runs after this is
         * set.
         */
        public boolean hasError;

        public ValidatedEditText(Context context) {
            super(context);
        }

        public void updateBackground() {
            setBackgroundResource(hasError ? R.drawable.edittext_error : R.drawable.edittext_default);
        }
    }
}
