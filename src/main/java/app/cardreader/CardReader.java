package app.cardreader;

import connection.ConnectionException;

import java.io.IOException;

/**
 * Source of card reads that reports progress and results through a CardReadListener.
 */
public interface CardReader {
    /**
     * Initiate a read operation.
     */
    void read(CardReadListener listener) throws IOException, ConnectionException;

    /**
     * Cancel an existing read operation.
     */
    void cancel();
}
