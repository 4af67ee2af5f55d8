/*
 * Captures a handwritten signature as a PNG attachment for a form. On touchscreen devices, the
 * field's click listener replaces the activity content with a screen built from a header, a
 * drawing view, a notes box and Save, Clear and Discard buttons. The inner view draws strokes onto
 * a white bitmap. Save writes that bitmap to a file, wraps it in a MultiMediaMessage stored in the
 * inherited items map, rebuilds the field layout and then restores the earlier content. Every way
 * out (Save, Discard and the back key) goes through dismissSignatureView, which also unlocks
 * orientation and clears the notes.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.StateListDrawable;
import android.os.Environment;
import android.os.StatFs;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.forms.FormField;
import app.forms.MultiMediaMessage;
import app.resources.AndroidFontManager;
import app.resources.TextResources;

import com.brasatix.device.NativeActivity;
import com.brasatix.ffm.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class SignatureField extends AttachmentField
{

	/**
	 * Finished strokes live in bitmap, drawn through cDraw; the stroke in progress lives in path
	 * and is painted over the bitmap in onDraw until ACTION_UP commits it.
	 */
	class SignatureView extends View
	{

		/**
		 * Set by every handled touch and cleared by Clear; while it is true, onSizeChanged keeps
		 * the existing bitmap.
		 */
		private boolean dirty = false;

		private Path path;

		private Bitmap bitmap;

		private Canvas cDraw;

		private Paint bPaint;

		private Paint pathPaint;

		private float lastX;

		private float lastY;

		/**
		 * Written by saveToFile and read by the Save handler for the message's media size.
		 */
		public long fileSize;

		// Constructor
		public SignatureView(Context context)
		{
			super(context);
			path = new Path();
			bPaint = new Paint(Paint.DITHER_FLAG);
			pathPaint = new Paint();
			pathPaint.setAntiAlias(true);
			pathPaint.setDither(true);
			pathPaint.setColor(Color.BLACK);
			pathPaint.setStyle(Paint.Style.STROKE);
			pathPaint.setStrokeJoin(Paint.Join.ROUND);
			pathPaint.setStrokeCap(Paint.Cap.ROUND);
			pathPaint.setStrokeWidth(Dimens.strokeWidth);
		}

		/**
		 * Replaces both the bitmap and its canvas, so anything drawn before is discarded.
		 */
		private void allocateBitmap(int w, int h)
		{
			// Allocate a white bitmap of the given size
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			cDraw = new Canvas(bitmap);
			cDraw.drawColor(Color.WHITE);
			cDraw.save();
		}

		/**
		 * Free bytes are available blocks times block size, with the cast to long first so the
		 * product cannot overflow int: 1,000,000 blocks of 4096 bytes is 4,096,000,000. The result
		 * is true only when free space is strictly below the requirement.
		 */
		private boolean hasInsufficientSpace(long spaceRequired)
		{
			StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
			long availSpace = (long) fs.getAvailableBlocks() * fs.getBlockSize();

			if (availSpace < spaceRequired)
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		/**
		 * Moves under 4 pixels on both axes are ignored and leave last unchanged, so the next move
		 * is measured from the older point. Otherwise the curve uses the previous point as control
		 * and the midpoint as its end: from (10,10) to (16,12) it adds quadTo(10,10,13,11) and
		 * last becomes (16,12).
		 */
		private void extendStroke(float x, float y)
		{
			float dx = Math.abs(x - lastX);
			float dy = Math.abs(y - lastY);
			if (dx >= 4 || dy >= 4)
			{
				path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
				lastX = x;
				lastY = y;

				// Enable Save Button after adding signature
				if (isSignaturePresent())
				{
					saveButton.setEnabled(true);
				}
			}

			logger.info("AndroidSignatureField", " " + NativeActivity.instance.getResources().getConfiguration().orientation);

			// Runs on every move, including ignored ones. With screenOrientation 1 and a landscape
			// configuration it locks to sensor landscape, and with 0 it locks to user portrait.
			// The lock holds until Clear or dismissSignatureView sets orientation back to
			// unspecified.
			if (NativeActivity.screenOrientation == 1 && NativeActivity.instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				NativeActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				logger.info("AndroidSignatureField", " SCREEN_ORIENTATION_LANDSCAPE ");
			}
			else if (NativeActivity.screenOrientation == 0)
			{
				NativeActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
				logger.info("AndroidSignatureField", " SCREEN_ORIENTATION_PORTRAIT");
			}
		}

		/**
		 * Resetting first keeps leftovers of a stroke that was never committed out of the new one.
		 */
		private void startStroke(float x, float y)
		{
			path.reset();
			path.moveTo(x, y);
			lastX = x;
			lastY = y;
		}

		/**
		 * The line runs to the last accepted point, since quadTo stopped at a midpoint. The path
		 * is then drawn into the bitmap and cleared, so afterwards it shows only through the
		 * bitmap.
		 */
		private void endStroke()
		{
			path.lineTo(lastX, lastY);
			cDraw.drawPath(path, pathPaint);
			path.reset();
		}

		/**
		 * Used as the file extension and, in the Save handler, as the mime type; it matches the
		 * PNG compression in saveToFile.
		 */
		public String getFormat()
		{
			return "png";
		}

		/**
		 * External storage is used only if it is mounted, writable and has at least rowBytes times
		 * height free, an uncompressed size (1920-byte rows times 800 rows needs 1,536,000 bytes).
		 * Otherwise the file goes to the app's files directory. The name is the current
		 * milliseconds plus ".png". Errors from creating or writing the file reach the caller,
		 * while a failing close is only logged.
		 */
		public String saveToFile() throws IOException
		{
			File file;

			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && Environment.getExternalStorageDirectory().canWrite() && !hasInsufficientSpace(bitmap.getRowBytes() * bitmap.getHeight()))
			{
				// Write file to SD card
				file = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + "." + getFormat());
			}
			else
			{
				// Otherwise save file
				// to phone memory
				file = new File(NativeActivity.instance.getFilesDir(), System.currentTimeMillis() + "." + getFormat());
			}

			FileOutputStream output = null;
			try
			{
				file.createNewFile();
				output = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
				output.flush();
				fileSize = file.length();

				return file.getAbsolutePath();
			}
			finally
			{
				if (output != null)
				{
					try
					{
						output.close();
					}
					catch (Exception e)
					{
						logger.debugWithThrowable("AndroidSignatureField", "Error in closing the stream..", e);
					}
				}
			}
		}

		/**
		 * Reallocates at the view's current size, giving a blank white bitmap; Clear calls it
		 * after setting dirty to false.
		 */
		public void resetBitmap()
		{
			allocateBitmap(getWidth(), getHeight());
		}

		/**
		 * showSignatureView builds a new screen with a new SignatureView and a new notesField, so
		 * the drawing is not carried over. The notes are read before the rebuild and written into
		 * the new field afterwards.
		 */
		@Override
		protected void onConfigurationChanged(Configuration newConfig)
		{

			super.onConfigurationChanged(newConfig);

			// Save the notes typed if any
			notes = notesField.getText().toString().trim();

			// Show the view again
			showSignatureView(NativeActivity.instance);
			// Set the value again
			notesField.setText(notes);
		}

		/**
		 * The bitmap goes first so the live stroke appears on top of the committed ones.
		 */
		@Override
		protected void onDraw(Canvas canvas)
		{
			canvas.drawBitmap(bitmap, 0, 0, bPaint);
			canvas.drawPath(path, pathPaint);
		}

		@Override
		protected void onSizeChanged(int w, int h, int prevW, int prevH)
		{
			// For a non-zero size, reallocate the bitmap unless it is
			// already allocated and has been drawn on
			if ((cDraw == null || !dirty) && w > 0 && h > 0)
			{
				// Only positive sizes reach here, since Bitmap.createBitmap rejects a zero width
				// or height.
				allocateBitmap(w, h);
			}
		}

		/**
		 * Always returning true keeps the rest of a gesture coming after ACTION_DOWN. Other
		 * actions, such as a cancel, leave path as it is and do not redraw.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent ev)
		{
			float x = ev.getX();
			float y = ev.getY();
			boolean shouldInvalidate = false;

			switch (ev.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					startStroke(x, y);
					shouldInvalidate = true;
					break;
				case MotionEvent.ACTION_MOVE:
					extendStroke(x, y);
					shouldInvalidate = true;
					break;
				case MotionEvent.ACTION_UP:
					endStroke();
					shouldInvalidate = true;
					break;
			}

			if (shouldInvalidate)
			{
				invalidate();
				dirty = true;
			}

			return true;
		}
	}

	/**
	 * Holds the notes only while the screen is rebuilt on a configuration change;
	 * dismissSignatureView resets it.
	 */
	private String notes = "";

	/**
	 * Both fields are replaced each time showSignatureView runs, and the listeners use whichever
	 * instance is current.
	 */
	private EditText notesField;

	private Button saveButton;

	/**
	 * Looked up when the field object is created; dismissSignatureView puts this view back as the
	 * activity content.
	 */
	private View originalView = NativeActivity.instance.findViewById(5000);

	public SignatureField(Context context, FormField field)
	{
		super(field.getInt("ID"), field.getString("NAME"));

		// Build the basic layout
		buildLayout(context, false, true);
	}

	/**
	 * The save button exists once the signature screen has been built, and only then is there a
	 * save state to follow.
	 */
	private boolean isSignaturePresent()
	{
		return saveButton != null;
	}

	/**
	 * Reached from the back key, from Discard, and after Save both when it succeeds and when it
	 * fails.
	 */
	private void dismissSignatureView()
	{
		NativeActivity.instance.setContentView(originalView);

		// Reset the old orientation
		NativeActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		// Clear the notes here
		notes = "";
	}

	/**
	 * Orientation is unlocked first so that a later stroke can lock it again. The header (id 1)
	 * sits at the top and the bottom block (id 2) at the bottom, and the BELOW and ABOVE rules use
	 * those ids to fit the drawing view between them. Any exception is only logged.
	 */
	private void showSignatureView(final Context context)
	{
		logger.info("AndroidSignatureField", "  displaySignatureView ");

		try
		{
			NativeActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

			final SignatureView signatureView = new SignatureView(context);

			RelativeLayout layout = new RelativeLayout(context) {
				@Override
				public boolean onKeyDown(int keyCode, KeyEvent event) {
					// Unlike the notes field and the buttons, this handler does not check the
					// repeat count.
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						dismissSignatureView();
						return true;
					}
					return super.onKeyDown(keyCode, event);
				}
			};
			layout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			layout.setFocusable(true);
			layout.setFocusableInTouchMode(true);

			PageHeader header = new PageHeader(context, getTitle(), false);
			header.setId(1);
			RelativeLayout.LayoutParams headerParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

			headerParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layout.addView(header, headerParam);

			LinearLayout bottomLayout = new LinearLayout(context);
			bottomLayout.setId(2);

			bottomLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			bottomLayout.setOrientation(LinearLayout.VERTICAL);

			// Custom Edit Text whose back key dismisses the signature view
			notesField = new EditText(context) {
				@Override
				public boolean onKeyDown(int keyCode, KeyEvent event) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						if (event.getRepeatCount() == 0) { // Ignore repeated
															// key events
							dismissSignatureView();
							return true;
						}
					}

					return super.onKeyDown(keyCode, event);
				}
			};

			// Notes are capped at 1000 characters and shown in two to three lines.
			InputFilter[] filterArray = new InputFilter[1];
			filterArray[0] = new InputFilter.LengthFilter(1000);
			notesField.setFilters(filterArray);
			notesField.setMinLines(2);
			notesField.setMaxLines(3);
			String hintText = TextResources.getInstance().getText("media.notes.help.text");
			notesField.setHint(hintText);

			bottomLayout.addView(notesField);

			LinearLayout buttonLayout = new LinearLayout(context);
			buttonLayout.setBackgroundResource(android.R.drawable.bottom_bar);
			buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
			buttonLayout.setGravity(Gravity.CENTER_VERTICAL);

			// Saves the file, then fills the message with the view's pixel size, the format, the
			// field id, the file size and the notes. The message is stored under its multimedia
			// time, so an equal key replaces an earlier entry. The field layout is rebuilt before
			// the screen is dismissed. On any exception the screen is dismissed first, and then an
			// error dialog is shown through PageNavigator.
			saveButton = createButton(context, TextResources.getInstance().getText("userSetting.save.button"), new OnClickListener() {

				@Override
				public void onClick(View v)
				{

					((InputMethodManager) NativeActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					// Save the current image into the file and add it as a
					// multimedia message
					try
					{
						MultiMediaMessage message = new MultiMediaMessage(signatureView.saveToFile(), new Date());
						message.setMediaHeight(signatureView.getHeight());
						message.setMediaWidth(signatureView.getWidth());
						message.setMimeType(signatureView.getFormat());
						message.setFieldId(getId());
						message.setMediaSize(signatureView.fileSize);
						message.setMediaNotes(notesField.getText().toString());

						// Add the message to the list
						items.put(message.getMultimediaTime(), message);

						buildLayout(context, true, true);

						dismissSignatureView();

					}
					catch (Exception e)
					{
						dismissSignatureView();
						ConfirmDialog dialog;
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}

						};

						dialog = new ConfirmDialog("error.title", TextResources.getInstance().getText("sig.store.error"), "confirm.ok", listener);
						PageNavigator.getInstance().showDialog(dialog);
					}

				}

			});

			// Disable save Button until signature is added
			if (isSignaturePresent())
			{
				// saveButton was just assigned, so this disables Save until the first accepted
				// move.
				saveButton.setEnabled(false);
			}

			Button clearButton = createButton(context, TextResources.getInstance().getText("forms.signature.clear"), new OnClickListener() {

				@Override
				public void onClick(View v)
				{
					// Reset the old orientation
					NativeActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					InputMethodManager imm = (InputMethodManager) NativeActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					// Clearing dirty before the reset lets a later size change reallocate the
					// bitmap; Save stays disabled until a new stroke.
					signatureView.dirty = false;
					signatureView.resetBitmap();
					signatureView.invalidate();
					saveButton.requestFocus();
					// Disable save Button after 'Clear' to remove the signature
					if (isSignaturePresent())
					{
						saveButton.setEnabled(false);
					}

				}

			});

			Button cancelButton = createButton(context, TextResources.getInstance().getText("camera.discard.image"), new OnClickListener() {

				@Override
				public void onClick(View v)
				{

					InputMethodManager imm = (InputMethodManager) NativeActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					// Leaves without saving; the drawing is dropped along with the view.
					dismissSignatureView();
				}
			});

			// createButton gives each button weight 1, so the three buttons share the row equally.
			buttonLayout.addView(saveButton);
			buttonLayout.addView(clearButton);
			buttonLayout.addView(cancelButton);
			bottomLayout.addView(buttonLayout);

			RelativeLayout.LayoutParams bottomLayoutParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			bottomLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			bottomLayoutParam.setMargins(0, 3, 0, 0);
			layout.addView(bottomLayout, bottomLayoutParam);

			RelativeLayout.LayoutParams signatureParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			signatureParam.addRule(RelativeLayout.BELOW, header.getId());
			signatureParam.addRule(RelativeLayout.ABOVE, bottomLayout.getId());
			signatureParam.setMargins(3, 2, 3, 2);
			layout.addView(signatureView, signatureParam);

			NativeActivity.instance.setContentView(layout);

			notesField.requestFocus();

		}
		catch (Exception e)
		{
			logger.error("AndroidSignatureField", "Error in building the sig view....");
		}
	}

	/**
	 * Creates a button and set particular properties of it.
	 */
	private Button createButton(Context context, String text, OnClickListener listener)
	{
		Button button = new Button(context) {
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					if (event.getRepeatCount() == 0) { // Ignore repeated
														// key events
						dismissSignatureView();
						return true;
					}
				}
				return super.onKeyDown(keyCode, event);
			}
		};

		button.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		button.setText(text);
		AndroidFontManager.getInstance().applyToTextView(button, "form.button.text");
		if (listener != null)
		{
			button.setOnClickListener(listener);
		}

		return button;
	}

	@Override
	protected OnClickListener getClickListener()
	{
		return new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// On devices without a touchscreen the click does nothing.
				if (NativeActivity.instance.hasTouchscreen())
				{
					InputMethodManager imm = (InputMethodManager) NativeActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					attachImage.requestFocus();
					showSignatureView(NativeActivity.instance);
				}
			}
		};
	}

	@Override
	protected String getLabelText()
	{
		return TextResources.getInstance().getText("media.sig.desc.text");
	}

	@Override
	protected StateListDrawable createIcon(Context context)
	{
		StateListDrawable icon = new StateListDrawable();

		// A StateListDrawable uses the first entry that matches, so focused wins over pressed.
		icon.addState(new int[] { android.R.attr.state_focused }, context.getResources().getDrawable(R.drawable.signature_capture_focused));

		icon.addState(new int[] { android.R.attr.state_pressed }, context.getResources().getDrawable(R.drawable.signature_capture_selected));

		// A spec of { 0 } matches any state, so as the last entry it is the fallback image.
		icon.addState(new int[] { 0 }, context.getResources().getDrawable(R.drawable.signature_capture_normal));

		return icon;
	}

}
