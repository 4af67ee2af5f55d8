/*
 * Runs a background worker that sends queued messages and media, uploads GPS data and syncs with
 * the server over the first network adapter. Callers add work through queueTask or addMediaTask,
 * or ask for a sync through connectTo or forceSync, and each of these wakes the worker. The
 * worker's doWork runs one reusable communication task repeatedly while any queue, sync or GPS
 * upload has work. Failures and successes reported to the base service drive the waits in
 * getWaitTime, the connection listener and the no-coverage notices. start must run before the
 * queue methods are used, because the two queues are created there.
 */
package app.comm;

import app.config.AppConfig;
import app.di.ServiceManager;
import app.di.ThreadedService;
import app.di.WaitProvider;
import app.gps.GpsUploadTask;
import app.resources.DeviceProperties;
import app.resources.TextResources;
import app.sync.MultiMediaCommTask;
import app.sync.MultiMediaQueue;
import app.sync.PersistableCommTask;
import app.sync.SyncTask;
import app.task.BaseTask;
import app.util.DateUtil;
import app.util.Logger;
import app.util.StringUtil;
import app.util.UserSettings;
import com.brasatix.device.ApplicationController;
import java.io.IOException;
import java.util.Date;

public class CommunicationService extends ThreadedService {
    /**
     * Returns the bridge URL from the bootp user setting when one is stored and otherwise the
     * configured AppConfig value; openBridgeConnection uses it when it is given no URL.
     */
    public static String getBridgeUrl()
    {
        String bootpUrl = UserSettings.getStringOrDefault("device.bootp.bridgeurl", null);
        if (bootpUrl != null)
        {
            log.info("CommunicationService", "Using the bootp preference of " + bootpUrl);
            return bootpUrl;
        }
        
        return AppConfig.bridgeUrl;
    }

    /**
     * recordError tells it of each failed attempt and clearErrorCount of each success.
     */
    public interface ConnectionListener {
        void onSuccess();

        void onFailure();
    }

	private static final Logger log = Logger.getLogger("NetworkIO");

	/**
	 * Both queues are null until start creates them, so queue methods must not be called before
	 * then.
	 */
	MessageQueue messageQueue;
	MultiMediaQueue multimediaQueue;
	SyncTask.SyncListener taskHandler;
	NetworkAdapter networkAdapter;
	private ConnectionListener connectionListener;

	protected long lastUserActionTime;
	
	/**
	 * Read in seconds: it is the idle default and also the fallback wait when getWaitTime computes
	 * a negative interval.
	 */
	private final int defaultIntervalSeconds = 30;

	/**
	 * Starts at the current time, so a sync is allowed as soon as a user logs in; connectTo moves
	 * it to the epoch to force the next sync.
	 */
	protected Date nextSyncTime = new Date();

	/**
	 * Set when a GPS upload should run before the next sync; the communication task clears it
	 * after the upload.
	 */
	protected boolean syncPending = false;

	/**
	 * Time of the last no-coverage notice; 0 means no notice since doWork last left its loop.
	 */
	protected long lastNoCoverageNotify = 0;

	/**
	 * Set when start runs; recordError counts the no-coverage duration from this point.
	 */
	private Date noCoverageSince = null;

	private long lastProcessedTime = 0;
	
    /**
     * One-shot server URL for the next sync, guarded by this object's lock; while it is null,
     * SyncTask receives null.
     */
    private String serverUrl = null;

    /**
     * Created on first use and reused by every pass of doWork.
     */
    private BaseTask communicationTask = null;

	/**
	 * Only the first adapter is used; an empty array throws ArrayIndexOutOfBoundsException.
	 */
	public CommunicationService(NetworkAdapter[] networkAdapters,
			WaitProvider waitProvider) {
		super("CommunicationService", waitProvider);
		this.networkAdapter = networkAdapters[0];
	}

	/**
	 * A sync is allowed only when a user is logged in, nextSyncTime has passed and the EULA has
	 * been accepted.
	 */
	private boolean canSync() {
		return ApplicationController.getInstance().getSession().isLoggedIn()
				&& this.nextSyncTime.getTime() <= System.currentTimeMillis()
				&& ApplicationController.getInstance().hasEula();
	}

