/*
 * One checkbox for fingerprint login, placed under a page header and wrapped in a footer layout.
 * The box shows the current choice from the service and is greyed out when there is no sensor.
 * Each change goes straight to setBiometricEnabled and then flush, so unchecking removes the kept
 * password hash at once.
 */
package auth.biometric;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.di.ServiceManager;
import app.resources.TextResources;

import com.brasatix.device.ui.BaseViewController;
import com.brasatix.device.ui.Dimens;
import com.brasatix.device.ui.FooterLayout;
import com.brasatix.device.ui.PageHeader;

/**
 * Options > Fingerprint: turns fingerprint login on or off (saved at once).
 */
public class BiometricSettingsScreen extends BaseViewController implements CompoundButton.OnCheckedChangeListener {

    public BiometricSettingsScreen(Context context) {
        super("BiometricSettingsScreen");
    }

    @Override
    public View createView(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(new PageHeader(context, TextResources.getInstance().getText("options.fingerprint.title"), true));

        // getCacheService returns the BiometricService that holds the choice; it is looked up
        // again in the change handler.
        BiometricService service = ServiceManager.getInstance().getCacheService();

        CheckBox toggle = new CheckBox(context);
        toggle.setId(nextId());
        toggle.setText(TextResources.getInstance().getText("login.biometric.label"));
        toggle.setTextColor(Color.BLACK);
        toggle.setPadding(Dimens.padding, Dimens.padding, Dimens.padding, Dimens.padding);
        // setChecked runs before the listener is attached, so setting the initial state does not
        // trigger a save.
        toggle.setChecked(service.isBiometricEnabled());
        // When there is no sensor, the disabled box still shows the saved choice.
        toggle.setEnabled(service.isBiometricAvailable());
        toggle.setOnCheckedChangeListener(this);
        layout.addView(toggle);

        TextView note = new TextView(context);
        note.setText(TextResources.getInstance().getText("options.fingerprint.message"));
        note.setTextColor(Color.DKGRAY);
        note.setPadding(Dimens.padding, 0, Dimens.padding, Dimens.padding);
        layout.addView(note);

        return new FooterLayout(context, layout, null, null, -2);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        BiometricService service = ServiceManager.getInstance().getCacheService();
        service.setBiometricEnabled(isChecked);
        // Saving at once means isDirty is false again after every toggle, and unchecking also
        // clears "upw".
        service.flush();
    }
}
