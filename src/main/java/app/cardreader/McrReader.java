/*
 * Runs magnetic card reads on a service thread named MCR: setListener arms or disarms a read, and
 * each doWork call with a listener set either reports that the device.mcr preference is off or
 * blocks in the CardReader's read, which reports back through the listener.
 */
package app.cardreader;

import connection.ConnectionException;
import app.di.ThreadedService;
import app.util.Logger;
import app.util.UserSettings;

import java.io.IOException;

public class McrReader extends ThreadedService {
    private static final Logger LOG = Logger.getLogger("Peripheral");

    CardReader reader;
    CardReadListener cardReadListener;

    public McrReader(CardReader reader) {
        super("MCR");
        this.reader = reader;
    }

    @Override
    public boolean isStatusReportable() {
        // Status is reportable only while the device.mcr preference is on, the same check doWork
        // makes.
        return UserSettings.getBoolean("device.mcr", false);
    }

    @Override
    public void stop() {
        if (reader != null)
            reader.cancel();
        super.stop();
    }

    @Override
    protected long getWaitTime() {
        return 10000;
    }

    @Override
    public void doWork() throws IOException, ConnectionException {
        // The listener is not cleared after a read, so each doWork call while it is set starts
        // another read.
        if (cardReadListener != null) {
            if (!UserSettings.getBoolean("device.mcr", false)) {
                LOG.warn("MCR", "Attempting to scan card but preference is disabled.");
                cardReadListener.onReadError("mcr.error.not_enabled");
            } else
                reader.read(cardReadListener);
        }
    }

    public void setListener(CardReadListener listener) {
        this.cardReadListener = listener;
        // Passing null also cancels any read in progress.
        if (listener == null) {
            if (reader != null) {
                LOG.debug("MCR", "cancelling read operation");
                reader.cancel();
            }
        } else {
            // With no reader the stored listener is cleared again,
            // so doWork does nothing instead of calling reader.read.
            if (reader == null) {
                LOG.warn("MCR", "Attempting to scan card but no provider is available.");
                this.cardReadListener = null;
            } else
                this.cardReadListener = listener;
        }
    }
}
