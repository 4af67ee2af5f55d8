/*
 * Builds a yes/no exit confirmation and hands it to PageNavigator for display. Only the yes button
 * reaches ApplicationController, which ends the app with the manual shutdown type.
 */
package app.shutdown;

import android.content.DialogInterface;

import app.resources.TextResources;

import com.brasatix.device.ApplicationController;
import com.brasatix.device.ui.ConfirmDialog;
import com.brasatix.device.ui.PageNavigator;

/**
 * The dialogs shown before the app shuts down.
 */
public class ShutdownDialogs {

	/**
	 * Asks whether to exit; yes exits the application (ExitEvent: the exit event is sent, the
	 * queue drained, services stopped and the application reset), no leaves it running.
	 */
	public void showExitConfirm() {
		DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog is dismissed before exit starts, so it does not stay on screen while
				// the application shuts down.
				dialog.dismiss();
				ApplicationController.getInstance().exit(false, "APP_SHUT_DOWN_TYPE_MANUAL");
			}
		};
		DialogInterface.OnClickListener no = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// No only closes the dialog and changes nothing else.
				dialog.dismiss();
			}
		};
		ConfirmDialog dialog = new ConfirmDialog("exit.title",
				TextResources.getInstance().getText("exit.confirm.message"), "confirm.yes", "confirm.no", yes, no);
		PageNavigator.getInstance().showDialog(dialog);
	}
}
