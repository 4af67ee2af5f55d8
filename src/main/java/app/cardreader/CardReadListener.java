package app.cardreader;

/**
 * Callback for a single card read; a read ends with either onReadError or onCardRead.
 */
public interface CardReadListener {
    /**
     * Indicates that the read operation has started.
     */
    void onReadStarted();

    /**
     * Handles an error during device reading.
     */
    void onReadError(String errorKey);

    /**
     * Handles data read from the device.
     */
    void onCardRead(TrackData data);
}
