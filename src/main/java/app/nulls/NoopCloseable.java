/*
 * A Closeable whose close does nothing; getInstance ignores its arguments and returns the one
 * shared instance created at class load.
 */
package app.nulls;

import java.io.Closeable;

public final class NoopCloseable implements Closeable {
    private static final NoopCloseable INSTANCE = new NoopCloseable(false, null);

    private NoopCloseable(final boolean enabled, final Owner owner) {
    }

    public static NoopCloseable getInstance(final boolean enabled, final Callback callback) {
        return INSTANCE;
    }

    @Override
    public final void close() {
    }
}
