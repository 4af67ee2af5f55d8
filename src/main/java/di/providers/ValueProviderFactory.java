/*
 * A dependency-injection factory that turns the Input from its one provider into a Job via
 * JobModule.provideJob on every get.
 */
package di.providers;

import app.factory.Job;

import inject.Provider;

import input.Input;

import internal.Checks;
import internal.Factory;

public final class ValueProviderFactory implements Factory<Job> {
  private final Provider<Input> inputProvider;

  public ValueProviderFactory(Provider<Input> inputProvider) {
    this.inputProvider = inputProvider;
  }

  public static Job provideValue(Input input) {
    // A null Job from the module fails here through Checks.requireNonNull rather than reaching
    // callers.
    return Checks.requireNonNull(
        JobModule.provideJob(input), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ValueProviderFactory create(Provider<Input> inputProvider) {
    return new ValueProviderFactory(inputProvider);
  }

  @Override
  public Job get() {
    return provideValue(inputProvider.get());
  }
}
