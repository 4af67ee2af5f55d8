package app.provider;

import java.util.Objects;

import javax.inject.Provider;

public final class DoubleCheck<T> implements Provider<T> {
  /**
   * A private sentinel marks "not yet computed", so a null from the delegate can still be cached.
   */
  private static final Object UNINITIALIZED = new Object();

  private volatile Provider<T> provider;
  private volatile Object instance = UNINITIALIZED;

  private DoubleCheck(Provider<T> provider) {
    this.provider = provider;
  }

  /**
   * Returns a {@link Provider} that caches the value from the given delegate provider. To ensure
   * that a single instance is returned, the returned provider will double-check-lock on
   * initialization.
   */
  @SuppressWarnings("unchecked")
  public static <P extends Provider<T>, T> Provider<T> of(P provider) {
    Objects.requireNonNull(provider);
    // Wrapping again would only add a second lock and cache around the same value.
    if (provider instanceof DoubleCheck) {
      // Already caching; returned as is.
      return provider;
    }
    return new DoubleCheck<>(provider);
  }

  /**
   * Returns the cached value, or uses the delegate provider to {@linkplain
   * Provider#get provide} the value.
   */
  @Override
  public T get() {
    Object result = instance;
    // The first check reads the volatile field without locking. The second check under the lock
    // stops two threads from both calling the delegate.
    if (result == UNINITIALIZED) {
      synchronized (this) {
        result = instance;
        if (result == UNINITIALIZED) {
          result = provider.get();
          // provider.get() may call back into get() on the same thread, since the lock is
          // reentrant, and store a value first. resolve() accepts that only if both calls gave the
          // same object.
          instance = resolve(instance, result);
          // The delegate is no longer needed once the value is cached.
          provider = null;
        }
      }
    }
    return (T) result;
  }

  /**
   * Resolve instances from reentrant calls to {@link DoubleCheck#get}.
   *
   * If "instance" is "unset", returns "newInstance". Otherwise, either returns "instance" if it is
   * equal to "newInstance", or throw an exception.
   */
  @SuppressWarnings("unchecked")
  public static Object resolve(Object oldInstance, Object newInstance) {
    // Reached when a recursive call already stored a value. Any other object than that one is
    // rejected.
    if (!(oldInstance == UNINITIALIZED)) { 
      if (oldInstance != newInstance) {
        throw new IllegalStateException(
            "Scoped provider was invoked recursively returning "
                + "different results: "
                + oldInstance
                + " & "
                + newInstance
                + ". This is likely due to a circular dependency.");
      }
    }
    return newInstance;
  }
}
