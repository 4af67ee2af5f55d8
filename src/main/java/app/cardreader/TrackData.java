package app.cardreader;

/**
 * Magnetic track data; fields stay null until parse succeeds.
 */
public class TrackData {

    String raw;

    String name;

    String brand;

    String expiry;

    String accountNumber;

    String serviceCode;

    public TrackData(String raw) {
        this.raw = raw;
    }

    public String getExpiry() {
        return expiry;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public String getName() {
        return name;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getBrand() {
        return brand;
    }

    /**
     * Parse the data into its components.
     *
     * @return true if the data contained an end sentinel and was parsed
     */
    public boolean parse() {
        // Requires '%' in the data, or substring throws; fewer than two '^' fails the parse.
        if (raw.indexOf('?') != -1) {
            String trackData = raw.substring(raw.indexOf('%'));
            int startName = trackData.indexOf('^');
            int endName = trackData.lastIndexOf('^');
            if (startName == -1 || startName == endName) {
                return false;
            }

            // The name lies between the first and last '^'.
            name = trackData.substring(startName + 1, endName).trim();

            // After the last '^' come the expiry (YYMM) and then the three-digit service code, so
            // for "^2512101" the expiry is "2512" and the service code is "101".
            expiry = trackData.substring(endName + 1, endName + 5);
            serviceCode = trackData.substring(endName + 5, endName + 8);

            // The account number runs from after the leading '%' and the format code ('B') up to
            // the first '^'.
            accountNumber = trackData.substring(Character.isLetter(trackData.charAt(1)) ? 2 : 1, startName);
            String brand;
            char digit = accountNumber.charAt(0);
            // The brand is taken from the first digit of the account number only.
            switch (digit) {
                case '4':
                    brand = "VISA";
                    break;
                case '5':
                    brand = "MC";
                    break;
                case '6':
                    brand = "DISC";
                    break;
                default:
                    brand = "UNK";
                    break;
            }
            this.brand = brand;

            return true;
        }
        return false;
    }

    /**
     * Return the track data String.
     */
    @Override
    public String toString() {
        return raw;
    }
}
