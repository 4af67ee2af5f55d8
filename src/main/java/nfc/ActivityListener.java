package nfc;

import android.app.DialogFragment;

/**
 * Receives what the NFC scan dialog reads.
 */
public interface ActivityListener {
    /**
     * A tag was read; its text (or its id in hex when it holds no text) is given with the dialog,
     * which the listener dismisses when it is done.
     */
    void onTagRead(String id, DialogFragment fragment);

    /**
     * The dialog was detached from its activity.
     */
    void onDetached();

    /**
     * The dialog closed and reading stopped.
     */
    void onFinish();
}
