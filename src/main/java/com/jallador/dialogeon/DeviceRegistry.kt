/*
 * Registers this app installation with the backend for the signed-in server user, releases it,
 * replays a stored pending release, and resets it by rotating the installation key. Each network
 * step goes through BackendApi with a callback, records the outcome in DeviceIdentity, logs a
 * DeviceDebug snapshot and then reports to an optional Completion. Sync requests share
 * lock-guarded state, so concurrent syncs for the same user join one running request and all
 * receive its outcome. resetInstallation chains release, key rotation and re-sync in that order,
 * each step starting only after the previous one reports.
 */
package com.jallador.dialogeon

import android.content.Context
import android.os.Build
import android.util.Log

object DeviceRegistry {

    private const val TAG = "DEVICE_REG"
    /**
     * Window after a successful sync of the same user in which a new request is answered without a
     * network call. For example, a sync at 100_000 ms makes a request at 110_000 ms throttled
     * (10_000 < 15_000), but a request at 116_000 ms is sent.
     */
    private const val SYNC_THROTTLE_MS = 15_000L

    /**
     * Receives the outcome of an operation. Being a fun interface, it can be written as a lambda,
     * as resetInstallation does.
     */
    fun interface Completion {
        fun onDone(ok: Boolean)
    }

    /**
     * Guards pendingSyncCompletions, syncInFlight and syncInFlightUserId together, so the check
     * for a running sync and the claim of it happen as one step.
     */
    private val syncLock = Any()
    /**
     * Entries may be null when a caller passed no completion; they are skipped with ?. when the
     * list is drained.
     */
    private val pendingSyncCompletions = mutableListOf<Completion?>()

    @Volatile
    private var syncInFlight = false

    /**
     * Only requests for this same user id join the running sync; requests for another user start
     * their own request.
     */
    @Volatile
    private var syncInFlightUserId: String? = null

    @JvmStatic
    fun syncIfPossible(context: Context, reason: String, completion: Completion? = null): Boolean {
        val appCtx = context.applicationContext
        // Without a server user id nothing is sent; the completion is told false straight away.
        if (!UserIdentity.hasServerUserId(appCtx)) {
            DeviceDebug.logSnapshot(
                stage = "sync_skip",
                message = "reason=$reason skip=no_server_user",
                snapshot = DeviceIdentity.getSnapshot(appCtx)
            )
            completion?.onDone(false)
            return false
        }

        val snapshot = DeviceIdentity.getSnapshot(appCtx)
        val userId = UserIdentity.getUserId(appCtx)
        val now = System.currentTimeMillis()
        DeviceDebug.logSnapshot("sync_request", "reason=$reason userId=$userId", snapshot)

        // Skip the request if the same user was synced successfully a moment ago.
        if (snapshot.serverLastSyncStatus == "synced" &&
            snapshot.serverLastSyncUserId == userId &&
            snapshot.serverLastSyncAtMs != null &&
            now - snapshot.serverLastSyncAtMs < SYNC_THROTTLE_MS
        ) {
            // A throttled request reports success even though no request was made, relying on the
            // recent synced status.
            DeviceDebug.logSnapshot("sync_throttled", "reason=$reason userId=$userId", snapshot)
            completion?.onDone(true)
            return true
        }

        synchronized(syncLock) {
            // A sync for this user is already running: wait for its result instead of starting another.
            if (syncInFlight && syncInFlightUserId == userId) {
                pendingSyncCompletions.add(completion)
                DeviceDebug.logSnapshot("sync_join_inflight", "reason=$reason userId=$userId", snapshot)
                return true
            }
            syncInFlight = true
            syncInFlightUserId = userId
            // The starter's own completion goes into the same list, so it is notified together
            // with any joiners.
            pendingSyncCompletions.add(completion)
        }

        BackendApi.syncInstallationDevice(
            context = appCtx,
            reason = reason,
            callback = object : BackendApi.Callback<BackendApi.DeviceSyncResult> {
                override fun onResult(result: BackendApi.DeviceSyncResult?, error: Throwable?) {
                    // The list is copied and cleared and the in-flight flags are reset under the
                    // lock, but completions run outside it. A completion that starts a new sync
                    // therefore sees no sync in flight and is not added to the list being
                    // iterated.
                    val completions = synchronized(syncLock) {
                        val copy = pendingSyncCompletions.toList()
                        pendingSyncCompletions.clear()
                        syncInFlight = false
                        syncInFlightUserId = null
                        copy
                    }

                    // Success is decided only by a non-null result; any error passed along with it
                    // is ignored.
                    if (result != null) {
                        DeviceIdentity.noteServerDeviceSynced(
                            context = appCtx,
                            deviceId = result.deviceId,
                            deviceCode = result.deviceCode,
                            userId = result.userId ?: userId,
                            reason = reason,
                            message = result.message
                        )
                        DeviceDebug.logSnapshot(
                            "sync_ok",
                            "reason=$reason resultDeviceId=${result.deviceId ?: "—"} resultDeviceCode=${DeviceDebug.shortOpaque(result.deviceCode)} resultUserId=${result.userId ?: "—"} message=${result.message ?: "—"}",
                            DeviceIdentity.getSnapshot(appCtx)
                        )
                        completions.forEach { it?.onDone(true) }
                    } else {
                        // error may be null here, in which case a null message is recorded.
                        DeviceIdentity.noteServerDeviceSyncFailed(appCtx, reason, error?.message)
                        Log.e(
                            "DEVICE_FLOW",
                            "[sync_failed] reason=$reason :: ${DeviceDebug.summarize(DeviceIdentity.getSnapshot(appCtx))}",
                            error
                        )
                        completions.forEach { it?.onDone(false) }
                    }
                }
            }
        )
        return true
    }

