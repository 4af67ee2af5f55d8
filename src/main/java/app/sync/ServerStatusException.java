/*
 * An IOException that carries a numeric status code; its RedirectException subclass fixes that
 * code at 307 and also carries the target URL.
 */
package app.sync;

import java.io.IOException;

/**
 * IOException carrying a server status code.
 */
public class ServerStatusException extends IOException {
    
    public int statusCode;
    
    public ServerStatusException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public static class RedirectException extends ServerStatusException {
        public String redirectUrl;
        
        public RedirectException(String message, String url) {
            super(message, 307);
            this.redirectUrl = url;
        }
    }
}
