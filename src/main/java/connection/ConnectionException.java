/*
 * A checked exception, so every caller of open must catch or declare it; the two constructors let
 * a cause be kept.
 */
package connection;

/**
 * The peripheral could not be reached (no adapter, adapter off, no paired device, connect
 * refused).
 */
public class ConnectionException extends Exception {

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
