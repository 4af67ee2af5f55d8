/*
 * Coordinates the application's lifecycle through one shared instance. The constructor stores
 * itself as the static instance that getInstance returns. startApplication either queues a startup
 * TaskRunner on the UI provider or, when already started, refreshes the UI and calls each
 * lifecycle listener's onResume. The integer state is read and written only through synchronized
 * accessors: it goes to 1 when startup is queued, to 2 when the startup task runs, to 4 on exit,
 * and back to 0 on reset; isActive and isReady check it. Most other calls hand off to the Notifier
 * platform or to ServiceManager, while the session and data store are created on first access and
 * dropped by reset.
 */
package com.brasatix.device;

import app.util.Logger;
import app.util.StringUtil;
import app.util.UserSettings;

import app.resources.DeviceProperties;
import app.resources.TextResources;
import app.resources.Terminology;

import app.di.ServiceManager;

import app.activation.ActivationInfo;
import app.activation.ActivationUser;
import app.activation.AuthTask;

import app.sync.NotificationPollerTask;

import com.brasatix.device.ui.MainController;

import app.platform.Notifier;

import app.shutdown.ExitEvent;
import app.shutdown.ShutdownTask;

import app.task.BaseTask;
import app.task.TaskRunner;

import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

public class ApplicationController {
    /**
     * Static flag set true by startApplication and false by pause and reset; it is kept apart from
     * state so the static isStarted can read it without an instance.
     */
    private static boolean started;
    private static final Logger log = Logger.getLogger("UIInfo");
    /**
     * Written by the constructor and by setInstance; getInstance throws rather than return null
     * while nothing has set it.
     */
    protected static ApplicationController instance = null;
    ActivationUser session;
    ActivationInfo dataStore;
    // 0 = not started, 1 = initializing, 2 = started, 4 = exiting
    int state = 0;
    
    private Timer timer = new Timer();
    /**
     * Holds LifecycleListener objects; addListener skips duplicates, so each listener gets at most
     * one onPause or onResume per broadcast.
     */
    private Vector listeners = new Vector();
    private String statusText = null;
    private String startType = null;
    /**
     * -1 means beginSession has not run; recordSessionDuration stores nothing while it holds this
     * value.
     */
    private long sessionStartTime = -1L;
    protected Notifier platform;
    
    public ApplicationController(Notifier platform) {
        instance = this;
        this.platform = platform;
    }
    
    public static void setStarted(boolean b) {
        started = b;
    }
    
    public static void setInstance(ApplicationController inst) {
        instance = inst;
    }
    
    /**
     * Tasks run in the order added: polling service start, settings load, the ServiceManager
     * primary tasks, the platform hook, UI enable with state 2, and last an AuthTask only when
     * forceLogin is true. The listener is used only by that AuthTask.
     */
    private TaskRunner buildStartupTasks(AuthTask.Listener listener,
            boolean forceLogin) {
        log.debug("Application", "in getInitializationTasks");
        
        TaskRunner tr = new TaskRunner("Starting...");
        
        tr.addTask(new BaseTask("Validating Saved Data") {
            
            @Override
            public void execute() {
                ServiceManager.getInstance().startService(
                        ServiceManager.getInstance().getPollingService());
            }
        });
        
        // Load user settings...
        tr.addTask(new BaseTask("Loading User Settings") {
            
            @Override
            public void onStarted() {
                // The session is replaced when this task starts, before its settings load, so
                // later tasks see a fresh user object.
                session = new ActivationUser();
            }
            
            @Override
            public void execute() {

                UserSettings.loadSettings();
                
                // -1 is the default for a missing setting; any other stored value replaces the
                // logger level before refreshLogLevel runs.
                int lvl = UserSettings.getInt("device.log.level", -1);
                
                if (lvl != -1) {
                    Logger.setLevel(lvl);
                }
                
                Logger.refreshLogLevel();
                
                Terminology.getInstance().refresh();

            }
        });
        
        tr.addAllTasks(ServiceManager.getInstance().createPrimaryStartupTasks());
        
        // Start the timers
        tr.addTask(new BaseTask(
                TextResources.getInstance().getText("startuptask.startingtimers")) {
            
            @Override
            public void execute() {
                platform.scheduleHooExit();
            }
        });
        
        // Start the UI :)
        tr.addTask(new BaseTask("Starting Application") {
            
            @Override
            protected void execute() {
                // State 2 is set before the optional AuthTask runs, so isActive and isReady
                // already report true while the user authenticates.
                setState(2);
                // With auto-suspend on, the UI is left disabled here, and autoSuspend can later
                // move the app to the background.
                if (!UserSettings.getBoolean("device.autosuspend", false))
                    ServiceManager.getInstance().getUiProvider().setUiEnabled(
                            true);
            }
            
        });
        
        // Authenticate the user.
        if (forceLogin){
            tr.addTask(new AuthTask(listener));
        }
        
        return tr;
    }
    
