package app.util;

/**
 * Records a one-way cancellation and forwards it to a lazily created platform CancellationSignal.
 * Both the flag and the platform object are handled under this object's monitor, so whichever of
 * cancel2 and getCancellationSignal runs second sees the other's effect, and the platform signal
 * ends up cancelled either way.
 */
public final class CancellationSignal {

    private boolean cancelled;
    private boolean cancelling;
    private Object cancellationSignal;

    public void cancel2() {
        Object signal;
        synchronized (this) {
            if (cancelled) {
                return;
            }
            cancelled = true;
            cancelling = true;
            signal = cancellationSignal;
        }

        // The platform cancel runs outside the lock while cancelling stays true, and waiters are
        // notified whether it succeeds or throws.
        if (signal != null) {
            try {
                ((android.os.CancellationSignal) signal).cancel();
            } catch (Throwable e) {
                synchronized (this) {
                    cancelling = false;
                    notifyAll();
                }
                throw e;
            }
        }

        synchronized (this) {
            cancelling = false;
            notifyAll();
        }

    }

    public Object getCancellationSignal() {
        synchronized (this) {
            if (cancellationSignal == null) {
                cancellationSignal = new android.os.CancellationSignal();
                if (cancelled) {
                    ((android.os.CancellationSignal) cancellationSignal).cancel();
                }
            }
            return  cancellationSignal;
        }
    }


    public boolean isCanceled() {
        synchronized (this) {
            return  cancelled;
        }
    }

}
