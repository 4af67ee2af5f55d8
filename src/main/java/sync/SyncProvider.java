/*
 * Declares a presence check and a print call that reports failure as IOException.
 */
package sync;

import java.io.IOException;

/**
 * A printer the app can send text to.
 */
public interface SyncProvider {

    boolean isAvailable();

    void print(String text) throws IOException;
}
