// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage (not served):
// a push message with its data payload, built with RemoteMessage.Builder as in the real library.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    /**
     * Kept but never readable here, unlike the real class, whose getTo() returns it.
     */
    private final String to;
    private final Map<String, String> data;

    private RemoteMessage(String to, Map<String, String> data) {
        this.to = to;
        this.data = Collections.unmodifiableMap(new HashMap<String, String>(data));
    }

    /** The data payload: key/value pairs sent by the server. */
    public Map<String, String> getData() {
        return data;
    }

    public static class Builder {
        private final String to;
        private final Map<String, String> data = new HashMap<String, String>();

        public Builder(String to) {
            this.to = to;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(to, data);
        }
    }
}