	public void addResultListener(SyncTask.ResultCallback listener) {
		// A listener added before setTaskHandler is dropped without notice.
		if (this.taskHandler != null)
			this.taskHandler.addResultListener(listener);
	}

	public void flushMultimediaQueue() {
		this.multimediaQueue.removeCurrentTask();
	}

	public void flushMessageQueue() {
		this.messageQueue.clearQueue();
	}

	/**
	 * Drops the queued work and any pending sync or GPS upload; the stored messages stay and are
	 * queued again when the service next starts.
	 */
	public void clear() {
		// Each loop repeats the clear until its queue reports empty.
		while (!this.messageQueue.isEmpty())
			this.messageQueue.clearQueue();
		while (!this.multimediaQueue.isEmpty())
			this.multimediaQueue.removeCurrentTask();
		this.syncPending = false;
		this.serverUrl = null;
	}

	public synchronized void connectNow() {
	    connectTo(null);
	}

    /**
     * A blank URL keeps any URL set earlier. Moving nextSyncTime to the epoch makes the time check
     * in canSync pass at once, and wakeUp lets the worker act without waiting out its interval.
     */
    public synchronized void connectTo(String serverUrl) {
        if (!StringUtil.isBlank(serverUrl)) {
          this.serverUrl = serverUrl;
        }
        setNextSyncTime(new Date(0));
        wakeUp();
    }

	public void forceSync() {
		wakeManager();
		// Because of the flag, repeated calls before the task runs wake the worker only once,
		// while wakeManager runs on every call.
		if (!this.syncPending) {
			this.syncPending = true;
			wakeUp();
		}
	}

	/**
	 * Returns the connection open and set up for a form-encoded POST, and the caller is left to
	 * close it. A null URL means the bridge URL from getBridgeUrl.
	 */
	public HttpConnection openBridgeConnection(String url) throws IOException {
        if (url == null) {
            url = getBridgeUrl();
        }
		log.info("CommunicationService", "Opening Bridge HTTP Connection to " + url);
		HttpConnection http = this.networkAdapter.openConnection(url); 
		http.setRequestMethod("POST");
		
         String userAgent = "Platform/Android Version/2.1 Build/10.10.10";
         http.setRequestHeader("User-Agent", userAgent);
         
         http.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
         http.setRequestHeader("Connection", "close");
         http.setRequestHeader("Can-Handle-Redirect", "true");
         
		return http;
	}

    /**
     * The base service keeps this count of consecutive failures, and clearErrorCount resets it.
     */
    public int getRetryCount() {
        return this.errorCount;
    }
    
    public BaseTask getCommunicationTask() {
        if(communicationTask == null) {
            // The task is built once. Each run sends pending GPS data first, then messages, then
            // media, and syncs last.
            communicationTask = new BaseTask("Processing Communication Tasks") {
            @Override
                protected synchronized void execute() throws Exception {
                    // Every run starts with a one-minute timeout, because the media step below
                    // lifts it.
                    setNetworkTimeout(60 * 1000);
                    if (syncPending) {
                        new GpsUploadTask().run();
                        syncPending = false;
                    }
                    if (!messageQueue.isEmpty()
                            && messageQueue.canProcess()) {
                        messageQueue.runAll();
                    }
                    if (!multimediaQueue.isEmpty()
                            && multimediaQueue.canProcess()
                            && !CommunicationService.this.isStopRequested()) {
                        setNetworkTimeout(-1); // no timeout
                       multimediaQueue.runAll();
                    }
                    lastProcessedTime = System.currentTimeMillis();
                    // The sync runs only after the message queue has drained, so queued messages
                    // go out before the sync.
                    if (!CommunicationService.this.isStopRequested() && canSync()
                            && messageQueue.isEmpty()) {
                        String url;
                        // serverUrl is read and later cleared under the service lock, because
                        // connectTo may change it while the sync runs.
                        synchronized (CommunicationService.this) {
                            url = serverUrl;
                        }
                        new SyncTask(taskHandler, url).run();
                        synchronized (CommunicationService.this) {
                            // Compared by reference, so a new URL stored by connectTo during the
                            // sync is kept for the next sync instead of being cleared.
                            if (serverUrl == url) {
                                serverUrl = null;
                            }
                        }
                    }
                }
            };
        }
        return communicationTask;
    }

