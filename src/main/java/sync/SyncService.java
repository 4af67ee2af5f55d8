/*
 * Wraps one optional SyncProvider and marks itself working during a print and idle after it. Every
 * failure reaches the caller as an unchecked ServiceException.
 */
package sync;

import app.di.Service;
import app.di.ServiceException;

import java.io.IOException;

/**
 * The printing service (ServiceManager.getSyncProvider()): JobActionTask's PRINT follow-up sends
 * its text here.
 */
public class SyncService extends Service {

    private final SyncProvider provider;

    public SyncService(SyncProvider provider) {
        super("Printer");
        this.provider = provider;
    }

    @Override
    public void start() {
        super.start();
        setStatus(STATUS_IDLE);
    }

    @Override
    public void stop() {
        super.stop();
        setStatus(STATUS_STOPPED);
    }

    /**
     * Prints the text; a missing or unreachable printer fails the calling task.
     */
    public void print(String text) {
        if (provider == null) {
            throw new ServiceException("No printer available");
        }
        // Status returns to idle on both paths. Success resets the error count, while an
        // IOException is recorded and rethrown wrapped, with its cause kept.
        setStatus(STATUS_WORKING);
        try {
            provider.print(text);
            clearErrorCount();
            setStatus(STATUS_IDLE);
        } catch (IOException e) {
            recordError(e);
            setStatus(STATUS_IDLE);
            throw new ServiceException("Printing failed", e);
        }
    }
}
