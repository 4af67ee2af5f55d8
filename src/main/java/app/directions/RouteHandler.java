/*
 * Builds a turn-by-turn route from the server. executeRoute takes the last GPS fix and submits a
 * DirectionsCommTask to the UI provider. On success the steps are stored on the request, reversed,
 * and shown in a DrivingDirectionController page. A missing fix, destination or route shows a
 * warning whose OK leaves the current page.
 */
package app.directions;

import android.content.DialogInterface;

import app.collect.SortableList;
import app.di.ServiceManager;
import app.gps.GpsFix;
import app.location.DrivingDirectionController;
import app.resources.TextResources;
import app.sync.CommTask;

import com.brasatix.device.ui.ConfirmDialog;
import com.brasatix.device.ui.PageNavigator;

import java.util.Collections;

public class RouteHandler extends
		NavigationHandler {

	private void startRouting(NavigationRequest oldDest) {
		GpsFix fix = ServiceManager.getInstance().getGpsPollingService().getLastFix();
		if (null !=fix) {	
			if (null != oldDest) {
				CommTask task = new DirectionsCommTask(fix,oldDest) {
					
					@Override
					protected void onException(Exception e) {
						showWarning(TextResources.getInstance().getText("dd.error.noroutefound"));
					}

					@Override
					protected void onSuccess() {
						NavigationRequest request = this.getRequest();
						// setRoute keeps the same list that is reversed below, so the request's
						// route ends up reversed too.
						request.setRoute(this.getSteps());
						SortableList list = this.getSteps();
						Collections.reverse(list);
						DrivingDirectionController controller = new DrivingDirectionController(list);
						PageNavigator.getInstance().push(controller);
					}
					
				};
				ServiceManager.getInstance().getUiProvider().submit(task);
			} else {
				showWarning("No route found");
			}

		} else {
			showWarning("No GPS found");
		}
	}

	
	@Override
	protected void executeRoute(NavigationRequest request) {
		startRouting(request);
	}
	
	@Override
	protected void onMissingDestination() {
		this.showWarning("No route found");
	}

	public void showWarning(final String s) {
		DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Dismissing also calls back() on the navigator, so every warning leaves the
				// current page.
				PageNavigator.getInstance().back();
			}

		};

		ConfirmDialog dialog = new ConfirmDialog("Warning", s,
				"confirm.ok", listener1);
		PageNavigator.getInstance().showDialog(dialog);
	}

}
