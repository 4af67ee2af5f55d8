/*
 * Singleton registry that turns injected providers into service objects through its set*Config
 * methods and hands them out through getters. It also packages their start and stop into
 * TaskRunner batches. The shared services list holds what has been started; startService and
 * StartServiceTask add to it, and StopServiceTask removes from it. Getters return null until the
 * matching setter has run. Both task constructors call service.getName(), so every service must be
 * configured before createPrimaryStartupTasks or createSecondaryStartupTasks is called. GPS state
 * changes start the stitching pair directly, or queue their stop through the UI controller.
 */
package app.di;

import app.util.Logger;
import app.util.UserSettings;

import com.brasatix.device.ui.ActionSource;
import com.brasatix.device.ui.ProgressController;
import com.brasatix.device.ui.MainController;

import app.comm.CommunicationService;
import app.comm.CommunicationServiceBase;
import app.comm.IdSource;
import app.comm.NetworkAdapter;
import app.comm.TaskFilterable;

import app.collect.SortableList;

import app.gps.GpsCollector;
import app.gps.GpsSamplingProvider;
import app.gps.GpsStitchService;

import app.notifications.NotificationService;

import app.cardreader.CardReader;
import app.cardreader.McrReader;

import app.directions.DrivingDirectionsService;
import app.directions.NavigationHandler;

import app.phone.PhoneProvider;
import app.phone.PhoneService;

import app.trip.TripSession;

import auth.biometric.BiometricProvider;
import auth.biometric.BiometricService;

import camera.CameraService;
import camera.MediaSource;

import location.LocationProvider;
import location.LocationService;

import persistence.PersistenceDriver;
import persistence.PersistenceService;

import sync.SyncProvider;
import sync.SyncService;

import app.task.BaseTask;
import app.task.TaskRunner;

public class ServiceManager {
	
	/**
	 * Each field below stays null until its set*Config method runs, and its getter returns it
	 * unchanged.
	 */
	protected PhoneService stateProvider;
	protected McrReader sensorProvider;
	protected GpsCollector gpsStitchProvider;
	protected GpsStitchService gpsStitchService;
	protected CommunicationService gpsProvider;
	protected NotificationService networkProvider;
	protected PersistenceService pollingProvider;
	protected MainController uiProvider; 
	protected SyncService syncProvider;				// Data sync service
	protected BiometricService cacheProvider;

    /**
     * Running services, with no duplicates because the contains checks replace equal entries
     * instead of adding them; createShutdownTasks stops whatever this list holds when it is
     * called.
     */
    protected SortableList services = new SortableList();
	private static final Logger logger = Logger.getLogger("UIInfo");
	private LocationService locationProvider;
	protected CameraService storageProvider;
	protected DrivingDirectionsService dataProvider;
	
	/**
	 * Created lazily by getInstance and dropped by reset; being protected, a subclass can assign
	 * its own instance here.
	 */
	protected static ServiceManager instance;
	
	
	protected ServiceManager() {}

    /**
     * Clears the singleton instance.
     */
    public static void reset()
    {
        // The next getInstance builds a fresh manager with every field null; services already
        // started are not stopped here.
        instance = null;
    }

	public static ServiceManager getInstance()
	{
		if(instance == null)
		instance = new ServiceManager();
		
		return instance;
	}
	
	public PhoneService getStateProvider() {
		return stateProvider;
	}
	
	/**
	 * Retrieve tasks to execute on startup. It basically starts services.
	 */

	public TaskRunner createPrimaryStartupTasks() {
		logger.debug("ServiceManager","Getting Primary Startup Tasks");
		// Queues the communication, notification and phone services in that order. setGpsConfigs,
		// setNetworkConfigs and setStateConfig must have run first, because a null service makes
		// the StartServiceTask constructor throw.
		TaskRunner taskRunner = new TaskRunner("Starting Services");
        taskRunner.addTask(new StartServiceTask(getGpsService()));
        taskRunner.addTask(new StartServiceTask(getNetworkService()));
        taskRunner.addTask(new StartServiceTask(getStateProvider()));
        return taskRunner;
    }

