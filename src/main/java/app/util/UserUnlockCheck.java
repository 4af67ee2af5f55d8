/*
 * Reports whether the current user is unlocked by asking the platform UserManager service on each
 * call.
 */
package app.util;

import android.content.Context;
import android.os.UserManager;

public class UserUnlockCheck {


    /**
     * Nothing is cached, so the answer reflects the lock state at call time.
     */
    public static boolean isUserUnlocked2(Context context) {

        UserManager userManager = context.getSystemService(UserManager.class);

        // isUserUnlocked needs API level 24.
        return userManager.isUserUnlocked();

    }

}
