/*
 * Receives one capture result, which can be null, or a list of events.
 */
package camera;

import app.collect.SortableList;
import app.forms.MultiMediaMessage;

public interface ResultCallback {
	public void onResult (MultiMediaMessage result);
	public void onEvent (SortableList event);

}
