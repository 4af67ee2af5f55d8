/*
 * A dependency-injection factory that builds DisplayUtils from a Context, Cache, Job and Input.
 * create and the constructor only keep the four providers; get pulls one value from each and
 * passes them to provideInstance, which delegates to DisplayModule.provideDisplayUtils.
 */
package di.providers;

import android.content.Context;

import app.factory.DisplayUtils;

import app.factory.Job;

import inject.Provider;

import cache.Cache;

import input.Input;

import internal.Checks;
import internal.Factory;

public final class ContextFactory implements Factory<DisplayUtils> {
  private final Provider<Context> contextProvider;

  private final Provider<Cache> cacheProvider;

  private final Provider<Job> configProvider;

  private final Provider<Input> inputProvider;

  public ContextFactory(
      Provider<Context> contextProvider,
      Provider<Cache> cacheProvider,
      Provider<Job> configProvider,
      Provider<Input> inputProvider) {
    this.contextProvider = contextProvider;
    this.cacheProvider = cacheProvider;
    this.configProvider = configProvider;
    this.inputProvider = inputProvider;
  }

  public static ContextFactory create(
      Provider<Context> contextProvider,
      Provider<Cache> cacheProvider,
      Provider<Job> configProvider,
      Provider<Input> inputProvider) {
    return new ContextFactory(contextProvider, cacheProvider, configProvider, inputProvider);
  }

  public static DisplayUtils provideInstance(
      Context context, Cache cache, Job config, Input input) {
    // A null from DisplayModule fails through Checks.requireNonNull with the given message instead
    // of being returned.
    return Checks.requireNonNull(
        DisplayModule.provideDisplayUtils(context, cache, config, input),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public DisplayUtils get() {
    // Each call reads all four providers afresh in parameter order, so the result reflects
    // whatever they hand out at that moment.
    return provideInstance(
        contextProvider.get(), cacheProvider.get(), configProvider.get(), inputProvider.get());
  }
}