    public long getLastUserActionTime() {
        return lastUserActionTime;
    }
    
    public int getMultimediaQueueSize() {
    	return this.multimediaQueue.size();
    }

    public int getMessageQueueSize() {
    	return this.messageQueue.size();
    }
    
    public SyncTask.SyncListener getTaskHandler() {
    	return this.taskHandler;
    }

    public long getLastProcessedTime() {
        return lastProcessedTime;
    }

    public boolean isNetworkAvailable() {
        return this.networkAdapter.isNetworkAvailable();
    }
    
    public void addMediaTask(MultiMediaCommTask task) {
        this.multimediaQueue.addTask(task);
        wakeUp();
    }

    /**
     * A repeatable task counts as a user action and updates lastUserActionTime.
     */
    public void queueTask(PersistableCommTask task) {

        if (task.isRepeatable())
        {
        	log.error("CommunicationService", " ****************** queueTask isUserAction" + task.getMessageType() + " ff " +  task.toString());
            setLastUserActionTime(System.currentTimeMillis());
        }
        // Stored first, so the task is sent after a restart too.
        DispatchMessage stored = task.serialize();
        if (stored != null)
            ServiceManager.getInstance().getPollingService().insertRecord(stored);
        // The stitch service is woken so the record gets its fix and the task can go out.
        if (task.getDbRecord() != null) {
            ServiceManager.getInstance().getPollingService().insertRecord(task.getDbRecord());
            ServiceManager.getInstance().getGpsStitchService().wakeUp();
        }
        // Added to the in-memory queue only after it is stored, then the worker is woken to send
        // it.
        this.messageQueue.add(task);
        wakeUp();
    }
	
	public void removeResultListener(SyncTask.ResultCallback listener) {
		if (this.taskHandler != null)
			this.taskHandler.removeResultListener(listener);
	}

    public void setConnectionListener(ConnectionListener connectionListener)
    {
        this.connectionListener = connectionListener;
    }

	public void setNetworkTimeout(long timeout)
	{
		this.networkAdapter.setTimeout(timeout);
	}

	public void setLastUserActionTime(long lastUserActionTime) {
		this.lastUserActionTime = lastUserActionTime;
	}
	
    public synchronized void setNextSyncTime(Date nextSyncTime) {
        this.nextSyncTime = nextSyncTime;
    }

	public void setTaskHandler(SyncTask.SyncListener handler) {
		this.taskHandler = handler;
	}
	
