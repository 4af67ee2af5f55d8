/*
 * A dependency-injection factory for Task that keeps five providers and, on each get, pulls one
 * value from every provider and passes them straight to the Task constructor through newInstance.
 */
package di.providers;

import inject.Provider;

import cache.Cache;

import config.Config;

import app.factory.DisplayUtils;

import job.JobReference;

import java.util.concurrent.Executor;

import internal.Factory;

public final class TaskFactory implements Factory<Task> {
  private final Provider<Executor> executorProvider;

  private final Provider<JobReference> dataProvider;

  private final Provider<DisplayUtils> storeProvider;

  private final Provider<Cache> cacheProvider;

  private final Provider<Config> configProvider;

  public TaskFactory(
      Provider<Executor> executorProvider,
      Provider<JobReference> dataProvider,
      Provider<DisplayUtils> storeProvider,
      Provider<Cache> cacheProvider,
      Provider<Config> configProvider) {
    this.executorProvider = executorProvider;
    this.dataProvider = dataProvider;
    this.storeProvider = storeProvider;
    this.cacheProvider = cacheProvider;
    this.configProvider = configProvider;
  }

  public static TaskFactory create(
      Provider<Executor> executorProvider,
      Provider<JobReference> dataProvider,
      Provider<DisplayUtils> storeProvider,
      Provider<Cache> cacheProvider,
      Provider<Config> configProvider) {
    return new TaskFactory(
        executorProvider, dataProvider, storeProvider, cacheProvider, configProvider);
  }

  public static Task newInstance(
      Executor executor,
      JobReference data,
      DisplayUtils display,
      Cache cache,
      Config config) {
    // Unlike the module-backed factories here, no null check is applied; the arguments go to Task
    // in the order executor, data, display, cache, config.
    return new Task(executor, data, display, cache, config);
  }

  @Override
  public Task get() {
    // storeProvider supplies the DisplayUtils passed as display and dataProvider the JobReference
    // passed as data; the order must match newInstance.
    return newInstance(
        executorProvider.get(),
        dataProvider.get(),
        storeProvider.get(),
        cacheProvider.get(),
        configProvider.get());
  }
}
