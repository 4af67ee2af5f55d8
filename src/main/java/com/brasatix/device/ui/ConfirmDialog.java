package com.brasatix.device.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import app.resources.TextResources;
import app.util.DialogDismissListener;
import com.brasatix.device.NativeActivity;
import com.brasatix.ffm.R;

/**
 * Holds the text, listeners and display options for one dialog; it stores settings only and builds
 * nothing itself. Getters return the stored values unchanged.
 */
public class ConfirmDialog {
	
	private String title;
	private String message;
	private String positiveButtonText;
	private String negativeButtonText;
	private String neutralButtonText;
	private DialogInterface.OnClickListener positiveListener;
	private DialogInterface.OnClickListener negativeListener;
	private DialogInterface.OnClickListener neutralListener;
	private DialogDismissListener adapter;
	private DialogInterface.OnCancelListener onCancelListener;
	private Callback callback;

	private boolean fullWidth = false;
	private boolean animated;

	private boolean scrollable = false;
	private Context context;

	/**
	 * True by default, so the dialog can be cancelled unless setCancelable(false) is called.
	 */
	private boolean cancelable = true;

	/**
	 * <p>Flag used to dismiss dialog if touch outside of the dialog window,  just like the dim screen clicked.</p>
	 */
	private boolean dismissOnTouchOutside = false;

	/**
	 * Milliseconds, used when isAnimated is true; no setter exists here, so it stays at 200.
	 */
	private int animationDuration = 200;

	/**
	 * <p>The custom <b>view</b> element in dialog</p>
	 */
	private View customView;
	/**
	 * <p>Custom icon storage</p>
	 */
	private int icon = -1;

	/**
	 * 
	 * @param title Dialog title key
	 * @param message Dialog body message
	 * @param positiveText And the rest ...
	 * @param positiveListener
	 */
	public ConfirmDialog(String title, String message, String positiveText, DialogInterface.OnClickListener positiveListener) {
		// Single-button form; the negative and neutral texts are null, as are their listeners and
		// the dismiss adapter.
		this(title, message, positiveText, null, null, positiveListener, null, null, null);
	}
	
	public ConfirmDialog(String title, String message, String positiveText, String negativeText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		this(title, message, positiveText, negativeText, null, positiveListener, negativeListener, null, null);
	}
	
	public ConfirmDialog(String title, String message, String positiveText, String negativeText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener, DialogDismissListener adapter) {
		this(title, message, positiveText, negativeText, null, positiveListener, negativeListener, null, adapter);
	}
	
	public ConfirmDialog(String title, String message, String positiveText, String negativeText, String neutralText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener, DialogInterface.OnClickListener neutralListener) {
		this(title, message, positiveText, negativeText, neutralText, positiveListener, negativeListener, neutralListener, null);
	}
	
	public ConfirmDialog(String title, String message, String positiveText, String negativeText, String neutralText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener, DialogInterface.OnClickListener neutralListener, DialogDismissListener adapter) {
		// Bound to the activity at construction time; call setContext if the dialog is shown from
		// another context.
		this.context = NativeActivity.instance;
		
		// Title and button texts are resource keys turned into display text here, while the
		// message is kept exactly as passed. Pass keys, not display strings, for these four
		// arguments.
		this.title = TextResources.getInstance().getText(title);
		this.message = message;
		this.positiveButtonText = TextResources.getInstance().getText(positiveText);
		this.negativeButtonText = TextResources.getInstance().getText(negativeText);
		this.neutralButtonText = TextResources.getInstance().getText(neutralText);
		this.positiveListener = positiveListener;
		this.negativeListener = negativeListener;
		this.neutralListener = neutralListener;
		this.adapter = adapter;
	}
	



	/**
	 * Flag to turn on the dismiss on touch-outside feature for current dialog
	 * @param dismissOnTouchOutside true, if touch outside will dismiss the current dialog instance. 
	 */
	public void setDismissOnTouchOutside(boolean dismissOnTouchOutside) {
		this.dismissOnTouchOutside = dismissOnTouchOutside;
	}

	/**
	 * @param customView view to replace dialog content.
	 */
	public void setCustomView(View customView) {
		this.customView = customView;
	}

	public boolean isCancelable() {
		return this.cancelable;
	}

	public Context getContext() {
		return context;
	}

	public String getPositiveButtonText() {
		return positiveButtonText;
	}

	public String getNegativeButtonText() {
		return negativeButtonText;
	}

	public String getNeutralButtonText() {
		return neutralButtonText;
	}

	public DialogDismissListener getAdapter() {
		return adapter;
	}

	public int getIcon() {
		return icon;
	}

	public DialogInterface.OnClickListener getPositiveListener() {
		return positiveListener;
	}

	public DialogInterface.OnClickListener getNegativeListener() {
		return negativeListener;
	}

	public DialogInterface.OnClickListener getNeutralListener() {
		return neutralListener;
	}

	/**
	 * Just get the <b>the original pending</b> message.
	 *
	 * @return      Pending message in string format
	 */
	public String getMessage() {
		return this.message;
	}

	public DialogInterface.OnCancelListener getOnCancelListener() {
		return onCancelListener;
	}


	/**
	 * Get the title
	 *
	 * @return        dialog title
	 */
	public String getTitle() {
		return title;
	}

	public int getAnimationDuration() {
		return animationDuration;
	}

	/**
	 *
	 * @return Returns the custom view will be shown in the dialog if any
	 */
	public View getCustomView() {
		return customView;
	}

	public boolean isFullWidth() {
		return fullWidth;
	}

	public boolean isScrollable() {
		return scrollable;
	}

	public boolean isAnimated() {
		return animated;
	}

	public boolean isDismissOnTouchOutside() {
		return dismissOnTouchOutside;
	}


	/**
	 * <p>Sets the context used for the dialog</p>
	 *
	 * @param context Activity activity
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	public void setFullWidth(boolean fullWidth) {
		this.fullWidth = fullWidth;
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	/**
	 * <p>Turn on/off the scrollable feature in the dialog</p>
	 *
	 * @param scrollable scrollable flag
	 */
	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}

	/**
	 * <p> Set dialog icon to a built-in error icon</p>
	 */
	public void setErrorIcon() {
		// Replaces any earlier icon choice with the built-in error drawable.
		this.icon = R.drawable.error_icon;
	}

	/**
	 * <p> Set dialog Cancel listener </p>
	 * @param onCancelListener listener
	 */
	public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener)
	{
		this.onCancelListener = onCancelListener;
	}

	/**
	 * Has no methods, so a callback can only act as a marker; it is stored by setCallback and
	 * never read here.
	 */
	public interface Callback
	{
	}

	public void setCallback(Callback callback)
	{
		this.callback = callback;
	}
}
