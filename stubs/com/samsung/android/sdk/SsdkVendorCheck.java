// Stand-in for the Samsung SDK's com.samsung.android.sdk.SsdkVendorCheck (not served by Maven):
// only isSamsungDevice(), read from the platform's Build.MANUFACTURER / Build.BRAND.
package com.samsung.android.sdk;

import android.os.Build;

public class SsdkVendorCheck {

    private SsdkVendorCheck() {
    }

    public static boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER) || "samsung".equalsIgnoreCase(Build.BRAND);
    }
}
