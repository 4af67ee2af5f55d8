/*
 * Builds and sends an MDM2010 request that uploads log lines with a summary of device counters.
 * writeBody adds attributes for the user, device, serial number, company and current time. It then
 * adds a Logs element with one Log child for each non-blank supplied line, followed by one
 * statistics Log. Every Log's text goes through LogLine, which turns markup and control bytes into
 * spaces. Failures while writing or reading are logged and not rethrown. The response is parsed,
 * but none of its content is kept.
 */
package app.sync;

import xml.ContentWriter;
import xml.MessageWriter;
import app.util.DateUtil;
import app.util.Logger;
import app.util.StringUtil;
import app.util.UserSettings;
import com.brasatix.device.ApplicationController;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * The sync task responsible for uploading log lines together with device
 * statistics.
 * 
 * 
 */
public class SendLogTask extends CommTask {

    private static final Logger log = Logger.getLogger("NetworkIO");

    String[] lines;

    /**
     * Constructs the SendLogTask from the passed in lines.
     * @param lines the lines to be sent in separate Log elements.
     */
    public SendLogTask(final String[] lines) {
        super("SendLogTask", "MDM2010", "MDM2011");
        this.lines = lines;
    }

    /**
     * Produces one line such as "<local time> UP_T : 0 COMM_F : 0 COMM_S : 0 GPS_F : 0 GPS_S : 0".
     * Each counter falls back to 0 when the setting is absent.
     */
    private void addDeviceStats(MessageWriter parent) {
        MessageWriter stats = new MessageWriter("Log");
        // With CDATA off, the text goes into the element as raw characters, so LogLine's byte
        // replacement keeps the XML well formed.
        stats.setCdata(false);
        StringBuffer buf = new StringBuffer(
                DateUtil
                .formatLocalTimestamp(new Date()));
        buf.append(" ");
        buf.append("UP_T : ");
        buf
        .append(UserSettings
                .getInt(
                        "device.app.duration",
                0));
        buf.append(" ");
        buf.append("COMM_F : ");
        buf.append(UserSettings.getInt(
                "device.comm.failed", 0));
        buf.append(" ");
        buf.append("COMM_S : ");
        buf.append(UserSettings.getInt(
                "device.comm.success", 0));
        buf.append(" ");
        buf.append("GPS_F : ");
        buf.append(UserSettings.getInt(
                "device.gps.failed", 0));
        buf.append(" ");
        buf.append("GPS_S : ");
        buf.append(UserSettings.getInt(
                "device.gps.success", 0));
        // SSDTM is appended only when a session start time is stored; otherwise the line ends
        // after GPS_S.
        if (!StringUtil
                .isBlank(UserSettings.getString("device.session.start.time"))) {
            buf.append(" ");
            buf.append("SSDTM" + " : ");
            buf
            .append(
                    UserSettings
                    .getString("device.session.start.time"));

        }
        stats.setContent(new LogLine(buf.toString()));

        parent.addChild(stats);
    }

    private void addLogLines(MessageWriter parent) {
        // Blank entries are skipped, so no empty Log elements are sent.
        for (int i = 0; i < lines.length; i++) {

            if (!StringUtil.isBlank(lines[i])) {
                MessageWriter log = new MessageWriter("Log");
                log.setCdata(false);
                log.setContent(new LogLine(lines[i]));
                parent.addChild(log);
            }
        }
    }

    /**
     * Writes to the given output stream all the log entries available for sending to 
     * the server.
     * 
     * @param output an output stream to write to.
     */
    @Override
    protected void writeBody(final OutputStream output) {
        // Any exception, including one from a null lines array, is only logged here, so the
        // caller's send carries on.
        try {
            final ApplicationController appController = ApplicationController
                    .getInstance();
            final MessageWriter mw = new MessageWriter("MDM2010");
            mw.addInt("U", appController.getSession()
                    .getWorkId());
            mw.addInt("DID", appController.getDataStore()
                    .getDeviceId());
            mw.addAttribute("S", appController.getDataStore().getSerialNumber());
            mw.addInt("CID", appController.getSession().getCompanyId());
            mw.addAttribute("DTM", DateUtil.formatCompactGmt(now()));
            MessageWriter logs = new MessageWriter("Logs");
            addLogLines(logs);
            // Adding the statistics after the lines makes them the last Log in the request.
            addDeviceStats(logs);
            mw.addChild(logs);

            mw.write(output);


        } catch (final Exception e) {
            log.errorWithThrowable("SendLogTask",
                    "Error in sending the logs.",
                    e);
        }
    }

    /**
     * Parses the server's response to the log upload.
     * 
     * @param input an input stream to read from.
     */
    @Override
    protected void readBody(final InputStream input) throws IOException {
        try {
            // The parsed response is discarded; parsing it only surfaces a malformed reply, which
            // the catch below logs.
            parseResponse(input);
        } catch (final Exception e) {
            log.errorWithThrowable("SendLogTask",
                    "Got the invalid response from server for send log",
                    e);
        }
    }

    class LogLine implements ContentWriter {
        String text;

        public LogLine(String text) {
            if (!StringUtil.isBlank(text)) {
                // Java bytes are signed, so every byte of 0x80 or above compares as negative and
                // falls into the c <= 31 branch. With a UTF-8 default charset, "é" is two such
                // bytes and becomes two spaces.
                byte[] textBytes = text.getBytes();
                for (int i = 0; i < textBytes.length; i++) {
                    byte c = textBytes[i];

                    // Replacing these characters avoids escaping; for example "a<b&c" is sent as
                    // "a b c".
                    if (c == '<' || c == '>' || c == '&') {
                        textBytes[i] = ' ';
                    } else {
                        if ((c <= 31) || (c >= 0xFD)) {
                            // remove unwanted characters (error data)
                            // but allow LF, CR and TAB
                            if (c != 0x09 && c != 0x0A && c != 0x0D) {
                                textBytes[i] = ' ';
                            }
                        }
                    }
                }
                this.text = new String(textBytes);
            } else {
                // Blank input is stored as an empty string, so writeContent then writes nothing.
                this.text = "";
            }
        }

        @Override
        public void writeContent(OutputStream output) throws IOException {
            output.write(text.getBytes());

        }

    }
}
