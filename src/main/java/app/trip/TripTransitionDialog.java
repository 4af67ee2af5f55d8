/*
 * Shows a short untitled dialog announcing that a trip is starting or ending. After about a second
 * it refreshes the current page or navigates back, then closes itself. onCreate sets the message
 * from the action code and starts a TransitionWorker, which runs the wait, the navigation and the
 * dismiss on its own single-thread executor.
 */
package app.trip;

import app.resources.TextResources;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.ffm.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TripTransitionDialog extends Dialog {

	private LayoutInflater inflater;
	boolean autoDismiss;

	/**
	 * An action of 1 means starting and 2 means ending. Any other value keeps the layout's default
	 * text and only dismisses after the wait.
	 */
	int action;
	public TripTransitionDialog(Context context, int action, boolean autoDismiss) {
		super(context);
		this.autoDismiss = autoDismiss;
		this.action = action;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (inflater == null) {
			inflater = LayoutInflater.from(NativeActivity.instance);
		}
		LinearLayout transitionView = (LinearLayout) inflater.inflate(R.layout.trip_transition_screen, null);

		TextView tripStartingText = (TextView) transitionView.findViewById(R.id.transition_tripstarting);
		if (action == 1) {
			tripStartingText.setText(TextResources.getInstance().getText("trip.create.trip.starting"));
		} else if (action == 2) {
			tripStartingText.setText(TextResources.getInstance().getText("trip.end.trip.ending"));
		}
		setContentView(transitionView);
		// Each call to onCreate creates a new worker with its own executor.
		new TransitionWorker().start();
	}

	private class TransitionWorker {

		private final ExecutorService executor = Executors.newSingleThreadExecutor();

		private void runAction() {
			// Any exception, including an interrupted sleep, is ignored, and dismiss still runs
			// afterward.
			try {
				Thread.sleep(1000);

				if (action == 1) {
					PageNavigator.getInstance().refresh();
				} else if (action == 2) {
					PageNavigator.getInstance().back();
				}
			} catch (Exception e) {
				// ignore
			}
			dismiss();
		}

		public void start() {
			Runnable action = () -> runAction();
			executor.execute(action);
		}
	}

}
