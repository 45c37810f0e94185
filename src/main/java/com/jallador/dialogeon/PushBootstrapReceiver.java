/*
 * Reacts to any delivered broadcast by first waiting for UserIdentity.ensureBootstrapped, then
 * refreshing push registration from its callback. The refresh runs only when the callback reports
 * TRUE and is tagged with the broadcast action, or "broadcast" when there is none. Errors at both
 * levels are caught and logged, so a failure never escapes onReceive.
 */
package com.jallador.dialogeon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class PushBootstrapReceiver extends BroadcastReceiver {
    private static final String TAG = "PUSH_BOOT";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The callback captures this application context, not the receiver-scoped one.
        final Context appContext = context.getApplicationContext();
        final String action = intent != null ? intent.getAction() : null;
        Log.d(TAG, "onReceive action=" + action);
        try {
            UserIdentity.ensureBootstrapped(appContext, new Function1<Boolean, Unit>() {
                @Override
                public Unit invoke(Boolean bootstrapped) {
                    // A null result counts as not bootstrapped.
                    if (Boolean.TRUE.equals(bootstrapped)) {
                        try {
                            TokenRegistry.refreshPushRegistration(appContext, action == null ? "broadcast" : action);
                        } catch (Throwable e) {
                            Log.e(TAG, "classic push refresh failed action=" + action, e);
                        }
                    } else {
                        Log.w(TAG, "skip push refresh: bootstrap unavailable action=" + action);
                    }
                    return Unit.INSTANCE;
                }
            });
        } catch (Throwable e) {
            Log.e(TAG, "push bootstrap receiver failed action=" + action, e);
        }
    }
}
