package app.sync;

import app.comm.DispatchMessage;
import xml.MessageWriter;
import app.util.DateUtil;
import com.brasatix.device.ApplicationController;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Acknowledges a notification to the server; it can be persisted and rebuilt from a stored
 * dispatch message.
 */
public class NotificationAckTask extends PersistableCommTask {

    private String notificationId;

    /**
     * Constructor the dispatch message.
     *
     * @param message the message.
     */
    public NotificationAckTask(final DispatchMessage message) {
        // Built from a stored message; notificationId is filled in later by readFields during
        // hydration.
        super("NotificationAckTask", "MDM2039", "MDM2040", message);
    }

    /**
     * Constructor for the notificationUID and current date and time while acknowledging from Device.
     *
     * @param notificationId  the notification Id.
     */
    public NotificationAckTask(final String notificationId) {
        // Built on the device, the constructor date is the receive time later sent as NRDTM.
        super("", "MDM2039", "MDM2040", new Date());
        CommTask.LOG.info("NotificationAckTask", "Notification ID is : " + notificationId);
        this.notificationId = notificationId;
    }

    /**
     * Reads the fields from the given stream.
     * 
     * @param input
     *            the data input stream.
     * @param version
     *            the version.
     * @throws IOException
     *             if I/O exception occurs.
     * @see app.sync.PersistableCommTask#readFields(java.io.DataInputStream,
     *      int)
     */
    @Override
    protected void readFields(final DataInputStream input, final int version)
            throws IOException {
        // Must read exactly what writeFields writes, one UTF string, or stored acknowledgements
        // will not hydrate.
        notificationId = input.readUTF();
    }

    /**
     * Indicates whether task is repeatable ot not.
     * 
     * @return true is task is repeatable and false if not.
     * @see app.sync.PersistableCommTask#isRepeatable()
     */
    @Override
    public boolean isRepeatable() {
        // Not repeatable: once the server acknowledges it, the task is not sent again.
        return false;
    }

    /**
     * Writes the fields to the given output stream.
     * 
     * @param output
     *            the output stream.
     * @throws IOException
     *             if I/O exception occurs.
     * @see app.sync.PersistableCommTask#writeFields(java.io.DataOutputStream)
     */
    @Override
    protected void writeFields(final DataOutputStream output)
            throws IOException {
        // writeUTF throws on a null id, so a task rebuilt without a notification id cannot be
        // serialized.
        output.writeUTF(notificationId);
    }

    /**
     * Writes to the given output stream all the notification data available.
     * 
     * @param outputStream
     *            the output stream.
     * @throws IOException
     *             on I/O fault.
     * @see app.sync.CommTask#writeBody(java.io.OutputStream)
     */
    @Override
    protected void writeBody(final OutputStream outputStream)
            throws IOException {
        final MessageWriter writer = new MessageWriter("MDM2039"); // send the
        // acknowledgement
        // to server.
        writer.addInt("DID", ApplicationController.getInstance()
                .getDataStore().getDeviceId());
        writer.addInt("UID", ApplicationController.getInstance()
                .getSession().getWorkId());
        writer.addAttribute("SN", ApplicationController.getInstance()
                .getDataStore().getSerialNumber());
        // DTM is the send time, while NRDTM below is the time fixed at construction.
        writer.addAttribute("DTM", DateUtil.formatCompactGmt(new Date()));
        writer.addAttribute("NID", notificationId);
        writer.addAttribute("NRDTM", DateUtil.formatCompactGmt(date));
        writer.write(outputStream);
    }

    /**
     * Reads from the given input stream.
     * 
     * @param input
     *            the input stream to read from.
     * @throws IOException
     *             if I/O exception occurs.
     * @see app.sync.CommTask#readBody(java.io.InputStream)
     */
    @Override
    protected void readBody(final InputStream input) throws IOException {
        // Delegates to the parent, which deletes the stored message and signals that a message was
        // sent.
        super.readBody(input);
    }

}
