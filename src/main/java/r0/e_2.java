package r0;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import p0.h_2;
import p0.w_2;

public final class e_2 extends h_2 {
    private final w_2 I;

    public e_2(Context context, Looper looper, p0.e_2 clientSettings, w_2 config, o0.d_2 settingsProvider, o0.h_2 callbacks) {
        super(context, looper, 270, clientSettings, settingsProvider, callbacks);
        this.I = config;
    }

    @Override
    protected final Bundle D() {
        w_2 config = this.I;
        return config.d();
    }

    @Override
    public final int i() {
        return 203400000;
    }

    @Override
    protected final boolean L() {
        return true;
    }

    @Override
    public final m0.c_2[] y() {
        return y0.d_2.b;
    }

    @Override
    protected final String H() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final IInterface v(IBinder binder) {
        a_2 stub = null;
        // A null binder gives null. queryLocalInterface returns a local implementation when the
        // binder lives in this process; that is reused if it is an a_2, and otherwise the binder
        // is wrapped in a new a_2.
        if (binder == null) {
            return null;
        } else  {
            IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
            if (queryLocalInterface instanceof a_2) {
                stub = (a_2) queryLocalInterface;
            } else{
                stub = new a_2(binder);
            }

        }
        return stub;
    }

    @Override
    protected final String I() {
        return "com.google.android.gms.common.telemetry.service.START";
    }
}
