/*
 * Drives a serial card reader over a Connection: read sends the init and read commands, collects
 * bytes until a line end or '?', a cancel or a closed link, then parses the last response line
 * into TrackData or an error resource key for the listener. cancel raises a volatile flag and
 * sends the cancel command, and both methods lock on the connection so only one talks to the
 * device at a time. Connection failures reset the connection and are rethrown after the listener
 * is told.
 */
package app.cardreader;

import connection.Connection;
import connection.ConnectionException;
import app.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PrintekReader implements CardReader {

    private static final Logger LOG = Logger.getLogger("Peripheral");

    Connection connection;
    // 27 is ESC
    static final byte[] INIT_COMMAND = {27, 27, 1};
    static final byte[] READ_COMMAND = {27, 'M', '2', '0', '1', '\r'};
    static final byte[] CANCEL_COMMAND = {27, 'C'};

    volatile boolean cancelled;

    public PrintekReader(Connection connection) {
        this.connection = connection;
    }

    private void parseResponse(String raw, CardReadListener listener) {
        // only the last line of the response is used
        String target = raw.substring(raw.lastIndexOf('\n', raw.length() - 2) + 1);
        LOG.info("Printek", "Using " + target.length() + " characters");

        int errorStart = target.indexOf("E,0");
        if (errorStart != -1) {
            // error was detected; a later code in this list takes precedence
            String resource = "mcr.error.badRead";
            // For example a line containing "E,07" reports invalidTrackNumber, and an "E,0" code
            // not listed stays badRead.
            if (target.indexOf("E,05") != -1)
                resource = "mcr.error.timeout";
            if (target.indexOf("E,06") != -1)
                resource = "mcr.error.invalidCharacter";
            if (target.indexOf("E,07") != -1)
                resource = "mcr.error.invalidTrackNumber";
            if (target.indexOf("E,08") != -1)
                resource = "mcr.error.unsupportedTrack";
            if (target.indexOf("E,09") != -1)
                resource = "mcr.error.cancelRequest";
            listener.onReadError(resource);

        } else if ((target.indexOf("%/1/E") != -1) || (target.indexOf("%/1/?") != -1)) {
            listener.onReadError("mcr.error.badRead");
        } else {
            // raw data contains track numbers which are not needed
            int start = target.indexOf("%/1/");
            int end = target.lastIndexOf('?');
            // For "%/1/B123^NAME^2512101?" this gives "%B123^NAME^2512101?", the form
            // TrackData.parse expects.
            raw = "%"+target.substring(start+4, end+1);
            TrackData data = new TrackData(raw);
            if (data.parse())
                listener.onCardRead(data);
            else
                listener.onReadError("mcr.error.badRead");
        }
    }

    @Override
    public void read(CardReadListener listener) throws IOException, ConnectionException {
        try {
            // make sure only one thread can access connection
            synchronized (connection) {
                // The flag is reset under the lock so a cancel of an earlier read does not end
                // this one.
                cancelled = false;
                connection.open();
                connection.write(INIT_COMMAND);
                connection.write(READ_COMMAND);
                connection.flush();

                LOG.info("Printek", "Ready to read");
                listener.onReadStarted();

                ByteArrayOutputStream raw = new ByteArrayOutputStream();

                // read and gather everything
                while (!cancelled) {
                    if (!connection.isOpen())
                        break;

                    int available = connection.available();
                    // no bytes to read yet
                    if (available <= 0)
                        continue;
                    byte[] next = new byte[available];
                    int n = connection.read(next);
                    raw.write(next);
                    if (n == -1)
                        break;
                    // stop when the last byte received is '\n' or '?'
                    if (next[n-1] == '\n' || next[n-1] == '?')
                        break;
                }

                // A cancelled read parses nothing and calls no listener method, but still closes
                // the connection.
                if (!cancelled) {
                    String info = raw.toString();
                    LOG.info("Printek", "Read " + info.length() + " characters");
                    parseResponse(info, listener);
                }

                connection.close();
            }
        } catch (ConnectionException ex) {
            listener.onReadError("mcr.error.not_enabled");
            connection.reset();
            LOG.errorWithThrowable("Printek", "Connection exception", ex);
            throw ex;
        } catch (Exception ex) {
            // Any other failure reports a null error key to the listener.
            listener.onReadError(null);
            connection.reset();
            throw ex;
        }
    }

    @Override
    public void cancel() {
        LOG.info("Printek", "Cancelling read");
        // The flag is set before taking the lock because read holds the lock for its whole loop;
        // the loop sees the flag, closes the connection and releases the lock, and only then can
        // the block below run.
        cancelled = true;
        synchronized (connection) {
            if (connection.isOpen()) {
                try {
                    connection.write(CANCEL_COMMAND);
                    connection.flush();
                    connection.close();
                } catch (Exception ex) {
                    LOG.warn("Printek", "Unable to properly cancel read");
                    connection.reset();
                }
            }
        }
    }
}
