/*
 * Base for dialog dismiss callbacks; subclasses override onDismiss only when they need to react.
 */
package app.util;

import android.content.DialogInterface;

/**
 * Dismiss listener for dialogs; does nothing unless overridden.
 */
public abstract class DialogDismissListener implements DialogInterface.OnDismissListener {

	public void onDismiss(DialogInterface dialog) {
	}
}
