/*
 * Builds a settings menu screen whose rows depend on the mode number passed at construction: mode
 * 2 gives a services row and a bridge URL row, mode 3 a maintenance list (deactivation, data
 * clearing, forced login, debug and log tools), and any other value the main options list. The
 * constructor fills the item list once. createView wraps that list in an OptionsAdapter inside a
 * ListView, and onItemClick maps each row's action number to a confirm dialog, a pushed screen or
 * a direct call. Checkable rows report to onCheckedChanged, which asks for confirmation before
 * turning drive detection on. The log export, file URI and log level paths read the context saved
 * by createView, so the view must be built before they run.
 */
package app.controller;

import app.activation.AuthTask;
import app.activation.ClearDataTask;
import app.shutdown.DeactivateDeviceTask;
import app.activation.UserSetting;
import app.comm.CommunicationService;
import app.comm.DispatchMessage;
import app.config.AppConfig;
import app.di.ServiceManager;
import app.gps.GpsFix;
import app.resources.AndroidColorManager;
import app.resources.AndroidFontManager;
import app.resources.TextResources;
import app.sync.FcmRegistrationTask;
import app.sync.SubmitEventTask;
import app.timecard.TimecardActionManager;
import app.util.DialogDismissListener;
import app.util.Logger;
import app.util.StringUtil;
import app.util.UserSettings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import auth.biometric.BiometricSettingsScreen;

import com.brasatix.biz.mileage.TripMotionDetectionService;
import com.brasatix.device.ApplicationController;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.notification.FCMReceiver;
import com.brasatix.device.ui.BaseViewController;
import com.brasatix.device.ui.ConfirmDialog;
import com.brasatix.device.ui.Dimens;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.device.ui.FooterLayout;
import com.brasatix.device.ui.PageHeader;
import com.brasatix.ffm.R;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as the row click listener for its own ListView and as the checked-change listener for every
 * checkbox the adapter shows.
 */
public class OptionsController extends BaseViewController implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener{

	/**
	 * Data for one menu row. action selects the onItemClick branch. checkId becomes the checkbox's
	 * view id, so onCheckedChanged can switch on it. A non-null subtitle only decides whether a
	 * second line is added; the text shown on that line is description.
	 */
	private class MenuItem {
		private final String title;
		private final int action;
		private final boolean checkable;
		private final String subtitle;
		private final int checkId;
		private final boolean checked;
		private final String description;

		/**
		 * Plain row: not checkable and with no subtitle, so getView may reuse a recycled view for
		 * it.
		 */
		public MenuItem(String title, int action) {
			this.title = title;
			this.action = action;
			this.checkable = false;
			this.subtitle = null;
			this.checkId = 0;
			this.checked = false;
			this.description = null;
		}

		/**
		 * Full form, used only for the drive detection row, whose action and checkId are both 20.
		 */
		public MenuItem(String title, int action, boolean checkable, String subtitle, String description, int checkId, boolean checked) {
			this.title = title;
			this.action = action;
			this.checkable = checkable;
			this.subtitle = subtitle;
			this.checkId = checkId;
			this.checked = checked;
			this.description = description;
		}

		public int getAction() {
			return action;
		}

		public boolean isCheckable() {
			return checkable;
		}

		public String getSubtitle() {
			return subtitle;
		}

		public String getTitle() {
			return title;
		}

	}

	/**
	 * Inflates settings_layout for each row, adding a checkbox or a detail line when the item asks
	 * for one.
	 */
	private class OptionsAdapter extends ArrayAdapter<MenuItem> {

		private LayoutInflater inflater;

