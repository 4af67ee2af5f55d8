package app.barcode;

/**
 * Receives the data of a scanned barcode from the location service's barcode scanner.
 */
public interface BarcodeListener {
    /**
     * @return true when the scan was consumed
     */
    boolean onBarcode(String data);
}
