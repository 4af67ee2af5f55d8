/*
 * Declares the calls a byte link must offer: open before any transfer, available to avoid blocking
 * reads, close when done, and reset after a failure.
 */
package connection;

import java.io.IOException;

/**
 * A byte link to a peripheral (the Bluetooth printer with its card reader). Callers lock on the
 * connection while they use it, so a print and a card read never interleave.
 */
public interface Connection {

    /**
     * ConnectionException marks a peripheral that cannot be reached; IOException is left for
     * errors on the link itself.
     */
    void open() throws IOException, ConnectionException;

    boolean isOpen();

    void write(byte[] data) throws IOException;

    void flush() throws IOException;

    /**
     * Bytes that can be read without blocking.
     */
    int available() throws IOException;

    int read(byte[] buffer) throws IOException;

    void close() throws IOException;

    /**
     * Drops the link after a failure, without reporting errors.
     */
    void reset();
}
