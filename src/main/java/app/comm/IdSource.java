package app.comm;

/**
 * Supplies the id the push service registers this device under.
 */
public interface IdSource {

    /** The id, or null while the device is not activated. */
    public String getId();
}
