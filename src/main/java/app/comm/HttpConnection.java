/*
 * An HTTP connection as the network adapter opens it. The caller sets the method and headers,
 * opens streams for the request body and the response, and releases it through close.
 */
package app.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;

public interface HttpConnection extends ClosableResource {
	
	void setRequestMethod(String method) throws ProtocolException;
	
    void setRequestHeader(String key, String value);

    InputStream openInputStream() throws IOException;

    OutputStream openOutputStream() throws IOException;

   
}