    public static ApplicationController getInstance() {
        if (instance == null) {
            throw new RuntimeException("Application has not been instantiated!");
        }
        return instance;
    }
    
    public static boolean isStarted() {
        return started;
    }

    public synchronized void setState(int state) {
        this.state = state;
    }

    public void stopPlatform() {
        platform.scheduleHooExit();
    }
    
    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }
    
    public void setSession(ActivationUser session) {
        this.session = session;
    }
    
    public void logEvent(String event, String description) {
        platform.showConfirmDialog(event, description);
    }
    
    public void recordExit(boolean forced, String reason, String reasonDesc) {
        platform.showStatusDialog(forced, reason, reasonDesc);
        
    }
    
    public void start(AuthTask.Listener listener) {
        startForced(listener, false);
    }
    
    public void startForced(AuthTask.Listener listener, boolean force) {
       startApplication(listener,force,true);

    }
    
    /**
     * forceStart reruns the full startup sequence even when state is not 0; otherwise a second
     * call only refreshes the UI and resumes listeners. The started flag is set true in both
     * branches.
     */
    public void startApplication(AuthTask.Listener listener, boolean forceStart, boolean forceLogin) {
        final Logger logger = ApplicationController.log;
        logger.info("Application", "Starting application");
        setStarted(true);
        if (getState() == 0 || forceStart) {
            logger.info("Application",
                    "Starting application for the first time, forceStart = "
                            + forceStart);
            // Set before the tasks are submitted, so a repeat call while they are still queued
            // takes the resume branch instead of queuing a second startup, unless forceStart is
            // true.
            setState(1);
            
            MainController mController = ServiceManager.getInstance().getUiProvider();
            
            ServiceManager.getInstance().startService(mController);
            mController.submit(buildStartupTasks(listener,forceLogin));

            
        } else {
            logger
                    .info("Application", "Application already started");
            ServiceManager.getInstance().getUiProvider().refresh();
            
            // Each registered listener gets onResume in the order it was added.
            for (Enumeration e = listeners.elements(); e
                    .hasMoreElements();) {
                LifecycleListener ll = (LifecycleListener) e
                        .nextElement();
                ll.onResume();
            }
            
        }
        ApplicationController.log.info("Application", "Started application");
    }

    /**
     * Stores the start time used by recordSessionDuration; a missing expiry setting passes 0 on to
     * setSessionExpiry.
     */
    public void beginSession() {
        sessionStartTime = System.currentTimeMillis();
        
        int sessionExpiry = UserSettings.getInt(
                "pref.device.session.expiry.period", 0);
        
        setSessionExpiry(sessionExpiry);
        
    }

    public void setSessionExpiry(int timeout) {
        platform.applyNativeState(timeout);
    }
    
    public void removeListener(LifecycleListener l) {
        listeners.removeElement(l);
    }
    
    /**
     * Example: a session begun at 1000 ms and recorded at 61000 ms stores 60000 under
     * device.app.duration. exit calls this first.
     */
    public void recordSessionDuration() {
        if (sessionStartTime != -1) {
            long duration = System.currentTimeMillis() - sessionStartTime;
            UserSettings.setLong("device.app.duration", duration);
        }
    }
    
    public void autoSuspend() {
        // Only an automatic start (alarm, remote or power-up launch) is suspended; when the user
        // opens the app it stays in front.
        if (UserSettings.getBoolean("device.autosuspend", false) && !"APP_START_TYPE_MANUAL".equals(getStartType())) {
            log.info("Application", "Autosuspending application");
            // suspend is posted to the UI thread rather than called on the current one.
            ServiceManager.getInstance().getUiProvider().runOnUiThread(
                    new Runnable() {
                        
                        @Override
                        public void run() {
                            suspend();
                        }
                    });
        }
    }
    
    /**
     * Returns false only for states 3 and 4; 0, 1 and 2 all count as active.
     */
    public boolean isActive() {
        int currState = getState();
        return currState != 3 && currState != 4;
    }

    /**
     * Returns false for states 0, 4 and 5, so an app still at 1 (startup queued) already counts as
     * ready.
     */
    public boolean isReady() {
        int currState = getState();
        return currState != 0 && currState != 4
                && currState != 5;
    }
    
    /**
     * Copies only the password expiry date and saves it, and only when both sessions carry the
     * same PIN; the argument's other fields are ignored.
     */
    public void updateSession(ActivationUser session) {
        if (session.getPin().equals(getSession().getPin())) {            
            getSession().setPasswordExpiryDate(
                    session.getPasswordExpiryDate());
            getSession().savePasswordExpiry();
        }
    }

    /**
     * Drops the in-memory session and data store, clears saved settings and returns state to 0, so
     * a later startApplication runs the full startup sequence again before the platform is shut
     * down.
     */
    public void reset() {
        NotificationPollerTask.stopPoller();
        dataStore = null;
        session = null;
        UserSettings.clearSettings();
        setStarted(false);
        setState(0);
        ServiceManager.reset();
        platform.shutdownApp();
    }
    
    public void pauseServices() {
        platform.registerPushToken();
        
    }
    
    /**
     * With shutdown true, the ServiceManager shutdown tasks and a final ShutdownTask run on the
     * calling thread and any exception is only logged; with false, an ExitEvent is submitted to
     * the UI provider instead. Both paths first record the session duration and set state 4.
     */
    public void exit(boolean shutdown, String reasonDesc) {
        recordSessionDuration();
        platform.scheduleAutoStart();
        setState(4);
        log.debug("Application", "Application exited. Shutdown type is : "
                + reasonDesc);
        // Log entries are flushed before either exit path runs.
        Logger.flushEntries(false);
        
        if (shutdown) {
            TaskRunner tr = ServiceManager.getInstance()
                    .createShutdownTasks();
            // Appended last, so it runs after every service shutdown task.
            tr.addTask(new ShutdownTask());
            try {
                tr.run();
            } catch (Exception e) {
                log.errorWithThrowable("Application", "Error shutting down", e);
            }
        } else {
            ServiceManager.getInstance().getUiProvider().submit(
                    new ExitEvent(true, reasonDesc));

        }
    }
    
    public void stopTripDetection() {
        platform.stopTripDetection();
    }
    
    /**
     * Built on first use; reset sets the field to null, so the next call after a reset creates a
     * new ActivationInfo.
     */
    public ActivationInfo getDataStore() {
        if (dataStore == null) {
            dataStore = new ActivationInfo();
        }
        return dataStore;
    }

    public String getStartType() {
        return StringUtil.isBlank(startType) ? "APP_START_TYPE_MANUAL"
                : startType;
    }
    
    public synchronized int getState() {
        return state;
    }
    
    public Notifier getPlatform() {
        return platform;
    }
    
    public String getStatusText() {
        return statusText;
    }
    
    public Timer getTimer() {
        return timer;
    }
    
    /**
     * Created on first use; the settings startup task also replaces it, so callers should fetch it
     * again rather than keep an old reference.
     */
    public ActivationUser getSession() {
        if (session == null) {
            session = new ActivationUser();
        }
        return session;
    }

    // True when there is no EULA text or it has already been displayed.
    public boolean hasEula() {
        
        boolean hasText = !StringUtil.isBlank(UserSettings
                .getString("eula.text"));
        
        String eulaDisplayTime = UserSettings
                .getString("verizon.eula.display.event.time");
        
        return !hasText || eulaDisplayTime != null;
    }

    // True when there is no startup message or it has already been displayed.
    public boolean hasStartupMessage() {
        
        // Blank text and text equal to its own key both count as no message.
        boolean hasMessageText = !StringUtil.isBlank(TextResources.getInstance()
                .getText("acceptterms.message"))
                && !TextResources.getInstance().getText("acceptterms.message")
                        .equals("acceptterms.message");
        
        String messageDisplayTime = UserSettings
                .getString("StartupMessageDisplayEventTime");
        
        return !hasMessageText || messageDisplayTime != null;
    }
    
    /**
     * With supports.notifyPaused false, nothing happens: the app is neither moved to the
     * background nor paused. The property defaults to true.
     */
    public void suspend() {
        if (DeviceProperties.getInstance().getBoolean(
                "supports.notifyPaused", true)) {
            platform.moveToBackground();
            pause();
        }
    }
    
    public void resume() {
        platform.updateSettings();
    }
    
    /**
     * Clears the started flag, disables the UI and calls each listener's onPause; state is left
     * unchanged, so a later startApplication takes the resume branch.
     */
    public void pause() {
        log.info("Application", "Application paused");
        setStarted(false);
        ServiceManager.getInstance().getUiProvider().setUiEnabled(false);
        for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
            LifecycleListener ll = (LifecycleListener) e.nextElement();
            ll.onPause();
        }
    }
    
    public void addListener(LifecycleListener l) {
        if (!listeners.contains(l)) {
            listeners.addElement(l);
        }
    }
    
    public void setDataStore(ActivationInfo dataStore) {
        this.dataStore = dataStore;
    }
    
    public void setStartType(String status) {
        this.startType = status;
    }

    /**
     * onPause is called by pause, and onResume by startApplication when the app is already
     * started.
     */
    public static interface LifecycleListener {
        void onPause();
        
        void onResume();
    }

}
