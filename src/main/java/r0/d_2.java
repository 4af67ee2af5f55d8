/*
 * Client registered under the name "ClientTelemetry.API", with c_2 as its builder and k as its
 * key.
 */
package r0;

import android.content.Context;

import com.google.android.gms.common.api.internal.TaskApiCall;

import n1.i_2;
import p0.t_2;
import p0.v_2;
import p0.w_2;

public final class d_2 extends n0.e_2<w_2> implements v_2 {

    private static final n0.a_2.g_2<e_2> k = new n0.a_2.g_2<>();
    private static final n0.a_2.a_3<e_2, w_2> l = new c_2();
    private static final n0.a_2<w_2> m = new n0.a_2<>("ClientTelemetry.API", l, k);
    public static final int n = 0;

    public d_2(Context context, w_2 options) {
        super(context, m, options, n0.e_2.a_2.c);
    }

    @Override
    public final i_2<Void> a(t_2 options) {
        // a builds a call that requires the features in y0.d_2.a and does not auto-resolve missing
        // ones. It runs b_2 with the options, then returns what d gives for the built call.
        TaskApiCall.Builder builder = TaskApiCall.builder();
        builder.setFeatures(y0.d_2.a);
        builder.setAutoResolveMissingFeatures(false);
        b_2 telemetryTaskCallback = new b_2(options);
        builder.run(telemetryTaskCallback);
        return d(builder.build());
    }
}