		private OptionsAdapter(Context context, ArrayList<MenuItem> items) {
			super(context, android.R.layout.simple_list_item_1, items);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = getContext();
			MenuItem item = getItem(position);
			// Reuse is only tried when the new item is plain. A checkable or subtitled row needs a
			// visible checkbox or an extra child view, so it always gets a fresh inflation.
			if (convertView != null && !item.isCheckable() && item.getSubtitle() == null) {
				// Recycled plain row: only the label text and tag are refreshed
				RelativeLayout relativeLayout = (RelativeLayout) ((LinearLayout) convertView).getChildAt(0);
				// Relies on the label being the second child of the row's first child in the
				// inflated layout.
				TextView menuText = (TextView) relativeLayout.getChildAt(1);
				MenuItem shown = (MenuItem) menuText.getTag();
				// Also requires the row to have last shown a plain item. A recycled row that
				// showed a checkbox or detail line, or has no tag, falls through and is rebuilt.
				if (shown != null && !shown.isCheckable() && shown.getSubtitle() == null) {
					menuText.setTag(item);
					menuText.setText(item.getTitle());
					menuText.setContentDescription(item.getTitle());
					return convertView;
				}
			}
			// Inflated with no parent, so the row keeps the LinearLayout root that the recycle
			// path casts to.
			LinearLayout itemView = (LinearLayout) inflater.inflate(R.layout.settings_layout, null);
			TextView menuText = (TextView) itemView.findViewById(R.id.settings_menu_item_label);
			// A fixed id of 1 gives the RelativeLayout rules below a target for BELOW and
			// ALIGN_LEFT. It replaces the resource id, so this label can no longer be found by its
			// layout id.
			menuText.setId(1);
			// The tag records which item the row shows, so a later recycle can tell whether the
			// row is plain.
			menuText.setTag(item);
			AndroidFontManager.getInstance().applyToTextView(menuText, "options.list.text");
			// Long titles wrap to at most two lines, then end in an ellipsis.
			menuText.setMaxLines(2);
			menuText.setEllipsize(TextUtils.TruncateAt.END);

			menuText.setText(item.getTitle());
			menuText.setContentDescription(item.getTitle());

			if (item.isCheckable()) {
				CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.settings_menu_item_checkBox);
				checkBox.setVisibility(View.VISIBLE);
				// The checkbox id becomes checkId (20 for drive detection), which is the value
				// onCheckedChanged switches on. setChecked runs before the listener is attached,
				// so setting the initial state on this fresh view fires no callback.
				checkBox.setId(item.checkId);
				checkBox.setChecked(item.checked);
				checkBox.setOnCheckedChangeListener(OptionsController.this);
			}
			if (item.getSubtitle() != null) {
				RelativeLayout relativeLayout = (RelativeLayout) itemView.findViewById(R.id.settings_menu_item_layout);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.BELOW, menuText.getId());
				layoutParams.addRule(RelativeLayout.ALIGN_LEFT, menuText.getId());
				// The 7 is a raw pixel gap above the detail line, because LayoutParams margins are
				// in pixels.
				layoutParams.setMargins(0, 7, 0, 0);
				TextView detailTextView = new TextView(context);
				// The description text is shown, not the subtitle; for the drive detection row
				// they differ only in leading spaces.
				detailTextView.setText(item.description);
				detailTextView.setLayoutParams(layoutParams);
				relativeLayout.addView(detailTextView);
			}
			return itemView;
		}
	}

	/**
	 * The constructor adds several rows with literal numbers instead of these constants. Each
	 * literal must equal the constant of the same action (for example 10 for SERVICES_ACTION_ID),
	 * or onItemClick will not route the tap.
	 */
	private static final int ACCOUNT_SUMMARY_ACTION_ID = 0;

	private static final int ADVANCED_ACTION_ID = 9;
	private static final int ADVANCED_ACTION_ID2 = 13;

	/**
	 * Used as both the action and the checkbox id. onItemClick has no case for 20, so tapping the
	 * row text does nothing; only the checkbox reacts.
	 */
	private static final int AUTO_DRIVE_DETECTION_CHECK_BOX_ID = 20;

	private static final int BRIDGE_URL_ACTION_ID = 11;
	private static final int CLEAR_DATA_ACTION_ID = 2;
	private static final int CLEAR_LOG_ACTION_ID = 6;
	private static final int DEACTIVATE_ACTION_ID = 1;
	private static final int DEBUG_SCREEN_ACTION_ID = 5;
	private static final int DEBUG_SEND_INFO_ACTION_ID = 15;
	private static final int EMRM_VEHICLE_SETTINGS_AID = 14;
	private static final int FINGERPRINT_AID = 19;
	private static final int FORCE_LOGIN_ACTION_ID = 3;
	private static final int GET_GPS_ACTION_ID = 4;
	private static final int LOG_LEVEL_ACTION_ID = 7;

	private static final int NOTIFICATION_SETTINGS_ACTION_ID = 16;

	private static final int PASSWORD_ACTION_ID = 18;
	private static final int SEND_LOG_ACTION_ID = 12;
	private static final int SERVICES_ACTION_ID = 10;
	private static final int SOUNDS_SETTINGS_ACTION_ID = 17;

	/**
	 * Filled once in the constructor and handed to the adapter, which shows this same list.
	 */
	private final ArrayList<MenuItem> items;
	/**
	 * Set in createView; null until then.
	 */
	private Context context;
	/**
	 * 2 and 3 select the short lists; any other value gives the main options list.
	 */
	private int mode;
	/**
	 * Created in createView; onItemClick reads rows back from it by position.
	 */
	OptionsAdapter adapter;



	/**
	 * Mode 1 falls into the final else branch, giving the main options list.
	 */
	public OptionsController() {
		this(1);
	}

	public OptionsController(int mode) {
		super("OptionsController");
		this.mode = mode;

		items = new ArrayList<OptionsController.MenuItem>();

		// Read once here. A value of 2 hides the fingerprint row, and a value of 4 adds the
		// password row.
		int loginAuthMode = AuthTask.getLoginMode();
		MenuItem optionItem = null;
		// The second row takes action 11 (BRIDGE_URL_ACTION_ID), so tapping it opens the bridge
		// URL editor.
		if (mode == 2) {
			items.add(new MenuItem(TextResources.getInstance().getText("services.title"), 10));
			optionItem = new MenuItem(TextResources.getInstance().getText("settings.title"), 11);
		} else if (mode == 3) {
			items.add(new MenuItem(TextResources.getInstance().getText("deactivation.command"), 1));
			items.add(new MenuItem(TextResources.getInstance().getText("cleardata.title"), 2));
			items.add(new MenuItem(TextResources.getInstance().getText("forcelogin.title"), 3));
			items.add(new MenuItem(TextResources.getInstance().getText("debug.title"), 5));
			items.add(new MenuItem(TextResources.getInstance().getText("clearlog.title"), 6));
			items.add(new MenuItem(TextResources.getInstance().getText("loglevel.set.title"), 7));
			// The condition reduces to having a touchscreen or an email app. Because of
			// short-circuiting, hasEmailApp is only queried on devices without a touchscreen.
			if (NativeActivity.instance.hasTouchscreen() || (!NativeActivity.instance.hasTouchscreen() && hasEmailApp())) {
				items.add(new MenuItem("Send Debug Data", DEBUG_SEND_INFO_ACTION_ID));
			}
			// Returning here skips the shared last row, so with the setting off the mode 3 list
			// ends with its log or debug rows and offers no way into mode 2.
			if (!UserSettings.getBoolean("device.options.advanced", false)) {
				return;
			}
			// Action 13 pushes a mode 2 screen from onItemClick.
			optionItem = new MenuItem(TextResources.getInstance().getText("options.more.title"), ADVANCED_ACTION_ID2);
		} else {
			items.add(new MenuItem(TextResources.getInstance().getText("summary.title"), 0));

			// The drive detection toggle only appears when auto detection is enabled and no logout
			// is pending. Its initial tick comes from the saved setting, which defaults to false.
			if (TripMotionDetectionService.isAutoDetectEnabled()
					&& !TimecardActionManager.getInstance().isLogoutRequired()) {
				boolean autoDriveDetection = UserSettings.getBoolean("auto.drive.detection.setting",
						false);
				items.add(new MenuItem(TextResources.getInstance().getText("notifications.drive.detection.title"),
						AUTO_DRIVE_DETECTION_CHECK_BOX_ID, true,
						"    "+TextResources.getInstance().getText("notifications.drive.detection.timer.subtitle"),
						"  "+TextResources.getInstance().getText("notifications.drive.detection.timer.subtitle"),
						AUTO_DRIVE_DETECTION_CHECK_BOX_ID,
						autoDriveDetection));
			}

			// The manual location row depends on the GPS polling service allowing it.
			if (ServiceManager.getInstance().getGpsPollingService().isGetGpsEnabled()) {
				items.add(new MenuItem(TextResources.getInstance().getText("getgps.command"), 4));
			}

			items.add(new MenuItem(TextResources.getInstance().getText("send.log.to.server"), 12));


			if (UserSettings.getBoolean("device.invehiclepairing", false)) {
				items.add(new MenuItem(TextResources.getInstance().getText("emrm.vehicle.settings.title"), EMRM_VEHICLE_SETTINGS_AID));
			}
			// The fingerprint row needs biometric hardware reported by the cache service and a
			// login mode other than 2.
			if (ServiceManager.getInstance().getCacheService().isBiometricAvailable() && loginAuthMode !=2) {
				items.add(new MenuItem(TextResources.getInstance().getText("options.fingerprint.title"), FINGERPRINT_AID));
			}
			// Notification settings appear when the timecard is shown or auto drive detection is
			// enabled.
			if(UserSettings.getBoolean("show.timecard",false)||TripMotionDetectionService.isAutoDetectEnabled()){
				items.add(new MenuItem(TextResources.getInstance().getText("notifications.title"),
						NOTIFICATION_SETTINGS_ACTION_ID));
			}
			items.add(new MenuItem(TextResources.getInstance().getText("settings.sounds.title"),
					SOUNDS_SETTINGS_ACTION_ID));
			// An expiry date of "0" gives a setup label, and any other value an update label.
			// onItemClick repeats the same check, so the pushed screen matches the label.
			if (loginAuthMode == 4) {
				MenuItem passwordUpdateSettingsItem;
				if (ApplicationController.getInstance().getSession().getPasswordExpiryDate().equals("0")) {
					passwordUpdateSettingsItem = new MenuItem(TextResources.getInstance().getText("password.setup"),
							PASSWORD_ACTION_ID);
				} else {
					passwordUpdateSettingsItem = new MenuItem(TextResources.getInstance().getText("options.updatepassword.title"),
							PASSWORD_ACTION_ID);
				}

				items.add(passwordUpdateSettingsItem);

			}
			optionItem = new MenuItem(TextResources.getInstance().getText("options.advanced.title"), ADVANCED_ACTION_ID);
		}

		// Every branch that reaches here adds its closing row last. Only mode 3 with the advanced
		// setting off returns before this point.
		items.add(optionItem);
	}

	/**
	 * A null stream is skipped. Close failures are logged and not rethrown, so the second close in
	 * a finally block still runs after the first fails.
	 */
	private void closeQuietly(Closeable stream) {
		if(stream != null)
			try {
				stream.close();
			} catch (RuntimeException e) {
				log2.errorWithThrowable("OptionsController", e.getLocalizedMessage(), e);
			} catch (IOException e1) {
				log2.errorWithThrowable("OptionsController", e1.getLocalizedMessage(),  e1);
			}
	}


	/**
	 * Dumps recent logcat output to logs.txt in the app's external files directory and returns its
	 * absolute path. It returns null when external storage is not mounted or an IOException
	 * occurs, because str is only set after the final flush.
	 */
	private String exportLogcat() {
		Writer fileWriter = null;
		Process process = null;
		BufferedReader bufferedReader = null;
		String str = null;

		try {
			if (Environment.MEDIA_MOUNTED.equals(Environment	.getExternalStorageState())) {

				File outputFile = new File(context.getExternalFilesDir(null),"logs.txt");

				if (outputFile.isFile()) {
					outputFile.delete();
				}
				fileWriter = new FileWriter(outputFile);
				// With -t, logcat prints the most recent 20000 lines and exits instead of
				// following the log, so the read loop below ends.
				process = Runtime.getRuntime().exec("logcat -v threadtime -t " +  20000);

				bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String currentLine = null;
				while ((currentLine = bufferedReader.readLine()) != null) {
					fileWriter.write(currentLine);
					// Each line gets a CRLF ending, whatever the device's line separator is.
					fileWriter.write("\r\n");
				}

				fileWriter.flush();
				str = outputFile.getAbsolutePath();

			}
		} catch (IOException e) {
			log2.errorWithThrowable("OptionsController", e.getLocalizedMessage(), e);
			return str;

		} finally {
			// The logcat process is destroyed before the streams are closed, on both success and
			// failure.
			if (process != null) {
				process.destroy();
			}
			closeQuietly(fileWriter);
			closeQuietly(bufferedReader);
		}
			return str;
	}

	// Copies the database to external storage and shares it together with the logcat dump
	private void sendDebugData(Context context) {
		// The database file where the persistence provider opened it
		File dbFile = context.getDatabasePath("streetsmart");
		// Declared outside the try so the finally block can close whichever channels were opened.
		FileChannel inputChannel = null;
		FileChannel outputChannel = null;

		// The copy goes to app-specific external storage so it can be shared through the
		// FileProvider.
		File bkpDBFile = new File(context.getExternalFilesDir(null), "//" + "streetsmart" + "_" + "BACKUP");
		try {
			FileInputStream fileInputStream = new FileInputStream(dbFile);
			inputChannel = fileInputStream.getChannel();
			FileOutputStream fileOutputStream = new FileOutputStream(bkpDBFile);
			outputChannel = fileOutputStream.getChannel();
			// Copies the whole database, from byte 0 through its current size, in one channel
			// transfer.
			outputChannel.transferFrom(inputChannel, 0, inputChannel.size());

			// ACTION_SEND_MULTIPLE with a generic binary type lets the chooser attach both the
			// database copy and the log file.
			Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.setType("application/octet-stream");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.support_email)});
			intent.putExtra(Intent.EXTRA_SUBJECT, "Debug Data");
			// The body carries session identity, the app version, the current bridge URL, and how
			// many outgoing messages and GPS fixes are still queued.
			String message="Info\n" +
					"Company ID: "+ApplicationController.getInstance().getSession().getCompanyId()+"\n" +
					"Company Name: "+ApplicationController.getInstance().getSession().getCompanyName()+"\n" +
					"Worker ID: "+ApplicationController.getInstance().getSession().getWorkId()+"\n" +
					"Version No: "+ AppConfig.VERSION +"\n" +
					"Server Url: "+ CommunicationService.getBridgeUrl()+"\n"+
					"Http Queue Size: "+ ServiceManager.getInstance().getPollingService().count(DispatchMessage.descriptor)+"\n"+
					"Gps Queue Size: "+ ServiceManager.getInstance().getPollingService().count(GpsFix.schema)+"\n";

			intent.putExtra(Intent.EXTRA_TEXT, message);
			// The 6 is only an initial capacity; two URIs are added.
			ArrayList<Uri> uris = new ArrayList<Uri>(6);
			uris.add(getFileUri(bkpDBFile));
			// Runs the full logcat export synchronously on this thread before the chooser opens.
			uris.add(getFileUri(new File(exportLogcat())));


			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			context.startActivity(Intent.createChooser(intent, "Send mail..."));
			inputChannel.close();
			outputChannel.close();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(
					context,
					"Please make sure that device is not in mass storage mode. "
							+ "Please try again...", Toast.LENGTH_LONG).show();
		}finally{
			// The channels are closed again if still open. The backup is only marked for deletion
			// when the VM exits, so the copy stays on disk while the chosen app reads it.
			try {
				if (inputChannel != null && inputChannel.isOpen()) {
					inputChannel.close();
				}
				if (outputChannel != null && outputChannel.isOpen()) {
					outputChannel.close();
				}

				if (bkpDBFile != null) {
					bkpDBFile.deleteOnExit();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The stored push registration id is read and removed, a FcmRegistrationTask is submitted with
	 * it and the receiver unregistered, all before ClearDataTask is queued. Nothing of this runs
	 * unless the user confirms.
	 */
	private void showClearDataDialog() {
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String gcmId= UserSettings.getString("device.gcm.registrationid");
				if(!StringUtil.isBlank(gcmId)){
					UserSettings.removeSetting("device.gcm.registrationid");
					ServiceManager.getInstance().getUiProvider().submit(new FcmRegistrationTask(gcmId, 1));
					FCMReceiver.unRegister();
				}
				ServiceManager.getInstance().getUiProvider().submit(new ClearDataTask());
				dialog.dismiss();
			}
		};

		showConfirmDialog("cleardata.title", TextResources.getInstance().getText("cleardata.confirm"), onClickListener);
	}

	/**
	 * Shared yes/no dialog whose negative button only dismisses. The title is passed as a key,
	 * while the message is passed already resolved.
	 */
	private void showConfirmDialog(String title, String message, DialogInterface.OnClickListener onPositiveClick) {
		DialogInterface.OnClickListener onNegativeClick = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};

		ConfirmDialog dialog = new ConfirmDialog(title, message, "confirm.yes", "confirm.no", onPositiveClick, onNegativeClick);
		PageNavigator.getInstance().showDialog(dialog);
	}

	private void showDeactivateDialog() {
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ServiceManager.getInstance().getUiProvider().submit(new DeactivateDeviceTask());
				dialog.dismiss();
			}
		};

		showConfirmDialog("activation.deactivating.title", TextResources.getInstance().getText("activation.deactivating.confirm"), onClickListener);
	}

	/**
	 * Each LEVEL_NAMES entry is an Object array of an Integer bit mask and a display name. A box
	 * starts ticked when its bit is set in the current mask; for example, with mask 6 an entry
	 * with bit 4 is ticked and one with bit 1 is not.
	 */
	private void showLogLevelDialog() {

		String[] strLevelNames = new String[Logger.LEVEL_NAMES.length];
		boolean[] arrayOfBoolean = new boolean[Logger.LEVEL_NAMES.length];

		for (int i = 0; i < Logger.LEVEL_NAMES.length; i++) {
			Object[] arrayOfObject = (Object[]) Logger.LEVEL_NAMES[i];
			Integer integer = (Integer) arrayOfObject[0];
			strLevelNames[i] = (String) arrayOfObject[1];

			if ((Logger.getLevelMask() & integer.intValue()) <= 0)
				continue;
			arrayOfBoolean[i] = true;
		}
		// The activity theme is switched for the dialog and restored to the splash theme in the
		// cancel listener below.
		NativeActivity.instance.setTheme(android.R.style.Theme_NoTitleBar);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(TextResources.getInstance().getText("loglevel.set.title"));
		builder.setMultiChoiceItems(strLevelNames, arrayOfBoolean, new DialogInterface.OnMultiChoiceClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// Each tap toggles that level's bit at once, so there is nothing to commit at the
				// end.
				Logger.toggleLevel(((Integer) ((Object[]) (Object[]) Logger.LEVEL_NAMES[which])[0]).intValue());
			}
		});
		builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Done cancels rather than dismisses, so the cancel listener restores the theme
				// for both Done and back.
				dialog.cancel();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				NativeActivity.instance.setTheme(R.style.Theme_Splash);
			}
		});
		builder.show();
	}

	/**
	 * Forces a new login on the current session once the user confirms.
	 */
	private void showForceLoginDialog() {
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ApplicationController.getInstance().getSession().forceLogin();
				dialog.dismiss();
			}
		};

		showConfirmDialog("login.force.confirm.title", TextResources.getInstance().getText("login.force.confirm.message"),
				onClickListener);
	}

	private void showSendLocationDialog() {
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Queues a location event stamped with the current time on the GPS service, not on
				// the UI provider.
				ServiceManager.getInstance().getGpsService().queueTask(new SubmitEventTask(new Date(), 41, null, true));
				dialog.dismiss();
			}
		};

		showConfirmDialog("send.location.prompt.title", TextResources.getInstance().getText("send.location.prompt.msg"),
				onClickListener);
	}

	private void showSendLogDialog() {
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Sends the buffered log entries to the server once confirmed; the true argument
				// is passed as shown.
				Logger.flushEntries(true);
				dialog.dismiss();
			}
		};

		showConfirmDialog("send.log.to.server.title", TextResources.getInstance().getText("send.log.to.server") + " ?",
												onClickListener);
	}

	/**
	 * The authority string must match the FileProvider declared for the app. The saved context is
	 * used, so createView must have run.
	 */
	public Uri getFileUri(File file) {
		return FileProvider.getUriForFile(context, "com.brasatix.fileProvider", file);

	}

	/**
	 * Cached across calls: once a match is found it stays true for the controller's lifetime.
	 */
	private boolean emailAppFound;

	/**
	 * Queries activities that accept message/rfc822 sends and reports a match when any
	 * ResolveInfo's text contains "email" in any case.
	 */
	public boolean hasEmailApp() {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);

		emailIntent.setType("message/rfc822");

		List<ResolveInfo> activities = NativeActivity.instance.getPackageManager().queryIntentActivities(
				emailIntent, 0);

		for (int i = 0; i < activities.size(); i++) {
			if (String.valueOf(activities.get(i)).toLowerCase().indexOf("Email".toLowerCase()) != -1) {
				emailAppFound = true;
			}
		}

		return emailAppFound;
	}

	/**
	 * The field is prefilled with the current bridge URL. Update stores the edited text under
	 * device.bootp.bridgeurl, and Cancel only closes the dialog.
	 */
	public void showBridgeUrlDialog() {
		LinearLayout linearLayout = new LinearLayout(NativeActivity.instance);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		int padding = Dimens.PADDING;

		linearLayout.setPadding(padding, padding, padding, padding);

		TextView textView = new TextView(NativeActivity.instance);
		textView.setText(TextResources.getInstance().getText("bridgeurl.title"));
		textView.setTextColor(AndroidColorManager.getInstance().getColor("auth.dialog.label"));
		AndroidFontManager.getInstance().applyToTextView(textView, "auth.dialog.label");
		textView.setPadding(0, 0, 0, padding);
		linearLayout.addView(textView);

		final EditText editText = new EditText(NativeActivity.instance);
		editText.setText(CommunicationService.getBridgeUrl());
		AndroidFontManager.getInstance().applyToTextView(editText, "auth.dialog.text");
		editText.setPadding(padding, padding, padding, padding);
		linearLayout.addView(editText);

		DialogInterface.OnClickListener onYesClick = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				UserSettings.saveSetting(new UserSetting("device.bootp.bridgeurl", editText.getText()
						.toString()));
				dialog.dismiss();
			}
		};

		DialogInterface.OnClickListener onNoClick = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};

		ConfirmDialog confirmDialog = new ConfirmDialog("bridgeurl.set", null, "update.title", "cancel.title",
				onYesClick, onNoClick);

		confirmDialog.setCustomView(linearLayout);

		PageNavigator.getInstance().showDialog(confirmDialog);
	}

	@Override
	public View createView(Context context) {
		// The context is stored here because exportLogcat, getFileUri and the log level dialog use
		// it later. Those paths therefore need createView to have run first.
		this.context = context;
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		String str = null;
		// Header text follows the mode, in step with the rows the constructor built.
		if (mode == 3) {
			str = TextResources.getInstance().getText("options.advanced.title");
		} else if (mode == 2) {
			str = TextResources.getInstance().getText("options.more.title");
		} else {
			str = TextResources.getInstance().getText("options.title");
		}

		PageHeader sh = new PageHeader(context, str, true);
		linearLayout.addView(sh);
		adapter = new OptionsAdapter(context, items);
		ListView listView = new ListView(context);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
		listView.setBackgroundResource(R.drawable.list_background);

		linearLayout.addView(listView);

		// The list sits inside a footer layout with no footer content and wrap-content height.
		return new FooterLayout(context, linearLayout, null, null, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Ticking drive detection opens a confirm dialog. Yes saves the setting and starts the motion
	 * service only if the activity recognition request returns true. No unticks the box, and the
	 * dismiss listener unticks it whenever the saved setting is still false. Any of these unticks
	 * re-enters this method with false, which saves false and stops the service. Unticking needs
	 * no confirmation.
	 */
	@Override
	public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
			case AUTO_DRIVE_DETECTION_CHECK_BOX_ID:
				if (isChecked) {
					DialogInterface.OnClickListener onPositiveCliclListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (NativeActivity.instance.requestActivityRecognitionPermission()) {
								UserSettings.setBoolean("auto.drive.detection.setting", true);
								TripMotionDetectionService.getInstance().start();
							}
							dialog.dismiss();
						}
					};
					DialogInterface.OnClickListener onNegativeClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							buttonView.setChecked(false);
							dialog.dismiss();
						}
					};
					DialogDismissListener onDismissListener = new DialogDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							super.onDismiss(dialog);
							boolean isChecked = UserSettings.getBoolean("auto.drive.detection.setting", false);
							if (!isChecked) {
								buttonView.setChecked(false);
							}
						}
					};

					ConfirmDialog dialog = new ConfirmDialog("notifications.drive.detection.alert.title",
							TextResources.getInstance().getText("notifications.drive.detection.alert.message"),
							"confirm.yes", "confirm.no", onPositiveCliclListener, onNegativeClickListener, onDismissListener);
					PageNavigator.getInstance().showDialog(dialog);
				} else {
					UserSettings.setBoolean("auto.drive.detection.setting", false);
					TripMotionDetectionService.getInstance().stop();
				}
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows come from the adapter by position. A null row, such as the null appended when no
		// branch sets a closing item, is ignored.
		MenuItem item = (MenuItem) adapter.getItem(position);
		if (item == null) {
			return;
		}
		switch (item.getAction()) {
			case ACCOUNT_SUMMARY_ACTION_ID:
				PageNavigator.getInstance().push(new SummaryController());
				break;
			case SEND_LOG_ACTION_ID:
				showSendLogDialog();
				break;
			case DEACTIVATE_ACTION_ID:
				showDeactivateDialog();
				break;
			// The main list's advanced row goes through the passcode dialog instead of pushing a
			// screen directly.
			case ADVANCED_ACTION_ID:
				PasscodeDialog.getInstance().showPasscodeDialog();
				break;
			// Opens the services and bridge URL list.
			case ADVANCED_ACTION_ID2:
				PageNavigator.getInstance().push(new OptionsController(2));
				break;
			case SERVICES_ACTION_ID:
				PageNavigator.getInstance().push(new ServicesListController());
				break;
			case BRIDGE_URL_ACTION_ID:
				showBridgeUrlDialog();
				break;
			case CLEAR_DATA_ACTION_ID:
				showClearDataDialog();
				break;
			// Clears the log entries at once, with no confirmation.
			case CLEAR_LOG_ACTION_ID:
				Logger.clearEntries();
				break;
			case DEBUG_SCREEN_ACTION_ID:
				PageNavigator.getInstance().push(new DebugScreen());
				break;
			case LOG_LEVEL_ACTION_ID:
				showLogLevelDialog();
				break;
			case FORCE_LOGIN_ACTION_ID:
				showForceLoginDialog();
				break;
			case GET_GPS_ACTION_ID:
				showSendLocationDialog();
				break;
			case EMRM_VEHICLE_SETTINGS_AID:
				PageNavigator.getInstance().push(new VehicleSettingsController());
				break;
			case DEBUG_SEND_INFO_ACTION_ID:

				// The row's own context is used for the intent and toast, while the FileProvider
				// lookup uses the context saved in createView.
				sendDebugData(view.getContext());
				break;

			case SOUNDS_SETTINGS_ACTION_ID:
				PageNavigator.getInstance().push(new SoundsSettingsController());
				break;

			case NOTIFICATION_SETTINGS_ACTION_ID:
				// Touchscreen devices get the notification settings controller, and other devices
				// a separate view.
				if(NativeActivity.instance.hasTouchscreen()) {
					PageNavigator.getInstance().push(new NotificationSettingsController(NativeActivity.instance));
				}else{
					PageNavigator.getInstance().push(new NotificationSettingsView(NativeActivity.instance));
				}
				break;

			case PASSWORD_ACTION_ID:
				if (ApplicationController.getInstance().getSession().getPasswordExpiryDate().equals("0")) {
					PageNavigator.getInstance().push(new PasswordSetupController());
				} else {
					PageNavigator.getInstance().push(new PasswordUpdateSettingsController());
				}

				break;
			case FINGERPRINT_AID:
				// Pushes the biometric settings screen, built on the activity instance rather than
				// on the row's context.
				PageNavigator.getInstance().push(new BiometricSettingsScreen(NativeActivity.instance));
				break;
			default:
				break;
		}
	}
}
