/*
 * Shows a cancelable dialog and puts the activity's NFC adapter into reader mode, with this
 * fragment as callback, only while the dialog is resumed. readTag turns each discovered tag into
 * text, taken from its first NDEF text record or else its id. That text is passed with this dialog
 * to listener on the UI thread, and detach and dismiss are reported to the same listener.
 */
package nfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;

import app.resources.TextResources;
import app.util.Logger;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Dialog shown while the phone waits for an NFC tag. It reads tags in reader mode while shown and
 * hands each tag's text to the listener on the UI thread.
 */
public class NfcTagHandler extends DialogFragment implements NfcAdapter.ReaderCallback {
    public static final String TAG = "NfcTagHandler";
    private static final Logger LOG = Logger.getLogger("Peripheral");

    /**
     * Set by the caller before the dialog shows; all three listener calls check for null, so an
     * unset listener just means nothing is reported.
     */
    public ActivityListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(TextResources.getInstance().getText("nfc.text.title"));
        builder.setMessage(TextResources.getInstance().getText("nfc.scan.message"));
        builder.setNegativeButton(TextResources.getInstance().getText("confirm.cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        return builder.create();
    }

    @Override
    public void onResume() {
        // Reader mode needs the activity in the foreground, so it is turned on here and off in
        // onPause. A device without NFC gets a null adapter, and the dialog then only waits for
        // cancel.
        super.onResume();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getActivity());
        if (adapter != null) {
            adapter.enableReaderMode(getActivity(), this, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
                    | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V, null);
        }
    }

    @Override
    public void onPause() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getActivity());
        if (adapter != null) {
            // Disabled before super.onPause, while the activity is still resumed.
            adapter.disableReaderMode(getActivity());
        }
        super.onPause();
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        // Reader-mode callbacks arrive off the UI thread, so the tag is read here and only the
        // result is posted; a detached fragment or a null result is skipped.
        final String data = readTag(tag);
        Activity activity = getActivity();
        if (activity == null || data == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onTagRead(data, NfcTagHandler.this);
                }
            }
        });
    }

    /**
     * The first NDEF text record of the tag, else the tag id in hex.
     */
    static String readTag(Tag tag) {
        Ndef ndef = Ndef.get(tag);
        if (ndef != null) {
            // The cached message is the one read when the tag was discovered, so no further I/O
            // with the tag happens. A tag with no NDEF message falls through to its id.
            NdefMessage message = ndef.getCachedNdefMessage();
            if (message != null) {
                for (NdefRecord record : message.getRecords()) {
                    // Only the first well-known text record counts; URI and other records are
                    // passed over.
                    if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                        return decodeText(record.getPayload());
                    }
                }
            }
        }
        byte[] id = tag.getId();
        if (id == null) {
            return null;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : id) {
            // Each byte becomes two uppercase hex digits, masked to avoid sign extension, so id
            // bytes 0x04 and 0xA1 give "04A1".
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * An NDEF text payload: status byte (bit 7 UTF-16, bits 0-5 language code length), language
     * code, text.
     */
    static String decodeText(byte[] payload) {
        if (payload == null || payload.length == 0) {
            return "";
        }
        // A status byte of 0x02 gives UTF-8 with a 2-byte language code, so the text starts at
        // index 3 and runs to the end. An empty or null payload yields an empty string.
        Charset charset = Charset.forName(((payload[0] & 0x80) == 0) ? "UTF-8" : "UTF-16");
        int langLength = payload[0] & 0x3f;
        return new String(payload, 1 + langLength, payload.length - 1 - langLength, charset);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (listener != null) {
            listener.onDetached();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        LOG.debug("NfcTagHandler", "NFC scan finished");
        if (listener != null) {
            listener.onFinish();
        }
    }
}