	public SyncService getSyncProvider() {
		return syncProvider;
	}
	/**
	 * Returns the list object itself, so changes made by callers affect which services
	 * createShutdownTasks will stop.
	 */
	public SortableList getServices()
	{
		return services;
	}

	public TaskRunner createSecondaryStartupTasks()
	{
		logger.debug("ServiceManager", "Getting Secondary Startup Tasks");
		TaskRunner taskRunner = new TaskRunner("Starting Services");
		// The stored setting defaults to false when it has never been saved.
		boolean gpsPollingInProgress = UserSettings.getBoolean("device.gpspolling", false);

		// Reduces to "polling flag set or trip started". For example, with the flag false and a
		// trip started, the polling and stitch services are queued; with the flag false and no
		// trip, both are skipped.
		if (gpsPollingInProgress || (TripSession.isTripStarted() && !gpsPollingInProgress)) {
			logger.debug("ServiceManager", "Getting Secondary Startup Tasks inside polling");
			taskRunner.addTask(new StartServiceTask(getGpsPollingService()));
			// getGpsStitchService already calls startService while this list is being built, not
			// when the task later runs.
			taskRunner.addTask(new StartServiceTask(getGpsStitchService()));
		}
        // These four are always queued, whatever the GPS condition above, and each must already be
        // configured.
        taskRunner.addTask(new StartServiceTask(getLocationService()));
        taskRunner.addTask(new StartServiceTask(getSyncProvider()));
        taskRunner.addTask(new StartServiceTask(getCacheService()));
        taskRunner.addTask(new StartServiceTask(getSensorService()));
		return taskRunner;
	}

    /**
     * Create a shutdown task for disconnecting and closing all services
     */
    public TaskRunner createShutdownTasks()
    {
        TaskRunner taskRunner = new TaskRunner("Shutting down Services");
        // Every service is captured into a task now; StopServiceTask removes entries only later
        // when it runs, so this index walk sees a stable list.
        for(int i = 0; i < services.size(); i++) {
            taskRunner.addTask(new StopServiceTask((Service)services.get(i)));

        }
        return taskRunner;
    }
	
	public MainController getUiProvider()
	{
		return uiProvider;
	}

    public void onGpsStateChanged(boolean newState) {
        logger.debug("ServiceManager", "GPS Service State : " + (newState ? "STARTED" : "STOPPED"));

        // On start, the collector and stitch service start synchronously on the caller's thread.
        // On stop, the stop tasks are handed to the UI controller, which means setUiConfigs must
        // have run first.
        if(newState) {

            startService(gpsStitchProvider);
            startService(gpsStitchService);
        } else {
            getInstance().getUiProvider().submit(new StopServiceTask(gpsStitchProvider));
            getInstance().getUiProvider().submit(new StopServiceTask(gpsStitchService));

        }
    }

    /**
	 * Add the service to the services list and start it. If it already exists
	 * replace it with the new service.
	 * @param svc
	 */
	public void startService(Service svc) {
        // Null and already-active services are ignored. If SortableList already holds an equal
        // entry, that entry is replaced by svc in place, keeping its position, and then svc is
        // started.
        if (svc != null && !svc.isActive()) {
            if (!services.contains(svc))
              services.add(svc);
            else
                services.set(services.indexOf(svc), svc);
            svc.start();
        }
	}
	
	/**
	 * Each setter builds a new service object and replaces the previous one without stopping it,
	 * so a running old instance stays in the services list.
	 */
	public void setLocationConfigs(LocationProvider[] providers) {
		locationProvider = new LocationService(providers);
	}

	public void setCacheConfig(BiometricProvider dataCacheProvider) {
		cacheProvider = new BiometricService(dataCacheProvider);
	}

	public void setStorageConfigs(MediaSource[] mediaProviders) {
			storageProvider = new CameraService(mediaProviders);
	}

	public void setGpsConfigs(NetworkAdapter[] providers, WaitProvider waitMonitorProvider) {
		gpsProvider = new CommunicationService(providers, waitMonitorProvider);
	}