	/**
	 * Records the failure in the base service and tells the connection listener. While a user is
	 * logged in and the EULA is accepted, it also counts the failure in device.comm.failed and may
	 * raise a no-coverage notice.
	 */
	@Override
	public void recordError(Throwable error)
	{
		super.recordError(error);
    	if (connectionListener != null)
    	{
    		connectionListener.onFailure();
    	}

        if (ApplicationController.getInstance().getSession().isLoggedIn()
        		&& ApplicationController.getInstance().hasEula())
        { // no-coverage notifications are only raised while logged in

            UserSettings.setLong("device.comm.failed", UserSettings.getInt(
                    "device.comm.failed", 0) + 1);
            // Nothing more is done until the application reports ready.
            if (!ApplicationController.getInstance().isReady())
                return;
            Date lastSynch;
            try {
                // A missing setting gives the sentinel default date and an unparseable one gives
                // the epoch; both lead to the no-successful-communication message below.
                lastSynch = DateUtil.parseDate(UserSettings
                        .getStringOrDefault("lastSyncDatetime", "20010101000000000"));
            } catch (Exception parseException) {
                lastSynch = new Date(0);
            }
            try {
                // Both settings are in minutes; for example, a duration of 10 becomes 600000 ms.
                long checkFreq = Long.parseLong(UserSettings
                        .getString("nocoverage.duration"))
                        * 60000;
                long notifyFreq = Long.parseLong(UserSettings
                        .getString("nocoverage.notify.frequency"))
                        * 60000;
                
                // A duration of 0 turns notices off. Otherwise no notice is raised until that much
                // time has passed since start set noCoverageSince.
                if (checkFreq != 0 && noCoverageSince != null && (System.currentTimeMillis() > noCoverageSince.getTime() + checkFreq)) {
                    long checkThreshold = System.currentTimeMillis() - checkFreq;
                    long notifyThreshold = System.currentTimeMillis()
                            - notifyFreq;

                    // The first notice needs the last sync to be older than the duration and no
                    // notice since doWork last left its loop. Later notices need the previous one
                    // to be older than the notify frequency, so a frequency of 30 raises a notice
                    // at most once every 30 minutes.
                    boolean neverCommunicated = lastSynch.getTime() < checkThreshold
                            && lastNoCoverageNotify == 0;
                    boolean recentlyNotified = lastNoCoverageNotify < notifyThreshold
                            && lastNoCoverageNotify > 0;
                    if (neverCommunicated || recentlyNotified) {
                        // Stamped even when notifications are suppressed below, so suppression
                        // also pushes back the next check.
                        lastNoCoverageNotify = System.currentTimeMillis();
                        String errorString;
                        if (lastSynch.equals(new Date(0))
                                || lastSynch.equals(DateUtil
                                        .parseDate("20010101000000000"))) {
                            // never had a successful synch
                            errorString = TextResources.getInstance().getText("services.http.nosuccessfulcommunication.message");
                        } else {
                            errorString = TextResources.getInstance().getText("services.http.outofcoverage.message") + " " + DateUtil.formatDateTime(lastSynch);
                        }
                        
                        if (!UserSettings.getBoolean("device.suppress.notifications", false)) {
                            if (ApplicationController.getInstance().isActive())
                            {
                                ServiceManager.getInstance().getUiProvider().refresh();
                            }
    
                            if (this.taskHandler != null) {
                                this.taskHandler.logError("services.http.outofcoverage.title", errorString, error);
                            }
                        }
                    }
                }
            } catch (NumberFormatException e) {
                // the user is logged in, but the user settings are not downloaded yet
                log.errorWithThrowable("CommunicationService", "User is logged in but no settings downloaded. Got communication exception", e);
                    }
                }
	}
	
	/**
	 * On success, resets the base error count, restamps createdTime and tells the connection
	 * listener.
	 */
	@Override
	public void clearErrorCount() {
	    log.debug("CommunicationService", " ON Communication Success..");
        super.clearErrorCount();
        this.createdTime = System.currentTimeMillis();
        if (connectionListener != null)
        {
        	connectionListener.onSuccess();
        }
    }
	
	@Override
	public boolean isStatusReportable() {
		return true;
	}

	/**
	 * Creates new empty queues and starts the no-coverage clock before the base service starts the
	 * worker.
	 */
	@Override
	public void start() {
		this.messageQueue = new MessageQueue();
		this.multimediaQueue = new MultiMediaQueue();
		this.noCoverageSince = new Date();
		UserSettings.removeSetting("XORA_DB_VERSION_OLD");
		super.start();
	}

