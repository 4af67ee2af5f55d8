/*
 * Sends a deactivation request to the server as a CommTask that uses the deactivation progress
 * text and the MDM666 and MDM77 message types, stamped with the given date or with the current
 * time by default. The body is the base class's timed request, the reply is parsed, and any
 * exception is logged and goes no further, so a failed send does not stop whatever runs after it.
 */
package app.activation;

import app.resources.TextResources;
import app.sync.CommTask;
import app.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class DeactivateCommTask extends CommTask {
	
	private static final Logger LOG = Logger.getLogger("NetworkIO");

    public DeactivateCommTask() {
    	this(new Date());
    }
    
    public DeactivateCommTask(Date date) {
        super(TextResources.getInstance().getText("deactivation.message"), "MDM666", "MDM77", date);
    }
	
    @Override
    protected void onException(Exception e) {
    	LOG.errorWithThrowable("DeactivateCommTask", "Exception Occured sending Deactivate message. Eat it!", e);
    }

    @Override
    public void writeBody(OutputStream os) throws IOException {
    	buildTimedRequest().write(os);
    }

    @Override
    protected void readBody(InputStream is) throws IOException {
    	parseResponse(is);
    }

}
