/*
 * Shows one message as a page of bubble-styled text views (sender, sent time, subject, body) above
 * a footer button bar, and marks the message viewed the first time it is opened. The bar holds a
 * text-to-speech button that reads the message aloud. While speech runs, that button is swapped at
 * index 0 for a stop button, and the stop button, the speech listener and the lifecycle listener
 * each swap it back. On devices without a touchscreen the bar also gets a delete button that asks
 * for confirmation and then submits a DeleteMessageTask. onShow registers the lifecycle listener,
 * and onHide removes it and shuts speech down.
 */
package app.message;

import app.resources.AndroidFontManager;
import app.resources.TextResources;
import app.speech.TtsController;
import app.sync.DeviceStatusTask;
import app.util.DateUtil;
import app.util.FlurryUtil;
import app.util.UiUtil;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.di.ServiceManager;

import com.brasatix.device.ApplicationController;
import com.brasatix.device.ApplicationController.LifecycleListener;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.BaseViewController;
import com.brasatix.device.ui.ConfirmDialog;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.device.ui.Dimens;
import com.brasatix.device.ui.FooterLayout;
import com.brasatix.device.ui.PageHeader;
import com.brasatix.ffm.R;

import java.util.Date;

public class MessageDetailsController extends BaseViewController {

	/**
	 * Both buttons are built lazily by createSpeechButton and createStopButton and then reused, so
	 * every swap moves the same two instances in and out of buttonBar.
	 */
	private Button stopButton;
	private Button speechButton;

	private Message message;
	/**
	 * Assigned in createView. The speech and stop handlers and the lifecycle listener all search
	 * or change this bar, so it is null until the view has been created.
	 */
	private LinearLayout buttonBar;

	public MessageDetailsController(Message message) {

		super("MessageDetailsController");
		this.message = message;

	}

