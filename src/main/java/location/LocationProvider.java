/*
 * Declares what LocationService needs from a scanner: whether it is present, and the start and
 * stop of delivery into that service.
 */
package location;

/**
 * A barcode scanner feeding the location service (ServiceManager.getLocationService()).
 */
public interface LocationProvider {

    /**
     * True when the scanner hardware is there.
     */
    boolean isAvailable();

    /**
     * Starts delivering scans to the service.
     */
    void start(LocationService service);

    void stop();
}
