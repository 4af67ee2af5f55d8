/*
 * Holds the shared bookkeeping of a long-running named service: a numeric status guarded by lock,
 * an error count with its last message and time, and a stop flag. recordError raises the count.
 * setStatus then turns requests for idle or working into their error variants until the count is
 * cleared. A status change asks the UI provider to refresh only when a subclass opts in through
 * isStatusReportable. start and stop only flip the flag, which subclasses read through
 * isStopRequested.
 */
package app.di;

import app.util.Logger;

/**
 * Base for named services whose status is read and written under lock. Equality and hashing use
 * only the name.
 */
public abstract class Service {
    protected static final Logger logger = Logger.getLogger("UIInfo");
    /**
     * This class reads and writes the status only inside synchronized(lock).
     */
    int status = STATUS_STOPPED;
    protected final Object lock = new Object();
    protected final String name;
    /**
     * Milliseconds since the epoch of the last recordError, and 0 until one happens.
     */
    protected long lastErrorTime = 0;
    protected long createdTime = System.currentTimeMillis();
    protected String statusMessage = "Service Okay";
    protected boolean stopRequested = false;
    /**
     * Raised only by recordError and set back to zero by clearErrorCount or resetErrorCount; while
     * it is above zero it changes what setStatus stores.
     */
    protected int errorCount = 0;

    protected Service(String name)
    {
        this.name = name;
    }


    /**
     * t must be non-null; its message may be null, which then becomes the status message.
     */
    protected void recordError(Throwable t)
    {
        this.statusMessage = t.getMessage();
        this.lastErrorTime = System.currentTimeMillis();
        // The status itself is not changed here; the next setStatus call picks up the raised
        // count.
        this.errorCount++;
    }




    public String getStatusMessage()
    {
        return statusMessage;
    }
	
	
	/** Equality service */
	public boolean equals(Object obj)
	{
		// Services compare equal by name alone, so list contains, indexOf and remove treat
		// same-named services as one entry.
		if(this == obj) return true;
		if(!(obj instanceof Service)) return false;
		if(this.name.equals(((Service)obj).name)) return true;
		return false;
	}

    public String getName()
    {
        return this.name;
    }

    public int getStatus()
    {
        synchronized(this.lock) {
            return this.status;
        }
    }

    public String getStatusText()
    {
        String statusText = "";
        synchronized(this.lock) {
            switch(this.status) {
                case STATUS_STOPPED:
                    statusText = "Stopped";
                    break;

                case STATUS_INITIALIZING:
                    statusText = "Initializing";
                    break;

                case STATUS_WORKING:
                    statusText = "Working";
                    break;

                case STATUS_IDLE:
                    statusText = "Idle";
                    break;

                case STATUS_ERROR_IDLE:
                    statusText = "Error - Idle";
                    break;

                case STATUS_ERROR_WORKING:
                    statusText = "Error - Retrying";
                    break;
            }

            return statusText;
        }
    }

    public int hashCode()
    {
        // Only the name needs to be unique. Two services with the same name can be equal.
        return this.name.hashCode();
    }

    public boolean isActive()
    {
        synchronized(this.lock) {
            // Any state but STOPPED counts as active, including INITIALIZING and both error
            // states.
            return this.status != STATUS_STOPPED;
        }
    }

    protected boolean isStopRequested()
    {
        // start and stop only set this flag, so a subclass has to poll it to actually stop.
        return stopRequested;
    }

    protected void clearErrorCount()
    {
        errorCount = 0;
    }
	
    /**
     * Same effect as clearErrorCount, but it can be called from outside the class.
     */
    public void resetErrorCount(){errorCount = 0;}

    /**
     * While errorCount is above zero, IDLE and WORKING are stored as their error variants. For
     * example, with errorCount 2, a request for IDLE (2) stores STATUS_ERROR_IDLE (4).
     */
    protected void setStatus(int status)
    {
        int previousStatus;
        synchronized(this.lock) {
            // Read under the lock, so the comparison below sees the value this call replaced.
            previousStatus = this.status;

            switch(status) {
                case STATUS_IDLE:
                    if (this.errorCount > 0)
                        this.status = STATUS_ERROR_IDLE;
                    else
                        this.status = STATUS_IDLE;
                    break;

                case STATUS_WORKING:
                    if (this.errorCount > 0)
                        this.status = STATUS_ERROR_WORKING;
                    else
                        this.status = STATUS_WORKING;
                    break;

                default:
                    // Other values, including STOPPED, INITIALIZING and the two error states, are
                    // stored unchanged.
                    this.status = status;
                    break;
            }

            // The log shows both the requested and the stored value, which differ when an error
            // variant was chosen.
            logger.trace("Service", this.name + "'s status changed to " + status + "  current Status is : " + this.status);
        }

        // Compares the requested value, not the stored one, with the previous status. The UI
        // refresh runs outside the lock.
        if ((status != previousStatus) && isStatusReportable()) {
            // For example, with ERROR_IDLE (4) stored, a request for IDLE (2) and errorCount 1
            // stores 4 again, yet 2 differs from 4, so the UI still refreshes. Without a
            // registered UI provider nothing is refreshed.
            if(ServiceManager.getInstance().getUiProvider() != null)
                ServiceManager.getInstance().getUiProvider().refresh();
        }
    }

    public boolean isStatusReportable()
    {
        // Subclasses override this to have status changes reported to the UI provider
        return false;
    }

    public void start() {
        logger.debug("Service", this.name + " start requested");
        this.stopRequested = false;
    }

    public void stop() {
        logger.debug("Service", this.name + " stop requested");
        this.stopRequested = true;
    }

    /**
     * Simple string representation.
     */
    public String toString()
    {
        return "Service{" +
                "name='" + name + 125;
    }

    /**
     * getStatusText maps these values to text; any other value gives an empty string.
     */
    public final static int STATUS_STOPPED = 0;
    public final static int STATUS_INITIALIZING = 1;
    public final static int STATUS_IDLE = 2;
    public final static int STATUS_WORKING = 3;
    public final static int STATUS_ERROR_IDLE = 4;
    public final static int STATUS_ERROR_WORKING = 5;
}
