/*
 * Formats device identity data for debug logs under the DEVICE_FLOW tag. shortOpaque trims long
 * values down to a head and a tail. summarize and summarizeEndpoint build one-line descriptions
 * using it, and log and logSnapshot write those lines prefixed with a bracketed stage.
 */
package com.jallador.dialogeon

import android.content.Context
import android.util.Log

object DeviceDebug {
    const val TAG = "DEVICE_FLOW"

    // Keeps only the head and tail of long values so they can be logged.
    @JvmStatic
    fun shortOpaque(value: String?, head: Int = 10, tail: Int = 4): String {
        val clean = value?.trim().orEmpty()
        if (clean.isBlank()) return ""
        // Values no longer than head + tail + 1 are returned whole. With the defaults, a
        // 15-character value is kept, while a 16-character one keeps only its first 10 and last 4
        // characters.
        if (clean.length <= head + tail + 1) return clean
        return clean.take(head) + "" + clean.takeLast(tail)
    }

    @JvmStatic
    fun summarize(snapshot: DeviceIdentity.Snapshot?): String {
        // A null snapshot gives a fixed placeholder. Null fields inside a snapshot print as empty,
        // and the installation key and device code are shortened.
        if (snapshot == null) return "snapshot=\u2014"
        return buildString {
            append(shortOpaque(snapshot.installationKey))
            append(" gen=")
            append(snapshot.generation)
            append(" serverDeviceId=")
            append(snapshot.serverDeviceId ?: "")
            append(" serverDeviceCode=")
            append(shortOpaque(snapshot.serverDeviceCode))
            append(" sync=")
            append(snapshot.serverLastSyncStatus ?: "")
            append(" syncReason=")
            append(snapshot.serverLastSyncReason ?: "")
            append(" syncUser=")
            append(snapshot.serverLastSyncUserId ?: "")
            append(" seenSrc=")
            append(snapshot.lastSeenSource ?: "")
        }
    }

    @JvmStatic
    fun summarizeCurrent(context: Context): String {
        val appContext = context.applicationContext
        return summarize(DeviceIdentity.getSnapshot(appContext))
    }

    @JvmStatic
    fun summarizeEndpoint(endpointId: Long?, userDeviceId: Long?, deviceCode: String?, installationKey: String?): String {
        // Null ids print as empty, and the device code and installation key are shortened the same
        // way as snapshot fields.
        return "endpointId=${endpointId ?: ""} userDeviceId=${userDeviceId ?: ""} deviceCode=${shortOpaque(deviceCode)} installationKey=${shortOpaque(installationKey)}"
    }

    @JvmStatic
    fun log(stage: String, message: String) {
        Log.d(TAG, "[$stage] $message")
    }

    @JvmStatic
    fun logSnapshot(stage: String, message: String, snapshot: DeviceIdentity.Snapshot?) {
        // The snapshot is summarized even when it is null, so every logSnapshot call writes one
        // line.
        Log.d(TAG, "[$stage] $message :: ${summarize(snapshot)}")
    }
}
