package app.activation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.collect.EnumerableMap;
import app.collect.SortableList;
import app.di.ServiceManager;
import xml.MessageWriter;
import app.trace.RequestStream;
import app.resources.TextResources;
import app.sync.CommTask;
import app.util.DateUtil;

import com.brasatix.device.ApplicationController;

/**
 * Update password server request.  Starts a server request to update the password.
 */
public class UpdatePasswordTask extends CommTask
{
    // data members
    protected ActivationUser session;
    protected String newPassword;
    protected String currentPassword;
    private EnumerableMap response;

    /**
     * Constructor which creates the request to update the password.
     */
    protected UpdatePasswordTask(ActivationUser thisSession, String oldPassword, String newerPassword)
    {
        // The two codes name the request and its response message.
        super(TextResources.getInstance().getText("updatepassword.updating"),
                "MDM2051", "MDM2052");

        this.session = thisSession;
        this.newPassword = newerPassword;
        this.currentPassword = oldPassword;
    }

    /**
     * Return the PEDTM value returned in the response.
     *
     * @return The pedtm value.
     */
    public String getPedtm()
    {
        // An absent or empty PEDTM becomes "0", so callers never receive null.
        String pedtm = null;
        if (response.containsKey("PEDTM") && !response.get("PEDTM").equals(""))
            pedtm = (String)response.get("PEDTM");
        if (pedtm == null)
            pedtm = "0";

        return pedtm;
    }

    /**
     * Used to do any processing necessary when the server request is successful.
     */
    @Override
    protected void onSuccess()
    {
        // Update the session with the PEDTM Value
        session.setPasswordExpiryDate(getPedtm());

        ApplicationController.getInstance().updateSession(session);
    }

    /**
     * Allow subclasses to add to the input parameters for this trace message.
     */
    @Override
    protected void finishTrace(OutputStream outputStream)
    {
        // Collect the trace parameters
        SortableList params = new SortableList<>();

        // Both passwords are masked in the trace, and a null value shows as "null" so it can be
        // told apart from a set one.
        params.add("NP='" + maskForTrace(newPassword) + "'");

        if (currentPassword != null)
        {
            params.add("CP='" + maskForTrace(currentPassword) + "'");
        }
        RequestStream stream = (RequestStream)outputStream;
        stream.addParameters(params);
    }

    /**
     * Mask a password value so that it does not appear in the trace output.
     */
    private static String maskForTrace(String value)
    {
        return value == null ? "null" : "********";
    }

    /**
     * Build the input message for the request.
     */
    @Override
    protected void writeBody(OutputStream output) throws IOException
    {
        ActivationInfo store = ApplicationController.getInstance().getDataStore();

        // Message writer for the MDM2051 request
        MessageWriter xml = new MessageWriter("MDM2051");

        xml.addInt("DID", store.getDeviceId());
        xml.addInt("U", session.getWorkId());

        xml.addAttribute("DMNAME", ServiceManager.getInstance().getStateProvider().getDeviceModel());
        // The timestamp is sent in compact GMT form.
        xml.addAttribute("DTM", DateUtil.formatCompactGmt(date));

        // Add the serial number
        xml.addAttribute("S", ApplicationController.getInstance().getDataStore().getSerialNumber());
        xml.addAttribute("NP", newPassword);

        // CP is sent only when a current password is known. Without one, the request carries only
        // the new password.
        if(currentPassword != null)
            xml.addAttribute("CP", currentPassword);

        // write the input message to the stream
        xml.write(output);
    }

    /**
     * Process a response.
     */
    @Override
    protected void readBody(InputStream inputStream)
    {
        // Parse the response and keep its values as an EnumerableMap
        response = parseResponse(inputStream).getAttributes();
    }
}
