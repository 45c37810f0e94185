/*
 * Turns the screen on only when the device is not interactive, by acquiring a timed
 * full-brightness wake lock that forces wake-up. The lock is never released explicitly; its
 * timeout ends it.
 */
package com.jallador.dialogeon;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

/** تلاش برای بیدار کردن صفحه هنگام تماس ورودی. */
public final class WakeHelper {

    private WakeHelper() {
    }

    public static void wakeScreen(Context context, long durationMs) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            // An already interactive screen needs nothing, so no lock is taken.
            if (pm.isInteractive()) return;
            int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE;
            PowerManager.WakeLock wl = pm.newWakeLock(flags, "Dialogeon:incomingCallWake");
            // The timeout is at least one second, so 0 or -5 become 1000 ms.
            wl.acquire(Math.max(1000L, durationMs));
        } catch (Throwable e) {
            Log.w("WakeHelper", "wakeScreen failed: " + e);
        }
    }
}