	/**
	 * Builds a vertical column of four text views and adds it to parent. Without a touchscreen the
	 * column is wrapped in a ScrollView; otherwise the column is added directly.
	 */
	private void buildDetails(final Context context, ViewGroup parent) {

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT));

		TextView textView = new TextView(context);
		textView.setText(TextResources.getInstance().getText(
			"message.details.sender")
			+ " " + message.getString("AUTHOR"));
		textView.setMovementMethod(new ScrollingMovementMethod());
		textView.setPadding(Dimens.spacing, Dimens.spacing, Dimens.spacing, Dimens.spacing);
		AndroidFontManager.getInstance().applyToTextView(textView,
			"message.sender");
		textView.setBackgroundDrawable(createBubbleBackground());
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		params1.setMargins(Dimens.spacing, Dimens.topMargin, Dimens.spacing, Dimens.bottomMargin);
		layout.addView(textView, params1);

		Date date = message.getDate("CREATED_DATE");

		textView = new TextView(context);
		textView.setText(TextResources.getInstance().getText(
			"message.details.sent.time")
			+ " "
			+ DateUtil.formatDate(date)
			+ " "
			+ DateUtil.formatTime(date));
		textView.setMovementMethod(new ScrollingMovementMethod());
		AndroidFontManager.getInstance().applyToTextView(textView,
			"message.date");
		textView.setPadding(Dimens.spacing, Dimens.spacing, Dimens.spacing, Dimens.spacing);
		textView.setBackgroundDrawable(createBubbleBackground());
		// Reuses the sender's LayoutParams object, so both bubbles get identical margins; params1
		// is only replaced after this point.
		layout.addView(textView, params1);

		textView = new TextView(context);
		textView.setText(TextResources.getInstance().getText(
			"message.details.subject")
			+ " " + message.getSubject());
		// This label is never added to the layout; it only measures how wide the subject would be
		// on a single line.
		final TextView subjectLabel = textView;
		params1 = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		params1.setMargins(Dimens.spacing, Dimens.spacing, Dimens.spacing, Dimens.spacing);

		textView = new TextView(context);
		AndroidFontManager.getInstance().applyToTextView(textView,
			"message.subject");

		Display display = NativeActivity.instance.getWindowManager()
			.getDefaultDisplay();

		// put the subject on its own lines when the single-line form is wider than the display
		String prefix;
		// Example: if the label text measures 520 pixels on a 480-pixel-wide display, the else
		// branch runs and the subject starts two lines below its heading. At 300 pixels it stays
		// on the heading line after a space.
		if (subjectLabel.getPaint().measureText(
			subjectLabel.getText().toString()) < (display.getWidth()))
			prefix = TextResources.getInstance().getText(
				"message.details.subject")
				+ " ";
		else
			prefix = TextResources.getInstance().getText(
				"message.details.subject")
				+ "\n\n";

		textView.setText(prefix + message.getSubject());

		// At most four lines show at once, and longer subjects scroll inside the bubble through
		// the movement method and the inset scrollbar.
		textView.setMaxLines(4);
		textView.setMovementMethod(new ScrollingMovementMethod());
		textView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
		textView.setVerticalScrollBarEnabled(true);
		textView.setBackgroundDrawable(createBubbleBackground());
		textView.setPadding(Dimens.spacing + Dimens.inset, Dimens.spacing, Dimens.inset
			+ Dimens.spacing, Dimens.spacing);
		layout.addView(textView, params1);

		textView = new TextView(context);
		textView.setText(message.getString("TEXT"));
		textView.setMovementMethod(new ScrollingMovementMethod());
		AndroidFontManager.getInstance().applyToTextView(textView,
			"message.text");
		textView.setBackgroundDrawable(createBubbleBackground());
		textView.setPadding(Dimens.spacing, Dimens.spacing, Dimens.spacing, Dimens.spacing);

		// Without a touchscreen the body gets a fixed height of half the display, and the outer
		// ScrollView moves through the whole page. With a touchscreen the body's params match the
		// parent instead.
		if (!NativeActivity.instance.hasTouchscreen()) {
			params1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				display.getHeight() / 2);
			params1.setMargins(Dimens.spacing, Dimens.topMargin, Dimens.spacing, Dimens.spacing);
			layout.addView(textView, params1);

			ScrollView scrollView = new ScrollView(context);
			scrollView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
			scrollView.addView(layout);
			parent.addView(scrollView);
		} else {
			// add the text inside the layout since we will drop it in the
			// footer layout

			params1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

			params1.setMargins(Dimens.spacing, Dimens.topMargin, Dimens.spacing, Dimens.spacing);
			layout.addView(textView, params1);
			parent.addView(layout);
		}

	}

	/**
	 * Creates a reference to an implementation of ApplicationController.
	 * LifecycleListener for use in adding state transition listeners to the
	 * object
	 * 
	 * 
	 * @return a new instance of the anonymous private class defined in the
	 *         method code.
	 * 
	 */
	private LifecycleListener createStateListener() {
		return new LifecycleListener() {

			// Speech is shut down whenever the application pauses.
			@Override
			public void onPause() {
				TtsController.getInstance().shutdown();
			}

			// Because speech was shut down on pause, a stop button still in the bar (found by its
			// id) is replaced by the speech button at index 0 on resume. If no stop button is
			// found, the bar is left unchanged.
			@Override
			public void onResume() {
				Button button = (Button) buttonBar
					.findViewById(R.id.tts_stop_button);
				if (button != null) {
					buttonBar.removeView(button);
					buttonBar.addView(createSpeechButton(button.getContext()), 0);
					buttonBar.forceLayout();
				}
			}
		};
	}

	/**
	 * Builds the horizontal footer with the speech button first. The delete button is added only
	 * when there is no touchscreen, and each button's params carry weight 1.0, so the buttons
	 * share the width.
	 */
	private LinearLayout buildButtonBar(Context context) {

		LinearLayout.LayoutParams params1 = null;
		LinearLayout layout = null;

		params1 = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

		layout = new LinearLayout(context);
		layout.setBackgroundResource(android.R.drawable.bottom_bar);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

		speechButton = createSpeechButton(context);
		// The stop button is created here but not added; it only enters the bar once speech
		// starts.
		stopButton = createStopButton(context);
		layout.addView(speechButton);

		if (!NativeActivity.instance.hasTouchscreen()) {

			Button delete = new Button(context);
			delete.setLayoutParams(params1);
			delete.setText(TextResources.getInstance().getText(
				"messages.delete"));
			delete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					confirmDelete();

				}
			});

			delete.setTextSize(NativeActivity.instance
				.getResources().getDimension(
					R.dimen.trip_list_items_size_feature));
			AndroidFontManager.getInstance().applyToTextView(delete,
				"messagelist.item.text");

			layout.addView(delete);
		}

	

		return layout;

	}

	/**
	 * Creates a rounded background that gets an orange outline when focused.
	 */
	private StateListDrawable createBubbleBackground() {

		// The eight radii give an x and y radius of 6 to each of the four corners.
		RoundedStrokeDrawable inactive = new RoundedStrokeDrawable(
			new RoundRectShape(new float[] { 6, 6, 6, 6, 6, 6, 6, 6 }, null,
				null));
		inactive.getPaint().setColor(Color.parseColor("#E8E8E8"));

		RoundedStrokeDrawable active = new RoundedStrokeDrawable(
			new RoundRectShape(new float[] { 6, 6, 6, 6, 6, 6, 6, 6 }, null,
				null));
		active.getPaint().setColor(Color.parseColor("#E8E8E8"));
		active.getStrokePaint().setColor(Color.parseColor("#FF6600"));
		active.getStrokePaint().setStrokeWidth(2);

		StateListDrawable states = new StateListDrawable();
		// The focused entry is added first because a StateListDrawable uses the first entry whose
		// states match; the second entry covers every other state.
		states.addState(new int[] { android.R.attr.state_focused }, active);
		states.addState(new int[] { 0 }, inactive);

		return states;
	}

	/**
	 * Returns the cached speech button, building it and its click handler on the first call only;
	 * the context passed on later calls is ignored.
	 */
	private Button createSpeechButton(final Context context) {

		if (speechButton == null) {

			speechButton = new Button(context);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			speechButton.setLayoutParams(params);

			speechButton.setText(TextResources.getInstance().getText(
				"messages.text.to.speech"));

			AndroidFontManager.getInstance().applyToTextView(speechButton,
				"messagelist.item.text");

			speechButton.setMinWidth(UiUtil.scaleIntToPixels(150));
			speechButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {

					String text;

					try {
						TtsController.getInstance().setListener(
							createSpeechController());
						TtsController.getInstance().checkTtsData();

						// speak message meta data
						text = "";
						text += "From ";
						text += message.getString("AUTHOR");
						TtsController.getInstance().speak(text);

						// Each part is passed to speak separately, in the order sender, received
						// time, subject and body, and is followed by the end marker.
						text = "";
						text += "Received at ";
						text += DateUtil.formatDate(message
							.getDate("CREATED_DATE"))
							+ " "
							+ DateUtil.formatTime(message
								.getDate("CREATED_DATE"));
						TtsController.getInstance().speak(text);

						text = "";
						text += "Subject is ";
						text += message.getSubject();
						TtsController.getInstance().speak(text);

						text = "";
						text += "Message is ";
						text += message.getString("TEXT");

						TtsController.getInstance().speak(text);

						// speak end marker
						TtsController.getInstance().speakEndMarker();

						// The swap to the stop button happens only after every speak call has
						// returned. If any step throws, the exception is logged and the speech
						// button stays in place.
						buttonBar.removeView(view);
						buttonBar.addView(createStopButton(context), 0);
						buttonBar.forceLayout();

					} catch (Exception e) {
						log2.errorWithThrowable(
							"MessageDetailsController",
							"Error in starting the TTS engine.", e);
					}

				}
			});

		}

		return speechButton;
	}

	/**
	 * Like createSpeechButton, builds the stop button once and reuses it. Its fixed id is what
	 * onResume and onSpeechDone search for.
	 */
	private Button createStopButton(final Context context) {

		if (stopButton == null) {
			stopButton = new Button(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			stopButton.setLayoutParams(params);
			stopButton.setText(TextResources.getInstance().getText(
				"service.stop"));
			AndroidFontManager.getInstance().applyToTextView(stopButton,
				"messagelist.item.text");
			stopButton.setMinWidth(UiUtil.scaleIntToPixels(150));
			stopButton.setId(R.id.tts_stop_button);
			stopButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {

					// Speech is shut down before the buttons are swapped back.
					TtsController.getInstance().shutdown();

					buttonBar.removeView(view);
					View button = createSpeechButton(context);
					// The cached speech button may still belong to another parent, and an Android
					// view can have only one parent, so it is detached first to keep addView from
					// throwing.
					if (button.getParent() != null) {
						((ViewGroup) button.getParent()).removeView(button);
					}

					buttonBar.addView(button, 0);
					buttonBar.forceLayout();

				}

			});

		}

		return stopButton;
	}

	/**
	 * Builds the listener passed to TtsController. Errors show a one-button dialog with the error
	 * text, and completion swaps the stop button back for the speech button.
	 */
	private TtsController.TtsListener createSpeechController() {

		return new TtsController.TtsListener() {

			@Override
			public void onSpeechError(String message) {

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// just dismiss
						dialog.dismiss();

					}
				};
				ConfirmDialog builder = new ConfirmDialog("error.title",
					message, "confirm.ok", listener);
				PageNavigator.getInstance().showDialog(builder);

			}

			@Override
			public void onSpeechDone() {
				// Together these checks make completion a no-op when the view was never built, or
				// when the user already pressed stop, because the stop button is then no longer in
				// the bar.
				if (buttonBar != null) {
					final Button button = (Button) buttonBar
						.findViewById(R.id.tts_stop_button);
					if (button != null) {
						// The swap is posted through the UI provider's runOnUiThread instead of
						// being done in place; the stop button is looked up before posting and the
						// runnable removes that same instance.
						ServiceManager.getInstance().getUiProvider().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// swap the stop button back for the speech button
								buttonBar.removeView(button);
								View v = createSpeechButton(button.getContext());
								if (v.getParent() != null) {
									((ViewGroup) v.getParent()).removeView(v);
								}

								buttonBar.addView(v, 0);
								buttonBar.forceLayout();

							}
						});
					}
				}
			}
		};
	}

	/**
	 * Only the yes handler submits work: a DeleteMessageTask for this single message, sent through
	 * the UI provider. Its callback logs the MessageDetails.Delete event, navigates back and
	 * refreshes.
	 */
	public void confirmDelete() {

		// If user selects "Yes" delete record(s) from list, close the popup
		// If user selects "No" dismiss the popup and respond to user
		// commands.

		DialogInterface.OnClickListener delete = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

				dialog.dismiss();

				ServiceManager.getInstance().getUiProvider().submit(new DeleteMessageTask(
					message, new DeleteMessageTask.DeleteCallback() {

						@Override
						public void onComplete() {

							FlurryUtil.logEvent("MessageDetails.Delete");
							// back runs before refresh, so the refresh happens after this page has
							// been left.
							PageNavigator.getInstance().back();
							PageNavigator.getInstance().refresh();

							dialog.dismiss();

						}
					}));

			}
		};

		DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};

		ConfirmDialog builder = new ConfirmDialog("messages.delete.title",
			TextResources.getInstance().getText(
				"messages.delete.message.alert"), "confirm.yes",
			"confirm.no", delete, cancel);

		PageNavigator.getInstance().showDialog(builder);
	}

	/**
	 * A ShapeDrawable that draws its shape twice: first filled with the drawable's own paint, then
	 * outlined with a separate stroke-style paint, so the outline sits on top of the fill.
	 */
	private class RoundedStrokeDrawable extends ShapeDrawable {

		private Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		public RoundedStrokeDrawable(Shape s) {
			super(s);
			mStrokePaint.setStyle(Paint.Style.STROKE);
		}

		public Paint getStrokePaint() {
			return mStrokePaint;
		}

		@Override
		protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
			// draw the fill
			shape.draw(canvas, paint);

			// draw the stroke
			shape.draw(canvas, mStrokePaint);
		}
	}

	/**
	 * Marks the message viewed only while VIEWED_DATE is null, so reopening a read message neither
	 * saves it again nor queues another status task. The page is then built as a header plus
	 * details, with the button bar passed to FooterLayout as the footer.
	 */
	@Override
	public View createView(Context context) {

		if (message.getDate("VIEWED_DATE") == null) 
		{
			message.setBoolean("IS_VIEWED", true);
			message.setObject("VIEWED_DATE", new Date());
			message.save();	
		
			// prompt to updateStatus
			ServiceManager.getInstance().getGpsService().queueTask(new DeviceStatusTask(true));
		}
		
		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);

		String title = TextResources.getInstance().getText("messages.singular");
		PageHeader header = new PageHeader(context, title);
		container.addView(header);

		buildDetails(context, container);
		buttonBar = buildButtonBar(context);
		return new FooterLayout(context, container, buttonBar);
	}

	/**
	 * Holds the listener registered in onShow so onHide can remove that same instance; it is null
	 * before the first onShow.
	 */
	private  LifecycleListener stateListener = null;

	/**
	 * Speech is shut down whenever the page is hidden, whether or not it was playing.
	 */
	@Override
	public void onHide() {
		if (stateListener != null) {
			ApplicationController.getInstance().removeListener(stateListener);
		}

		TtsController.getInstance().shutdown();
	}

	/**
	 * Each show checks the speech data and creates and registers a fresh listener, which the next
	 * onHide removes.
	 */
	@Override
	public void onShow() {
		TtsController.getInstance().checkTtsData();
		stateListener = createStateListener();
		ApplicationController.getInstance().addListener(stateListener);
	}
}