    /**
     * @param dataProviders exactly four providers
     */
    public void setDataConfigs(NavigationHandler[] dataProviders) {

        // The four providers are positional, with indexes 0 to 3 passed as the four constructor
        // arguments in order. A length of 3 or 5 throws before any service is built.
        if(dataProviders.length != 4) throw new RuntimeException("Providers count mismatch");
        dataProvider = new DrivingDirectionsService(
                dataProviders[0], dataProviders[1],
                dataProviders[2], dataProviders[3]);
    }

	public void setGpsStitchConfigs(GpsSamplingProvider[] gpsStitchingProviders, WaitProvider waitMonitorProvider)
	{
		gpsStitchProvider = new GpsCollector(gpsStitchingProviders, waitMonitorProvider);		
	}

	public void setSensorConfig(CardReader p) {
		sensorProvider = new McrReader(p);
	}

	public void setNetworkConfigs(TaskFilterable[] pushProvider, IdSource proIdSource) {
		networkProvider = new NotificationService(pushProvider, proIdSource);
	}

	public void setPollingConfig(PersistenceDriver p) {
		pollingProvider = new PersistenceService(p);
	}

	public void setStateConfig(PhoneProvider p) {
		stateProvider = new PhoneService(p);
	}

	public void setSyncConfig(SyncProvider s) {
		syncProvider = new SyncService(s);
	}
    /**
     * Progress and command controllers.
     * @param progressController
     * @param commandController
     */
	public void setUiConfigs(ProgressController progressController, ActionSource commandController) {
		uiProvider = new MainController(progressController, commandController);
	}

    public LocationService getLocationService()
    {
        return this.locationProvider;
    }

	public BiometricService getCacheService() {
		return cacheProvider;
	}

	public CameraService getStorageService()
	{
		return storageProvider;
	}

	public CommunicationService getGpsService() {
		return gpsProvider;
	}

	public  CommunicationServiceBase  getGpsProviderStub()
	{
		return null;
	}
	
	public DrivingDirectionsService getDataService(){
		return dataProvider;
	}
	
	public GpsCollector getGpsPollingService() {
		return gpsStitchProvider;
	}

	/**
	 * Lazily creates the stitch service and passes it to startService on every call, so even a
	 * plain lookup starts it; startService skips it while it is active.
	 */
	public GpsStitchService getGpsStitchService()
	{
		if(gpsStitchService == null)
			gpsStitchService = new GpsStitchService("GpsStitchService");
		startService(gpsStitchService);
		return gpsStitchService;
	}
	
	public McrReader getSensorService() {
		return sensorProvider;
	}
	
	public NotificationService getNetworkService() {
		return networkProvider;
	}
	
	public PersistenceService getPollingService() {
		return pollingProvider;
	}
	
	/**
	 * Inner class so that execute can update the enclosing manager's services list.
	 */
	public class StartServiceTask extends BaseTask {
		final Service service;
		
		public StartServiceTask(Service service){
			// The service must be non-null, because its name is read here.
			super("Starting Service: " + service.getName());
			this.service = service;
		}
		
		@Override
		protected void execute() {
			if(!this.service.isActive())
			{
				// Starts before registering, so a start that throws skips the registration below.
				this.service.start();

                if (!services.contains(service))
                   services.add(service);
                else
                    services.set(services.indexOf(service), service);
            }
		}

		@Override
		protected void onException(Exception e) {
			logger.errorWithThrowable("ServiceManager",
					"Exception starting service: ", e);
		}
	}

    public class StopServiceTask extends BaseTask {
		
		final Service service;
		
		public StopServiceTask(Service service){
			super("Stopping " + service.getName() + " Service");
			this.service = service;
		}
		
		@Override
		protected void execute() {
			// Null or inactive services are skipped. The list entry is removed before stop is
			// called, so the service leaves the list even if stop throws.
			if(this.service != null && this.service.isActive()) {
                if (services.contains(this.service))
                    services.remove(this.service);
                this.service.stop();
            }
		}

		@Override
		protected void onException(Exception e) {
			logger.errorWithThrowable("ServiceManager",
					"Exception Occurred Starting Service: ", e);
		}
	}
}
