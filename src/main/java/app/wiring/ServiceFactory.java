/*
 * Builds a SchedulerService on each get call, resolving a clock, an uptime clock, a schedule
 * source, a sync service and a task service from its five providers and passing them to the
 * constructor in that order.
 */
package app.wiring;

import app.inject.Provider;

import app.jobs.SyncService;
import app.jobs.TaskService;

import app.provider.Factory;

import app.scheduling.ScheduleSource;

import app.time.Clock;

@SuppressWarnings("unchecked")
public final class ServiceFactory implements Factory<SchedulerService> {

    private final Provider<Clock> clockProvider;

    private final Provider<Clock> uptimeProvider;

    private final Provider<ScheduleSource> scheduleProvider;

    private final Provider<SyncService> settingsProvider;

    private final Provider<TaskService> configProvider;

    public ServiceFactory(Provider<Clock> clockProvider, Provider<Clock> uptimeProvider, Provider<ScheduleSource> scheduleProvider, Provider<SyncService> settingsProvider, Provider<TaskService> configProvider) {
        this.clockProvider = clockProvider;
        this.uptimeProvider = uptimeProvider;
        this.scheduleProvider = scheduleProvider;
        this.settingsProvider = settingsProvider;
        this.configProvider = configProvider;
    }

    public static ServiceFactory create(Provider<Clock> clockProvider, Provider<Clock> uptimeProvider, Provider<ScheduleSource> scheduleProvider, Provider<SyncService> settingsProvider, Provider<TaskService> configProvider) {
        return new ServiceFactory(clockProvider, uptimeProvider, scheduleProvider, settingsProvider, configProvider);
    }

    /**
     * Takes already-resolved values; the two Clock parameters share a type, so swapping the clock
     * and uptime arguments would still compile.
     */
    public static SchedulerService createInstance(Clock clockProvider, Clock uptimeProvider, ScheduleSource scheduleProvider, SyncService settingsProvider, TaskService configProvider) {
        return new SchedulerService(clockProvider, uptimeProvider, scheduleProvider, settingsProvider, configProvider);
    }

    /**
     * All five providers are resolved again on every call; AppComponent wraps this factory in
     * DoubleCheck.of rather than calling it directly.
     */
    @Override
    public SchedulerService get() {
        return createInstance(clockProvider.get(), uptimeProvider.get(), scheduleProvider.get(), settingsProvider.get(), configProvider.get());
    }

}
