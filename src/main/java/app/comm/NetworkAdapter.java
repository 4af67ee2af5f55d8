/*
 * Hides the network: it reports availability, sets the timeout and opens HTTP connections.
 */
package app.comm;

import java.io.IOException;

public interface NetworkAdapter {
    void setTimeout(long timeout);
    
    boolean isNetworkAvailable();

    HttpConnection openConnection(String url) throws IOException;
}
