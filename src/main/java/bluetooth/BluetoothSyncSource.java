package bluetooth;

import connection.ConnectionException;
import sync.SyncProvider;

import java.io.IOException;

/**
 * Prints text on the Bluetooth printer: the text, then a line feed, over the shared link.
 */
public class BluetoothSyncSource implements SyncProvider {

    private final BluetoothAdapterProxy connection;

    public BluetoothSyncSource(BluetoothAdapterProxy connection) {
        this.connection = connection;
    }

    @Override
    public boolean isAvailable() {
        return connection.isAvailable();
    }

    @Override
    public void print(String text) throws IOException {
        // one user of the link at a time (the card reader locks it too)
        synchronized (connection) {
            try {
                connection.open();
                connection.write((text + "\r\n").getBytes("US-ASCII"));
                connection.flush();
            } catch (ConnectionException e) {
                throw new IOException(e.getMessage(), e);
            } finally {
                connection.reset();
            }
        }
    }
}
