/*
 * Turns activation response codes, given as decimal strings, into text resource keys and then into
 * display text through TextResources. The table is static and is filled only by the constructor,
 * which getInstance calls on first use. getErrorMessage reads the table directly, so it finds
 * entries only after some instance has been built.
 */
package app.sync;

import app.resources.TextResources;

import java.util.Hashtable;

/**
 * Maps activation response codes to text resource keys.
 */
public class ActivationErrors {
    static ActivationErrors instance;

    public static Hashtable errorMessages = new Hashtable();

    public ActivationErrors() {
        instance = this;
        // The table is shared by every instance, so this guard stops a later construction from
        // adding the entries again.
        if (errorMessages.isEmpty()) {
            errorMessages.put("-1", "");
            errorMessages.put("1", "");
            errorMessages.put("2", "error.activationError.message");
            errorMessages.put("3", "");
            errorMessages.put("4", "");
            errorMessages.put("5", "error.activationError.message");
            errorMessages.put("6", "error.activationError.override.message");
            errorMessages.put("7", "error.activationError.message");
            errorMessages.put("8", "");
            errorMessages.put("9", "error.password.expired");
            errorMessages.put("10", "error.password.currentpassword.incorrect");
            errorMessages.put("15", "");
        }
    }

    public static String getErrorMessage(String errorCode) {
        String key = (String) errorMessages.get(errorCode);
        // A code that is not in the table yields a null key, which is passed on to getText as is.
        return TextResources.getInstance().getText(key);
    }

    public static ActivationErrors getInstance() {
        if (instance == null) {
            instance = new ActivationErrors();
        }
        return instance;
    }
}
