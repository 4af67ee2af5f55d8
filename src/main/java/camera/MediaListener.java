/*
 * Callbacks for a media message being added or removed.
 */
package camera;

import app.forms.MultiMediaMessage;

public interface MediaListener {
	public void onMediaAdded(MultiMediaMessage media);
	public void onMediaRemoved(MultiMediaMessage media);
}
