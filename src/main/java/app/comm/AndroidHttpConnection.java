/*
 * Wraps one HttpURLConnection behind the HttpConnection interface. open must be called first,
 * because every other instance method uses the connection it creates. Callers then set the method
 * and headers, write the body, and read the reply, and only a 200 status yields a stream. close
 * tears everything down and never throws, because each static helper ignores null and swallows its
 * own failure.
 */
package app.comm;

import app.sync.ServerStatusException;
import app.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

public class AndroidHttpConnection implements HttpConnection {

    private static final Logger LOG = Logger.getLogger("NetworkIO");
    HttpURLConnection connection;

    OutputStream outputStream = null;
    InputStream inputStream = null;

    URL url = null;

    public void open(String messageUrl) throws IOException {
        url = new URL(messageUrl);
        connection = (HttpURLConnection) url.openConnection();

        // Both directions are enabled up front so a body can be written and a reply read on the
        // same connection.
        connection.setDoOutput(true);
        connection.setDoInput(true);
    }

    @Override
    public void setRequestMethod(String type) throws ProtocolException {
        connection.setRequestMethod(type);
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        return connection.getOutputStream();
    }

    @Override
    public InputStream openInputStream() throws IOException {
        // getResponseCode sends the request if it has not gone yet, so the request body must be
        // fully written before this call.
        int responseCode = connection.getResponseCode();

        switch(responseCode) {
            case HttpURLConnection.HTTP_MOVED_TEMP:
                // A 302 becomes a RedirectException carrying the Location header for the caller.
                // Every other non-200 code, such as 301 or 404, becomes a plain IOException.
                throw new ServerStatusException.RedirectException("Moved Temporarily", connection.getHeaderField("location"));
            case HttpURLConnection.HTTP_OK:
                return connection.getInputStream();
            default:
                throw new IOException("Invalid Android HTTP response code: " + responseCode);
        }
    }

    @Override
    public void setRequestHeader(String name, String value) {
        connection.setRequestProperty(name, value);
    }

    @Override
    public void close() {
        try {
            closeOutputStream(outputStream);
            closeInputStream(inputStream);
            closeConnection(connection);
        } catch (Exception e) {
            LOG.errorWithThrowable("AndroidHttpConnection", "Error closing HTTP connection", e);
        }
    }

    public static void closeInputStream(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    public static void closeOutputStream(OutputStream os) {
        if (os != null) {
            try {
                os.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    public static void closeConnection(HttpURLConnection connection) {
        LOG.debug("AndroidHttpConnection", "Going to close connection " + connection);
        if (connection != null) {
            try {
                LOG.info("AndroidHttpConnection", "Closing connection " + connection);
                connection.disconnect();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
