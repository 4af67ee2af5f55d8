/*
 * Callback that streams a tag's body bytes into the given output stream.
 */
package xml;

import java.io.IOException;
import java.io.OutputStream;

public interface ContentWriter 
{
	public void writeContent(OutputStream output) throws IOException;
}
