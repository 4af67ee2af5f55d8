/*
 * Callback for d_2's call: it casts the client to e_2, passes the stored options to P on the a_2
 * returned by G(), then calls c(null) on the source.
 */
package r0;

import n1.j_2;
import o0.i_2;
import p0.t_2;

public final class b_2 implements i_2 {

    public final t_2 a;

    public b_2(t_2 options) {
        this.a = options;
    }

    @Override
    public final void accept(Object client, Object source) {
        t_2 opts = this.a;
        p0.c_2 apiClient = (e_2) client;
        j_2 taskSource = (j_2) source;
        int version = d_2.n;

        ((a_2) apiClient.G()).P(opts);
        taskSource.c(null);
    }
}
