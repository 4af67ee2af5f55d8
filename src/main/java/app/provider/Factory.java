package app.provider;

import javax.inject.Provider;

/** A {@link Provider} that acts as a factory. */
public interface Factory<T> extends Provider<T> {
}
