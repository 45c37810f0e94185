package com.jallador.dialogeon

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.jallador.dialogeon.chat.ChatToasts

/** The application: starts call signaling and chat toasts, and counts the started activities. */
class DialogeonApp : Application() {

    companion object {
        @Volatile
        private var startedActivities = 0

        /** True while at least one of the app's activities is started (visible). */
        @JvmStatic
        fun isInForeground(): Boolean = startedActivities > 0
    }

    override fun onCreate() {
        super.onCreate()
        CallSignaling.init(this)
        ChatToasts.start(this)
        DeviceRegistry.flushPendingReleaseIfAny(this)
        // Lifecycle callbacks all run on the main thread, so the counter is only written there.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) { startedActivities++ }
            override fun onActivityStopped(activity: Activity) { startedActivities-- }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
