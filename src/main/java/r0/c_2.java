/*
 * Builder that d_2 registers: d creates an e_2 from its arguments, casting the untyped options to
 * w_2.
 */
package r0;

import android.content.Context;
import android.os.Looper;

import o0.h_2;
import p0.w_2;

final class c_2 extends n0.a_2.a_3 {

    @Override
    public final n0.a_2.f_2 d(Context context, Looper looper, p0.e_2 settings, Object options, o0.d_2 settingsProvider, h_2 callbacks) {
        w_2 config = (w_2) options;
        return new e_2(context, looper, settings, config, settingsProvider, callbacks);
    }
}
