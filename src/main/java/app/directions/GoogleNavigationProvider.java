/*
 * Opens the destination in an external map app through a geo: intent. executeRoute hands the
 * request straight to onFinished, which searches by the address text when the address has one and
 * is not overridden, and by latitude and longitude otherwise. If no app can handle the intent, a
 * yes/no dialog offers to open a download link; other failures are only logged. Error dialogs show
 * a single OK button that just dismisses them.
 */
package app.directions;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.location.Address;
import app.resources.TextResources;
import app.util.Logger;
import app.util.StringUtil;

import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.ConfirmDialog;
import com.brasatix.device.ui.PageNavigator;

public class GoogleNavigationProvider extends NavigationHandler {

	Logger log = Logger.getLogger("Peripheral");
	
	/**
	 * message is a text-resource key, looked up when the dialog is built. Yes opens the link
	 * stored under google.map.download.link, and No only dismisses.
	 */
	private void showMapDownloadDialog(String message) {
		DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							NativeActivity.instance.startActivity(new Intent(
									Intent.ACTION_VIEW, Uri.parse(TextResources.getInstance().getText("google.map.download.link"))));

						} catch (android.content.ActivityNotFoundException anfe) {
							// No activity can open the link, so a second dialog shows the text
							// stored under android.no.market.error.
							GoogleNavigationProvider.this
									.showError(GoogleNavigationProvider.this, TextResources.getInstance()
											.getText("android.no.market.error"));
						} catch (Exception ne) {
							GoogleNavigationProvider.this
							.showError(GoogleNavigationProvider.this, TextResources.getInstance()
									.getText("dd.error.download.error"));
						}
					}
				};
				
				DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener() {
			
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
						
					}
				};
				
		ConfirmDialog dialog = new ConfirmDialog(
				"error.title", TextResources
						.getInstance().getText(message),
				"confirm.yes", "confirm.no", listener1, listener2);
		dialog.setErrorIcon();
		PageNavigator.getInstance().showDialog(dialog);

	}
	
	// Lets the dialog listeners reach the private error dialog.
	static void showError(GoogleNavigationProvider googleNavigationProvider, String text) {
		googleNavigationProvider.showErrorDialog(text);

	}	
	/**
	 * Shows error as given, not as a resource key, with one OK button that only dismisses.
	 */
	private void showErrorDialog(String error) {

		DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
			}
		};

		ConfirmDialog dialog = new ConfirmDialog(
				"error.title", error,
				"confirm.ok", listener1);
		dialog.setErrorIcon();
		PageNavigator.getInstance().showDialog(dialog);
	}


	@Override
	protected void executeRoute(NavigationRequest location) {
		this.onFinished(location);
	}

	@Override
	protected void onMissingDestination() {
		this.showErrorDialog(TextResources.getInstance().getText("dd.unknowndestination"));
	}


	@Override
	public void onFinished(NavigationRequest location) {
		Address address = location.getDestination();
        try
        {
			// An overridden address skips the text search even if it has street data, and falls to
			// the coordinate branch.
			if (address.hasAddress() && !address.isOverridden()) {

				// The non-blank parts are encoded and joined with "+", e.g.
				// "geo:0,0?q=1%20Main%20St+Springfield+CA+90210".
				String[] parts = { address.getStreet(), address.getSuite(), address.getCity(),
						address.getState(), address.getZip(), address.getCountry() };
				StringBuffer query = new StringBuffer();
				for (int i = 0; i < parts.length; i++) {
					if (!StringUtil.isBlank(parts[i])) {
						if (query.length() > 0)
							query.append('+');
						query.append(Uri.encode(parts[i].trim()));
					}
				}
				NativeActivity.instance.startActivity(new Intent(
						Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + query)));
			} else {

				// Coordinates go straight into the query: latitude 40.5 and longitude -74.25 give
				// "geo:0,0?q=40.5,-74.25".
				NativeActivity.instance.startActivity(new Intent(
						Intent.ACTION_VIEW, Uri.parse("geo:0,0?q="
								+ address.getLatitude() + ","
								+ address.getLongitude())));
			}
        } catch (android.content.ActivityNotFoundException ex) {
            // No installed activity handles the geo: intent, so the user is offered the download
            // instead.
            showMapDownloadDialog("dd.error.no.google.navigation");
        } catch (Exception ex)
        {
        	// Any other failure is logged without telling the user.
        	log.error("GoogleNavigationProvider","Error starting navigation..");
        }
		
	}

}
