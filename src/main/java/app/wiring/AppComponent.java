/*
 * Hand-wires the app's dependency graph from an Android Context: the Builder collects the Context,
 * the constructor creates every provider, and two accessors hand out the graph's end products.
 * Each factory receives the providers it depends on, and several are wrapped in DoubleCheck.of.
 * dialogManager returns the DataStore from mapperProvider, and scheduler returns the
 * SchedulerService that ServiceFactory assembles from clock, uptime, schedule, sync and task
 * providers.
 */
package app.wiring;

import android.content.Context;

import app.backend.ClientFactory;
import app.backend.StoreFactory;

import app.inject.Provider;

import app.jobs.SyncService;
import app.factory.SyncServiceFactory;
import app.jobs.TaskService;
import app.factory.TaskServiceFactory;
import app.jobs.ValueProvider;
import app.jobs.WorkScheduler;

import app.provider.Checks;
import app.provider.DoubleCheck;
import app.provider.InstanceFactory;

import di.providers.ContextFactory;
import di.providers.TaskFactory;
import app.scheduling.TaskStore;
import di.providers.ValueProviderFactory;

import app.store.CacheFactory;
import app.store.ConfigFactory;
import app.store.ConnectionFactory;
import app.store.DataStore;
import app.store.DialogManager;
import app.store.PreferencesFactory;
import app.store.SectionHeader;
import app.store.SessionFactory;

import app.time.ClockModule;
import app.time.UptimeModule;

import java.util.concurrent.Executor;

@SuppressWarnings({"rawtypes", "unchecked"})
final class AppComponent extends ComponentBase {

    // Only way to create the component; setContext must be called before build, which checks the
    // stored Context with Checks.requireArgument before wiring.
    private static final class Builder implements ComponentBuilder {

        private Context context;

        @Override
        public Builder setContext(Context context) {
            this.context = Checks.requireNonNull(context);
            return this;
        }

        @Override
        public ComponentBase build() {
            Checks.requireArgument(context, Context.class);
            return new AppComponent(context);
        }

    }

    public static ComponentBuilder builder() {
        return new Builder();
    }

    private Provider<Context> contextProvider;

    private Provider<ValueProvider> queueProvider;

    private Provider<Executor> executorProvider;

    // Raw-typed; wireDependencies casts it back to StoreFactory when building the client provider,
    // so it must keep holding a StoreFactory.
    private Provider storeProvider;

    private Provider clientProvider;

    private Provider sessionProvider;

    private Provider<String> tokenProvider;

    private Provider<DialogManager> mapperProvider;

    private Provider<WorkScheduler> clockProvider;

    private Provider<TaskStore> schedulerProvider;

    private Provider<SyncService> transformerProvider;

    private Provider<TaskService> uploaderProvider;

    private Provider<SchedulerService> taskProvider;

    private AppComponent(Context context) {
        wireDependencies(context);
    }

    // Order matters: each provider is built from fields assigned above it, and a field read before
    // its assignment would be passed to the factory as null.
    private void wireDependencies(Context context) {
        this.executorProvider = DoubleCheck.of(ExecutorFactory.create());
        this.contextProvider = InstanceFactory.create(context);
        this.storeProvider = StoreFactory.create(contextProvider, ClockModule.provideClock(), UptimeModule.provideUptime());
        this.clientProvider = DoubleCheck.of(ClientFactory.create(contextProvider, (StoreFactory) storeProvider));
        this.sessionProvider = SessionFactory.create(contextProvider, ConnectionFactory.create(), CacheFactory.create());
        this.tokenProvider = DoubleCheck.of(PreferencesFactory.create(contextProvider));
        this.mapperProvider = DoubleCheck.of(SectionHeader.create(ClockModule.provideClock(), UptimeModule.provideUptime(), ConfigFactory.create(), sessionProvider, tokenProvider));
        // queueProvider and clockProvider are later cast to their concrete factory classes, so
        // replacing either with another Provider fails with a ClassCastException during wiring.
        this.queueProvider = ValueProviderFactory.create(ClockModule.provideClock());
        this.clockProvider = ContextFactory.create(contextProvider, (Provider) mapperProvider, (ValueProviderFactory) queueProvider, UptimeModule.provideUptime());
        // mapperProvider is passed into several separate parameters here and in the next two
        // factories, so they all draw from the same provider.
        this.schedulerProvider = TaskFactory.create(executorProvider, clientProvider, (ContextFactory) clockProvider, (Provider) mapperProvider, (Provider) mapperProvider);
        this.transformerProvider = SyncServiceFactory.create(contextProvider, clientProvider, (Provider) mapperProvider, clockProvider, executorProvider, (Provider) mapperProvider, ClockModule.provideClock(), UptimeModule.provideUptime(), (Provider) mapperProvider);
        this.uploaderProvider = TaskServiceFactory.create(executorProvider, (Provider) mapperProvider, clockProvider, (Provider) mapperProvider);
        this.taskProvider = DoubleCheck.of(ServiceFactory.create(ClockModule.provideClock(), UptimeModule.provideUptime(), (Provider) schedulerProvider, transformerProvider, uploaderProvider));
    }

    @Override
    DataStore dialogManager() {
        return mapperProvider.get();
    }

    @Override
    SchedulerService scheduler() {
        return taskProvider.get();
    }
}