	/**
	 * Returns the time in milliseconds to wait before the next communication attempt.
	 */
    @Override
    protected long getWaitTime()
    {
        // With both defaults of 2, errors 1 to 2 wait retry.aggressive (300 s), errors 3 to 4 wait
        // retry.failure (900 s), and 5 or more wait retry.level3 (1800 s).
        int retryCount = UserSettings.getInt("retry.aggressive.count", 2);
        int failCount = UserSettings.getInt("retry.failure.count", 2);
        long aggressiveInterval;
        long interval;
        // While the session is inactive, the idle period is used whatever the error count.
        if (!ApplicationController.getInstance().getSession().isActive())
        {
            aggressiveInterval = DeviceProperties.getInstance().getInt("comm.freq.idle.period", defaultIntervalSeconds) * 1000; 
            // defaults to 30 seconds
            interval = aggressiveInterval; 
            // no exponential back-off while idle
        }
        else if (this.errorCount == 0)
        { // wake up when communication task is next scheduled
            // With no errors the worker sleeps until nextSyncTime, but for at least one second; a
            // sync due in 400 ms gives 1000.
            interval = Math.max(1000, this.nextSyncTime.getTime() - System.currentTimeMillis());
        }
        else if (this.errorCount <= retryCount)
        { // aggressive mode
            aggressiveInterval = UserSettings.getInt("retry.aggressive", 300) * 1000;
            interval = aggressiveInterval; 
            // no exponential back-off
        }
        else if (this.errorCount <= retryCount + failCount)
        { // normal failure mode
            interval = UserSettings.getInt("retry.failure", 15 * 60) * 1000;
        }
        else
        { // extended failure mode
            interval = UserSettings.getInt("retry.level3", 30 * 60) * 1000;
        }
        
        // A negative interval, for example from a negative setting, is replaced by 30000 ms.
        return (interval < 0) ? defaultIntervalSeconds * 1000 : interval;
    }

	/**
	 * Runs the communication task again and again until a stop is requested or no queue, sync or
	 * GPS upload has work left.
	 */
	@Override
	protected void doWork() throws Exception {
        log.error("CommunicationService", "<<<<<<<<<<<,work: started, messageQueueSize=" + this.messageQueue.size() 
        		+ " MessageQueue.canProcess " + this.messageQueue.canProcess()  
        		+ "  multiMediaMessageQueueSize=" + this.multimediaQueue.size() 
        		+ " MultimediaQueue.canProcess "+ this.multimediaQueue.canProcess()
        		+ ", sync=" + canSync() + ", gps=" + syncPending 
        		+ " isNetworkAvailable :  " +  this.networkAdapter.isNetworkAvailable()+ "......0");
        // Without a network, the pass restamps createdTime and ends by throwing, so no task runs.
        if (!this.networkAdapter.isNetworkAvailable()) {
            log.error("CommunicationService", "Device is not connected to any Network...");
            this.createdTime = System.currentTimeMillis();
            throw new Exception("Device is not connected to any Network...");
        }
		while (!isStopRequested() 
				&& (this.messageQueue.size() > 0 && this.messageQueue.canProcess()
						|| this.multimediaQueue.size() > 0 && this.multimediaQueue.canProcess()
						|| canSync() && this.messageQueue.size() == 0
						|| syncPending)
			) 
		{
			// Whenever a message or media item is ready, a GPS upload is flagged so that it runs
			// first in the same task run.
			if (!this.syncPending && (this.messageQueue.hasReadyTask() || this.multimediaQueue.isSendable()))
				this.syncPending = true;
			log.error("CommunicationService", "<<<<<<<<<<<<<<work: started, messageQueueSize=" + this.messageQueue.size() 
					+ " MessageQueue.canProcess " + this.messageQueue.canProcess() 
					+ "  multiMediaMessageQueueSize=" + this.multimediaQueue.size() 
					+ " MultimediaQueue.canProcess "+ this.multimediaQueue.canProcess() 
					+ ", sync=" + canSync()+ ", gps=" + syncPending
					+ " isNetworkAvailable :  " +  this.networkAdapter.isNetworkAvailable() + ".......1");
			getCommunicationTask().run();
			log.error("CommunicationService", "<<<<<<work: started, messageQueueSize=" + this.messageQueue.size() 
					+ " MessageQueue.canProcess " + this.messageQueue.canProcess() 
					+ "  multiMediaMessageQueueSize=" + this.multimediaQueue.size() 
					+ " MultimediaQueue.canProcess "+ this.multimediaQueue.canProcess() 
					+ ", sync=" + canSync()+ ", gps=" + syncPending
					+ " isNetworkAvailable :  " +  this.networkAdapter.isNetworkAvailable() + ".......2");
		}
		
		// Reset whenever the loop is left without an exception, so the next outage can raise a
		// first notice again.
		this.lastNoCoverageNotify = 0;
		log.debug("CommunicationService", "work: finished");
	}

}
