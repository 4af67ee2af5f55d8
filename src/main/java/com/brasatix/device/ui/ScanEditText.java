/*
 * A text field that can be filled from barcode scans, with numeric key listeners and a length cap
 * that scanned data is checked against. setLengthFilter or setMaxSize sets the cap, and
 * setFieldType picks the input rules. scanBarcode routes the location service's barcode callbacks
 * to handleBarcode, which validates the data, fills the field and shows error dialogs. The
 * nfcAllowed constructor flag gates both isNfcAvailable and isBarcodeEnabled.
 */
package com.brasatix.device.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.text.method.NumberKeyListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.EditText;

import app.barcode.BarcodeListener;
import com.brasatix.device.NativeActivity;
import app.di.ServiceManager;
import app.resources.TextResources;
import app.util.Logger;
import app.util.StringUtil;
import app.util.UiUtil;
import app.util.UserSettings;

public class ScanEditText extends EditText {
    /**
     * Characters accepted by the digits-only listener: no decimal point or sign.
     */
    protected static final char[] digits = "0123456789".toCharArray();
    /**
     * Scans longer than this are refused; it starts at 0, so any non-empty scan is refused until a
     * cap is set.
     */
    private int maxLength;
    public ScanListener scanListener;
    /**
     * 2 sets a numeric listener, 1 sets plain text, and 3 makes handleBarcode require digits.
     */
    private int fieldType;
    private boolean nfcAllowed;

    public ScanEditText(Context context, boolean isNfcReaderAllowed) {
        super(context);
        this.setGravity(Gravity.TOP | Gravity.LEFT);
        this.nfcAllowed = isNfcReaderAllowed;
    }

    public interface ScanListener {
        public void onScanned();
    }