    /**
     * Releases a given installation key rather than the current one. A failure leaves any stored
     * pending release in place, so flushPendingReleaseIfAny can retry it later.
     */
    @JvmStatic
    fun releaseSpecificIfPossible(
        context: Context,
        platform: String,
        installationKey: String,
        reason: String,
        completion: Completion? = null
    ): Boolean {
        val appCtx = context.applicationContext
        // A blank platform defaults to "android"; for example, "  " becomes "android".
        val safePlatform = platform.trim().ifBlank { "android" }
        val safeInstallationKey = installationKey.trim()
        if (safeInstallationKey.isBlank()) {
            completion?.onDone(false)
            return false
        }
        BackendApi.releaseSpecificInstallationDevice(
            context = appCtx,
            platform = safePlatform,
            installationKey = safeInstallationKey,
            reason = reason,
            callback = object : BackendApi.Callback<BackendApi.DeviceSyncResult> {
                override fun onResult(result: BackendApi.DeviceSyncResult?, error: Throwable?) {
                    // Only a null result together with a non-null error counts as failure; a null
                    // result with a null error takes the success branch.
                    if (result == null && error != null) {
                        DeviceIdentity.noteServerDeviceSyncFailed(appCtx, reason, error.message)
                        Log.e(
                            "DEVICE_FLOW",
                            "[release_specific_failed] reason=$reason platform=$safePlatform installationKey=${DeviceDebug.shortOpaque(safeInstallationKey)} :: ${DeviceDebug.summarize(DeviceIdentity.getSnapshot(appCtx))}",
                            error
                        )
                        completion?.onDone(false)
                    } else {
                        val currentInstallationKey =
                            DeviceIdentity.getSnapshot(appCtx).installationKey
                        // Local identity is marked released only if the released key is still the
                        // current one. Releasing an older key, for example after a rotation,
                        // leaves the current identity alone.
                        if (currentInstallationKey == safeInstallationKey) {
                            DeviceIdentity.noteServerDeviceReleased(
                                context = appCtx,
                                deviceId = result?.deviceId,
                                deviceCode = result?.deviceCode,
                                reason = reason,
                                message = result?.message
                            )
                        }
                        // The pending release is cleared on every success, whether or not the key
                        // matched the current one.
                        DeviceIdentity.clearPendingRelease(appCtx)
                        DeviceDebug.logSnapshot(
                            "release_specific_ok",
                            "reason=$reason platform=$safePlatform installationKey=${DeviceDebug.shortOpaque(safeInstallationKey)}",
                            DeviceIdentity.getSnapshot(appCtx)
                        )
                        completion?.onDone(true)
                    }
                }
            }
        )
        return true
    }

    /**
     * Replays a release that DeviceIdentity stored earlier, passing its platform and key to
     * releaseSpecificIfPossible.
     */
    @JvmStatic
    fun flushPendingReleaseIfAny(
        context: Context,
        reason: String = "startup",
        completion: Completion? = null
    ): Boolean {
        val appCtx = context.applicationContext
        val pending = DeviceIdentity.getPendingRelease(appCtx)
        // With nothing pending, the completion is told false and no request is made.
        if (pending == null) {
            completion?.onDone(false)
            return false
        }
        DeviceDebug.logSnapshot(
            "pending_release_flush",
            "reason=$reason pendingPlatform=${pending.platform} pendingInstallationKey=${DeviceDebug.shortOpaque(pending.installationKey)} pendingReason=${pending.reason ?: "—"}",
            DeviceIdentity.getSnapshot(appCtx)
        )
        // The reasons are joined. For example, "startup" with a pending reason "logout" gives
        // "startup_logout", and a null pending reason gives "startup_release".
        return releaseSpecificIfPossible(
            context = appCtx,
            platform = pending.platform,
            installationKey = pending.installationKey,
            reason = "${reason}_${pending.reason ?: "release"}",
            completion = completion
        )
    }