    /**
     * Shows an error dialog with the given message under a fixed title key; used for both too-long
     * and non-digit scans.
     */
    private void showNonAlphaError(String str) {
        ConfirmDialog dia = new ConfirmDialog("barcode.error.nonalpha.title", str, "confirm.ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dia.setErrorIcon();
        dia.setCancelable(true);
        PageNavigator.getInstance().showDialog(dia);
    }

    /**
     * A numeric (phone-type) field takes only digits, or a decimal number when it is a decimal
     * field; true when the text breaks that. Other fields take any text.
     */
    public boolean rejectsNonNumeric(String data) {
        // Both numeric listeners here report TYPE_CLASS_PHONE, and setKeyListener takes the
        // field's input type from the listener. '12.5' passes on a field using createDigitsFilter,
        // a DigitsKeyListener, but is refused on one using the digits-only listener.
        return getInputType() == InputType.TYPE_CLASS_PHONE && !data.matches("\\d+")
                && !(getKeyListener() instanceof DigitsKeyListener && StringUtil.isDecimal(data));
    }

    /**
     * Shows only for a phone-type field whose data is not all digits, which holds whenever
     * rejectsNonNumeric returned true.
     */
    private void showNumericError(String barcodeData) {
        if (getInputType() == InputType.TYPE_CLASS_PHONE && !barcodeData.matches("\\d+")) {
            Logger.getLogger("UIInfo").error("FormController", "FieldType is numeric but scanned Barcode data is not numeric...");
            String title = "nfc.alert.title";
            String message = TextResources.getInstance().getText("nfc.alert.message");
            String ok = "confirm.ok";
            ConfirmDialog dia = new ConfirmDialog(title, message, ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dia.setErrorIcon();
            PageNavigator.getInstance().showDialog(dia);
        }
    }

    /**
     * Builds a listener for unsigned decimals with at most maxDecimal digits after the point;
     * returning "" drops the edit and returning source keeps it. filter does not call the parent,
     * so only these checks apply. It reports TYPE_CLASS_PHONE, so rejectsNonNumeric treats the
     * field as numeric.
     */
    protected DigitsKeyListener createDigitsFilter(final int maxDecimal) {
        return new DigitsKeyListener(false, true) {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // -1 turns all checks off.
                if (maxDecimal == -1) {
                    return source;
                }

                String oldStr = dest.toString();

                if(source == null || !StringUtil.isDecimal(source.toString())) {
                    return "";
                }

                // Checks the text the edit would produce. With maxDecimal 2, typing 4 after '3.1'
                // gives '3.14' and is kept; typing 5 next gives '3.145', three decimals, and is
                // dropped. A second point is dropped too.
                if (start != 0 || end != 0) {
                    String prefix = oldStr.substring(0, dstart);
                    String postfix = oldStr.substring(dend, oldStr.length());
                    String newStr = prefix + source + postfix;
                    if (newStr.contains(".")) {
                        int index = newStr.indexOf(".");
                        if (newStr.indexOf(".", index+1) != -1) {
                            return "";
                        }
                        if ((newStr.length() - newStr.indexOf('.') - 1) > maxDecimal) {
                            return "";
                        }
                    }
                }
                return source;

            }

            @Override
            public int getInputType() {
                return InputType.TYPE_CLASS_PHONE;
            }
        };
    }

    public boolean isNfcAvailable(){
        NfcManager nfcManager = (NfcManager) NativeActivity.instance.getSystemService(Context.NFC_SERVICE);
        NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
        // Needs all three: the constructor flag, the device.nfc setting (false when unset) and an
        // NFC adapter on the device.
        return (nfcAllowed && (UserSettings.getBoolean("device.nfc", false)) && nfcAdapter!=null) ? true : false;
    }

    public boolean isBarcodeEnabled() {
        // Uses the same nfcAllowed flag as NFC, plus both scanner checks on the location service.
        return ((nfcAllowed && ServiceManager.getInstance().getLocationService().hasBarcodeScanner()) && ServiceManager.getInstance().getLocationService().isBarcodeSupported()) ? true : false;
    }

    /**
     * A numeric field takes decimals through createDigitsFilter when maxDecimal is above 0, and
     * digits only otherwise. Other types, such as 3, are only stored for handleBarcode.
     */
    public void setFieldType(int fieldType, int maxDecimal) {
        this.fieldType = fieldType;
        switch (fieldType) {
            case 2:
                this.setKeyListener(maxDecimal > 0 ? createDigitsFilter(maxDecimal) : getNumericKeyListener());
                break;
            case 1:
                this.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }
    }

    /**
     * Returns true when the scan is consumed, including when it is put in and then cleared as
     * non-numeric. It returns false for null, too-long or non-digit data, the last two after an
     * error dialog. With a cap of 10 a 12-character code is refused, and on type 3 'AB12' is
     * refused. The scan listener is told only on non-tablet devices.
     */
    public boolean handleBarcode(String data) {
        if (data != null) {
            String msg = null;
            if (maxLength < data.length()) {
                Logger.getLogger("UIInfo").error("XEditText", "Barcode length is more than the field length..");
                msg = TextResources.getInstance().getText("barcode.error.toolong.message");
            } else {
                if (fieldType == 3 && !StringUtil.isDigits(data)) {
                    Logger.getLogger("UIInfo").error("XEditText", "FieldType is numeric but scanned barcode is not numeric...");
                    msg = TextResources.getInstance().getText("barcode.error.nonalpha.message");
                } else {
                    // A value failing rejectsNonNumeric is cleared straight after being set.
                    setText(data);
                    if (rejectsNonNumeric(data)) {
                        setText("");
                        showNumericError(data);
                        return true;
                    }
                    if (!UiUtil.isTablet()) {
                        if (scanListener != null) {
                            scanListener.onScanned();
                        }
                    }
                    return true;
                }
            }
            showNonAlphaError(msg);
        }
        return false;
    }

    /**
     * Replaces all input filters with the length cap plus the given filter; the key listener is
     * separate and stays.
     */
    public void setLengthFilter(int maxSize, InputFilter filter) {
        maxLength = maxSize;
        this.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxSize), filter});
    }

    protected NumberKeyListener getNumericKeyListener() {
        return new NumberKeyListener() {
            @Override
            protected char[] getAcceptedChars() {
                return digits;
            }

            @Override
            public int getInputType() {
                return InputType.TYPE_CLASS_PHONE;
            }
        };
    }

    /**
     * Registers this field as the location service's barcode listener, replacing any earlier one;
     * the result of handleBarcode is passed back.
     */
    public void scanBarcode() {
        ServiceManager.getInstance().getLocationService().setBarcodeListener(new BarcodeListener() {
            @Override
            public boolean onBarcode(String data) {
                return handleBarcode(data);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Keep the parent from intercepting touches unless this field is about to take focus
        boolean holdTouch = !(this.isFocusable() && this.isEnabled() && (!this.isFocused() || !this.isFocusable() || !this.isEnabled()));
        ViewParent parent = getParent();
        // With focusable and enabled both true, the inner test reduces to not focused. holdTouch
        // is therefore true when the field is already focused or cannot take focus at all. The
        // hold is released on ACTION_UP.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && holdTouch) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            parent.requestDisallowInterceptTouchEvent(false);
        }
        return super.onTouchEvent(motionEvent);
    }

    /**
     * Replaces all filters, including any extra one set by setLengthFilter, with just the length
     * cap.
     */
    public void setMaxSize(int size) {
        maxLength = size;
        this.setFilters(new InputFilter[] { new InputFilter.LengthFilter(size) });
    }
}