    /**
     * Releases the current installation. It has the same failure rule as
     * releaseSpecificIfPossible, but records the release without comparing keys.
     */
    @JvmStatic
    fun releaseIfPossible(context: Context, reason: String, completion: Completion? = null): Boolean {
        val appCtx = context.applicationContext
        val snapshot = DeviceIdentity.getSnapshot(appCtx)
        DeviceDebug.logSnapshot("release_request", "reason=$reason", snapshot)
        // A blank installation key means there is nothing to release, so no request is sent.
        if (snapshot.installationKey.isBlank()) {
            completion?.onDone(false)
            return false
        }
        BackendApi.releaseInstallationDevice(
            context = appCtx,
            reason = reason,
            callback = object : BackendApi.Callback<BackendApi.DeviceSyncResult> {
                override fun onResult(result: BackendApi.DeviceSyncResult?, error: Throwable?) {
                    if (result == null && error != null) {
                        DeviceIdentity.noteServerDeviceSyncFailed(appCtx, reason, error.message)
                        Log.e(
                            "DEVICE_FLOW",
                            "[release_failed] reason=$reason :: ${DeviceDebug.summarize(DeviceIdentity.getSnapshot(appCtx))}",
                            error
                        )
                        completion?.onDone(false)
                    } else {
                        DeviceIdentity.noteServerDeviceReleased(
                            context = appCtx,
                            deviceId = result?.deviceId,
                            deviceCode = result?.deviceCode,
                            reason = reason,
                            message = result?.message
                        )
                        DeviceDebug.logSnapshot(
                            "release_ok",
                            "reason=$reason resultDeviceId=${result?.deviceId ?: "—"} resultDeviceCode=${DeviceDebug.shortOpaque(result?.deviceCode)} message=${result?.message ?: "—"}",
                            DeviceIdentity.getSnapshot(appCtx)
                        )
                        completion?.onDone(true)
                    }
                }
            }
        )
        return true
    }

    /**
     * The completion receives the re-sync outcome, or true when there is no server user to sync
     * for.
     */
    @JvmStatic
    fun resetInstallation(context: Context, reason: String, completion: Completion? = null) {
        val appCtx = context.applicationContext
        DeviceDebug.logSnapshot("reset_begin", "reason=$reason", DeviceIdentity.getSnapshot(appCtx))

        // Rotates the key, then re-syncs with a "_resync" suffix when a server user exists. For
        // example, "user_reset" becomes "user_reset_resync".
        fun rotateAndMaybeSync() {
            val snapshotAfterRotate = DeviceIdentity.rotateInstallationKey(appCtx, reason)
            DeviceDebug.logSnapshot(
                "reset_rotated",
                "reason=$reason",
                snapshotAfterRotate
            )
            // The server user is checked again after rotation, since the release callback runs
            // later.
            if (UserIdentity.hasServerUserId(appCtx)) {
                syncIfPossible(appCtx, reason + "_resync", completion)
            } else {
                completion?.onDone(true)
            }
        }

        // Release the old installation first (whatever its outcome), then rotate the key.
        if (UserIdentity.hasServerUserId(appCtx)) {
            // The release outcome is ignored (_), so rotation proceeds even if the release failed.
            // It also proceeds when releaseIfPossible answers false at once because the key is
            // blank.
            releaseIfPossible(
                context = appCtx,
                reason = reason + "_release",
                completion = Completion { _ ->
                    rotateAndMaybeSync()
                }
            )
            // Returning here keeps the key from being rotated a second time, since rotation
            // already happens inside the release completion.
            return
        }

        rotateAndMaybeSync()
    }

    /**
     * For example, it yields "Android 14 (SDK 34)", and uses "?" in place of the release when
     * Build.VERSION.RELEASE is null.
     */
    @JvmStatic
    fun buildOsVersionLabel(): String {
        val release = Build.VERSION.RELEASE ?: "?"
        return "Android $release (SDK ${android.os.Build.VERSION.SDK_INT})"
    }
}
