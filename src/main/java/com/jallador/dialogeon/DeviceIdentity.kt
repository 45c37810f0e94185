/*
 * Keeps an identity for each app installation in a private SharedPreferences file. Alongside it
 * are the account the installation was last linked to, what the server last reported about it, and
 * an optional release still to be sent. Every public entry point first runs ensureInitialized,
 * which creates the random key, creation time and generation on first use and can stamp a
 * last-seen time and source. The caller then adds its own fields through an Editor and apply(),
 * and most methods re-read the whole state through getSnapshot to hand it to
 * DeviceDebug.logSnapshot. Stored numbers at or below zero and blank strings are read back as
 * null, so writing an empty value and removing a key look the same to callers.
 */
package com.jallador.dialogeon

import android.content.Context
import android.util.Log
import java.util.UUID

object DeviceIdentity {
    /**
     * Name of the preferences file every method here opens with MODE_PRIVATE. Changing this string
     * makes existing installs start over with a new key and generation 1, because
     * ensureInitialized would find no key.
     */
    private const val PREFS = "dlg_device_identity"
    /**
     * The keys from installation_key through generation are the only ones ensureInitialized
     * writes. The rest are written by the note, mark and rotate methods.
     */
    private const val KEY_INSTALLATION_KEY = "installation_key"
    private const val KEY_CREATED_AT = "created_at"
    private const val KEY_LAST_SEEN_AT = "last_seen_at"
    private const val KEY_LAST_SEEN_SOURCE = "last_seen_source"
    private const val KEY_GENERATION = "generation"
    private const val KEY_LAST_RESET_AT = "last_reset_at"
    /**
     * Account-link fields are set by noteIdentityBound and removed by noteIdentityCleared and
     * rotateInstallationKey. last_logout_at is set when the link is cleared and removed on
     * rotation.
     */
    private const val KEY_LAST_BOUND_USER_ID = "last_bound_user_id"
    private const val KEY_LAST_BOUND_NUMBER = "last_bound_number"
    private const val KEY_LAST_BOUND_AT = "last_bound_at"
    private const val KEY_LAST_LOGOUT_AT = "last_logout_at"
    /**
     * Server fields hold the latest sync outcome. The status is one of the literals synced,
     * released or error, written by the three noteServer methods, and rotation removes all of
     * these fields.
     */
    private const val KEY_SERVER_DEVICE_ID = "server_device_id"
    private const val KEY_SERVER_DEVICE_CODE = "server_device_code"
    private const val KEY_SERVER_LAST_SYNC_AT = "server_last_sync_at"
    private const val KEY_SERVER_LAST_SYNC_STATUS = "server_last_sync_status"
    private const val KEY_SERVER_LAST_SYNC_REASON = "server_last_sync_reason"
    private const val KEY_SERVER_LAST_SYNC_MESSAGE = "server_last_sync_message"
    private const val KEY_SERVER_LAST_SYNC_USER_ID = "server_last_sync_user_id"
    private const val KEY_SERVER_LAST_RELEASE_AT = "server_last_release_at"
    /**
     * Pending-release fields form one record that counts only while its installation key is
     * non-blank. rotateInstallationKey leaves them in place, so a recorded pending release
     * survives a key rotation.
     */
    private const val KEY_PENDING_RELEASE_PLATFORM = "pending_release_platform"
    private const val KEY_PENDING_RELEASE_INSTALLATION_KEY = "pending_release_installation_key"
    private const val KEY_PENDING_RELEASE_REASON = "pending_release_reason"
    private const val KEY_PENDING_RELEASE_AT = "pending_release_at"

    /**
     * Read-only view of everything stored, built only by ensureInitialized. The first four fields
     * are always filled. Each nullable field is null when its stored value is missing, blank after
     * trimming, or a number at or below zero.
     */
    data class Snapshot(
        val installationKey: String,
        val generation: Int,
        val createdAtMs: Long,
        val lastSeenAtMs: Long,
        val lastSeenSource: String?,
        val lastResetAtMs: Long?,
        val lastBoundUserId: String?,
        val lastBoundNumber: String?,
        val lastBoundAtMs: Long?,
        val lastLogoutAtMs: Long?,
        val serverDeviceId: Long?,
        val serverDeviceCode: String?,
        val serverLastSyncAtMs: Long?,
        val serverLastSyncStatus: String?,
        val serverLastSyncReason: String?,
        val serverLastSyncMessage: String?,
        val serverLastSyncUserId: String?,
        val serverLastReleaseAtMs: Long?,
        val pendingReleasePlatform: String?,
        val pendingReleaseInstallationKey: String?,
        val pendingReleaseReason: String?,
        val pendingReleaseAtMs: Long?,
    )

    /**
     * Pending release as returned by getPendingRelease. The platform falls back to android when
     * the stored value is blank, and createdAtMs is null when no positive time was saved.
     */
    data class PendingRelease(
        val platform: String,
        val installationKey: String,
        val reason: String?,
        val createdAtMs: Long?,
    )

    @JvmStatic
    fun getOrCreateInstallationKey(context: Context): String {
        /**
         * Passing a source makes this a touch, so the last-seen time and source are rewritten on
         * every call, not just on first use.
         */
        return ensureInitialized(context.applicationContext, "get_or_create").installationKey
    }

    @JvmStatic
    fun getSnapshot(context: Context): Snapshot {
        // A null source keeps this read-only, except when the key, creation time or generation is
        // missing. In that case the missing values are created and saved.
        return ensureInitialized(context.applicationContext, null)
    }

    @JvmStatic
    fun touch(context: Context, source: String? = null): Snapshot {
        // Only a null source becomes touch. A blank one such as a single space gets past the
        // elvis, is trimmed to null inside ensureInitialized, records nothing, and returns the
        // stored last-seen values.
        return ensureInitialized(context.applicationContext, source ?: "touch")
    }

    @JvmStatic
    fun noteIdentityBound(
        context: Context,
        userId: String?,
        dialogeonNumber: String?,
    ) {
        val appContext = context.applicationContext
        val now = System.currentTimeMillis()
        // Makes sure the key exists and also stamps last-seen with this source. The edit below
        // then overwrites those two fields, so the final last-seen time is the now taken just
        // above.
        ensureInitialized(appContext, "identity_bound")
        // A blank user id or number is stored as null, which SharedPreferences treats as removing
        // that key. So a blank argument erases a previously bound value instead of keeping it.
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_LAST_SEEN_AT, now)
            .putString(KEY_LAST_SEEN_SOURCE, "identity_bound")
            .putString(KEY_LAST_BOUND_USER_ID, userId?.trim()?.ifBlank { null })
            .putString(KEY_LAST_BOUND_NUMBER, dialogeonNumber?.trim()?.ifBlank { null })
            .putLong(KEY_LAST_BOUND_AT, now)
            .apply()
        // apply() has already updated the in-memory copy, so this getSnapshot includes the fields
        // just written even if the disk write is still pending. The raw, untrimmed arguments are
        // logged, with an em dash for null.
        DeviceDebug.logSnapshot(
            "identity_bound",
            "userId=${userId ?: "—"} number=${dialogeonNumber ?: "—"}",
            getSnapshot(appContext),
        )
    }

    @JvmStatic
    fun markPendingRelease(
        context: Context,
        platform: String,
        installationKey: String,
        reason: String? = null,
    ) {
        val appContext = context.applicationContext
        // Example: platform "  " becomes android, and installationKey " abc " becomes abc. An
        // all-blank key returns at once, before ensureInitialized, so nothing is written or
        // logged.
        val cleanPlatform = platform.trim().ifBlank { "android" }
        val cleanInstallationKey = installationKey.trim()
        if (cleanInstallationKey.isBlank()) return
        val now = System.currentTimeMillis()
        ensureInitialized(appContext, "pending_release_mark")
        // There is only one pending-release slot, and this overwrites it as a whole. A null reason
        // clears an earlier reason rather than keeping it.
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PENDING_RELEASE_PLATFORM, cleanPlatform)
            .putString(KEY_PENDING_RELEASE_INSTALLATION_KEY, cleanInstallationKey)
            .putString(KEY_PENDING_RELEASE_REASON, reason?.trim()?.ifBlank { null })
            .putLong(KEY_PENDING_RELEASE_AT, now)
            .apply()
        DeviceDebug.logSnapshot(
            "pending_release_marked",
            "platform=${cleanPlatform} installationKey=${DeviceDebug.shortOpaque(cleanInstallationKey)} reason=${reason ?: "—"}",
            getSnapshot(appContext),
        )
    }

    @JvmStatic
    fun getPendingRelease(context: Context): PendingRelease? {
        val appContext = context.applicationContext
        ensureInitialized(appContext, null)
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The key alone decides whether a record exists. A platform, reason or time left over
        // without a key is ignored, and null is returned.
        val installationKey = prefs.getString(KEY_PENDING_RELEASE_INSTALLATION_KEY, null)?.trim().orEmpty()
        if (installationKey.isBlank()) return null
        return PendingRelease(
            platform = prefs.getString(KEY_PENDING_RELEASE_PLATFORM, null)?.trim().orEmpty().ifBlank { "android" },
            installationKey = installationKey,
            reason = prefs.getString(KEY_PENDING_RELEASE_REASON, null)?.trim()?.ifBlank { null },
            createdAtMs = prefs.getLong(KEY_PENDING_RELEASE_AT, 0L).takeIf { it > 0L },
        )
    }

    @JvmStatic
    fun clearPendingRelease(context: Context) {
        val appContext = context.applicationContext
        ensureInitialized(appContext, "pending_release_clear")
        // Removes only the four pending-release keys; identity, account and server fields stay.
        // ensureInitialized above records pending_release_clear as the last-seen source even when
        // there was nothing to clear.
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_PENDING_RELEASE_PLATFORM)
            .remove(KEY_PENDING_RELEASE_INSTALLATION_KEY)
            .remove(KEY_PENDING_RELEASE_REASON)
            .remove(KEY_PENDING_RELEASE_AT)
            .apply()
        DeviceDebug.logSnapshot("pending_release_cleared", "pending release removed", getSnapshot(appContext))
    }

    @JvmStatic
    fun noteIdentityCleared(context: Context) {
        val appContext = context.applicationContext
        val now = System.currentTimeMillis()
        ensureInitialized(appContext, "identity_cleared")
        // Unlike rotation, this keeps the installation key, generation and all server fields and
        // removes only the account link. The logout time gets the same now as last-seen.
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_LAST_SEEN_AT, now)
            .putString(KEY_LAST_SEEN_SOURCE, "identity_cleared")
            .remove(KEY_LAST_BOUND_USER_ID)
            .remove(KEY_LAST_BOUND_NUMBER)
            .remove(KEY_LAST_BOUND_AT)
            .putLong(KEY_LAST_LOGOUT_AT, now)
            .apply()
        DeviceDebug.logSnapshot("identity_cleared", "account link removed", getSnapshot(appContext))
    }

    @JvmStatic
    fun noteServerDeviceSynced(
        context: Context,
        deviceId: Long?,
        deviceCode: String?,
        userId: String?,
        reason: String?,
        message: String? = null,
    ) {
        val appContext = context.applicationContext
        val now = System.currentTimeMillis()
        ensureInitialized(appContext, "server_device_synced")
        // A missing or blank reason, message or user id is written as null and so removes the
        // earlier value. Each sync fully replaces the previous values of these fields.
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_LAST_SEEN_AT, now)
            .putString(KEY_LAST_SEEN_SOURCE, "server_device_synced")
            .putLong(KEY_SERVER_LAST_SYNC_AT, now)
            .putString(KEY_SERVER_LAST_SYNC_STATUS, "synced")
            .putString(KEY_SERVER_LAST_SYNC_REASON, reason?.trim()?.ifBlank { null })
            .putString(KEY_SERVER_LAST_SYNC_MESSAGE, message?.trim()?.ifBlank { null })
            .putString(KEY_SERVER_LAST_SYNC_USER_ID, userId?.trim()?.ifBlank { null })
            .apply {
                // The outer apply is Kotlin's scope function on the Editor, and the bare apply()
                // inside resolves to Editor.apply, which saves the edit. A deviceId of null, 0 or
                // below removes the stored id; for example, 0 after a stored 42 leaves
                // serverDeviceId null. A null or blank code likewise removes the stored code, and
                // a kept code is trimmed.
                if (deviceId != null && deviceId > 0L) putLong(KEY_SERVER_DEVICE_ID, deviceId) else remove(KEY_SERVER_DEVICE_ID)
                if (!deviceCode.isNullOrBlank()) putString(KEY_SERVER_DEVICE_CODE, deviceCode.trim()) else remove(KEY_SERVER_DEVICE_CODE)
                apply()
            }
        DeviceDebug.logSnapshot(
            "server_synced",
            "deviceId=${deviceId ?: "—"} deviceCode=${DeviceDebug.shortOpaque(deviceCode)} userId=${userId ?: "—"} reason=${reason ?: "—"} message=${message ?: "—"}",
            getSnapshot(appContext),
        )
    }

    @JvmStatic
    fun noteServerDeviceReleased(
        context: Context,
        deviceId: Long?,
        deviceCode: String?,
        reason: String?,
        message: String? = null,
    ) {
        val appContext = context.applicationContext
        val now = System.currentTimeMillis()
        ensureInitialized(appContext, "server_device_released")
        // Sets status to released, removes the sync user id and stamps the release time. The
        // device id and code follow the same keep-if-valid rule as a sync, so passing null clears
        // them.
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_LAST_SEEN_AT, now)
            .putString(KEY_LAST_SEEN_SOURCE, "server_device_released")
            .putLong(KEY_SERVER_LAST_SYNC_AT, now)
            .putString(KEY_SERVER_LAST_SYNC_STATUS, "released")
            .putString(KEY_SERVER_LAST_SYNC_REASON, reason?.trim()?.ifBlank { null })
            .putString(KEY_SERVER_LAST_SYNC_MESSAGE, message?.trim()?.ifBlank { null })
            .remove(KEY_SERVER_LAST_SYNC_USER_ID)
            .putLong(KEY_SERVER_LAST_RELEASE_AT, now)
            .apply {
                if (deviceId != null && deviceId > 0L) putLong(KEY_SERVER_DEVICE_ID, deviceId) else remove(KEY_SERVER_DEVICE_ID)
                if (!deviceCode.isNullOrBlank()) putString(KEY_SERVER_DEVICE_CODE, deviceCode.trim()) else remove(KEY_SERVER_DEVICE_CODE)
                apply()
            }
        DeviceDebug.logSnapshot(
            "server_released",
            "deviceId=${deviceId ?: "—"} deviceCode=${DeviceDebug.shortOpaque(deviceCode)} reason=${reason ?: "—"} message=${message ?: "—"}",
            getSnapshot(appContext),
        )
    }

    @JvmStatic
    fun noteServerDeviceSyncFailed(
        context: Context,
        reason: String?,
        message: String?,
    ) {
        val appContext = context.applicationContext
        val now = System.currentTimeMillis()
        ensureInitialized(appContext, "server_device_sync_failed")
        // A failure updates only status, time, reason and message. The device id, code, sync user
        // id and release time from the last success stay as they were, so a snapshot can show
        // status error next to an older device id.
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_LAST_SEEN_AT, now)
            .putString(KEY_LAST_SEEN_SOURCE, "server_device_sync_failed")
            .putLong(KEY_SERVER_LAST_SYNC_AT, now)
            .putString(KEY_SERVER_LAST_SYNC_STATUS, "error")
            .putString(KEY_SERVER_LAST_SYNC_REASON, reason?.trim()?.ifBlank { null })
            .putString(KEY_SERVER_LAST_SYNC_MESSAGE, message?.trim()?.ifBlank { null })
            .apply()
        DeviceDebug.logSnapshot(
            "server_sync_failed",
            "reason=${reason ?: "—"} message=${message ?: "—"}",
            getSnapshot(appContext),
        )
    }

    /** Replaces the installation key with a fresh one and drops all account and server binding state. */
    @JvmStatic
    fun rotateInstallationKey(context: Context, source: String? = null): Snapshot {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Normalizes first, so generation is at least 1 and the before snapshot logged below is
        // complete. The null source means this read records no touch.
        val before = ensureInitialized(appContext, null)
        val now = System.currentTimeMillis()
        // ensureInitialized already guarantees a generation of at least 1, so the fallback is only
        // a guard. For example, generation 3 becomes 4, and a first rotation on a fresh install
        // goes from 1 to 2.
        val nextGeneration = (before.generation.takeIf { it > 0 } ?: 1) + 1
        val newInstallationKey = generateInstallationKey()
        DeviceDebug.logSnapshot("rotation_before", "source=${source ?: "—"}", before)
        // One edit swaps in the new key, resets created_at to now and stamps last_reset_at, then
        // removes every account and server field. Pending-release keys are untouched, and a null
        // or blank source is stored as rotation.
        prefs.edit()
            .putString(KEY_INSTALLATION_KEY, newInstallationKey)
            .putLong(KEY_CREATED_AT, now)
            .putLong(KEY_LAST_SEEN_AT, now)
            .putString(KEY_LAST_SEEN_SOURCE, source?.trim()?.ifBlank { null } ?: "rotation")
            .putInt(KEY_GENERATION, nextGeneration)
            .putLong(KEY_LAST_RESET_AT, now)
            .remove(KEY_LAST_BOUND_USER_ID)
            .remove(KEY_LAST_BOUND_NUMBER)
            .remove(KEY_LAST_BOUND_AT)
            .remove(KEY_LAST_LOGOUT_AT)
            .remove(KEY_SERVER_DEVICE_ID)
            .remove(KEY_SERVER_DEVICE_CODE)
            .remove(KEY_SERVER_LAST_SYNC_AT)
            .remove(KEY_SERVER_LAST_SYNC_STATUS)
            .remove(KEY_SERVER_LAST_SYNC_REASON)
            .remove(KEY_SERVER_LAST_SYNC_MESSAGE)
            .remove(KEY_SERVER_LAST_SYNC_USER_ID)
            .remove(KEY_SERVER_LAST_RELEASE_AT)
            .apply()
        // Re-reads after the write. With a null source and every core field present, this call
        // writes nothing, so the returned snapshot shows exactly the rotated state.
        val after = ensureInitialized(appContext, null)
        DeviceDebug.logSnapshot("rotation_after", "source=${source ?: "—"}", after)
        return after
    }

    /** Fills in missing identity fields and, when a source is given, records it as the last touch. */
    private fun ensureInitialized(context: Context, source: String?): Snapshot {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var installationKey = prefs.getString(KEY_INSTALLATION_KEY, null)?.trim().orEmpty()
        val now = System.currentTimeMillis()
        var createdAtMs = prefs.getLong(KEY_CREATED_AT, 0L)
        var generation = prefs.getInt(KEY_GENERATION, 0)
        var shouldPersist = false

        // A blank key, or a number at or below zero, counts as missing. Each missing field is
        // filled on its own, so a file with a key but no created_at keeps its key and only gains a
        // time.
        if (installationKey.isBlank()) {
            installationKey = generateInstallationKey()
            shouldPersist = true
        }
        if (createdAtMs <= 0L) {
            createdAtMs = now
            shouldPersist = true
        }
        if (generation <= 0) {
            generation = 1
            shouldPersist = true
        }

        val effectiveSource = source?.trim()?.ifBlank { null }
        // With no source, last-seen is the stored value, or the creation time if no positive value
        // is stored; a brand-new install therefore reports lastSeenAtMs equal to createdAtMs. With
        // a source, last-seen is now.
        val effectiveSeenAt = if (effectiveSource == null) {
            prefs.getLong(KEY_LAST_SEEN_AT, 0L).takeIf { it > 0L } ?: createdAtMs
        } else {
            now
        }
        val effectiveSeenSource = if (effectiveSource != null) {
            effectiveSource
        } else {
            prefs.getString(KEY_LAST_SEEN_SOURCE, null)?.trim()?.ifBlank { null }
        }

        // All five core fields are rewritten together when anything was missing or a touch was
        // requested; otherwise nothing is written, so plain reads never change the file. Without a
        // source, the stored last-seen source is carried over unchanged.
        if (shouldPersist || effectiveSource != null) {
            prefs.edit()
                .putString(KEY_INSTALLATION_KEY, installationKey)
                .putLong(KEY_CREATED_AT, createdAtMs)
                .putLong(KEY_LAST_SEEN_AT, effectiveSeenAt)
                .putString(KEY_LAST_SEEN_SOURCE, effectiveSeenSource)
                .putInt(KEY_GENERATION, generation)
                .apply()
            // Creation takes precedence over touch in the log. A first call with a source logs
            // installation_created with that source, and init marks a first call without one.
            if (shouldPersist) {
                Log.d(
                    "DEVICE_FLOW",
                    "[installation_created] key=${DeviceDebug.shortOpaque(installationKey)} generation=$generation source=${effectiveSource ?: "init"}",
                )
            } else if (effectiveSource != null) {
                Log.d(
                    "DEVICE_FLOW",
                    "[installation_touch] source=$effectiveSource key=${DeviceDebug.shortOpaque(installationKey)} generation=$generation",
                )
            }
        }

        // Every field from here on is only read, never written, under the same rules as Snapshot:
        // numbers at or below zero and blank strings become null.
        val lastResetAtMs = prefs.getLong(KEY_LAST_RESET_AT, 0L).takeIf { it > 0L }
        val lastBoundUserId = prefs.getString(KEY_LAST_BOUND_USER_ID, null)?.trim()?.ifBlank { null }
        val lastBoundNumber = prefs.getString(KEY_LAST_BOUND_NUMBER, null)?.trim()?.ifBlank { null }
        val lastBoundAtMs = prefs.getLong(KEY_LAST_BOUND_AT, 0L).takeIf { it > 0L }
        val lastLogoutAtMs = prefs.getLong(KEY_LAST_LOGOUT_AT, 0L).takeIf { it > 0L }
        val serverDeviceId = prefs.getLong(KEY_SERVER_DEVICE_ID, 0L).takeIf { it > 0L }
        val serverDeviceCode = prefs.getString(KEY_SERVER_DEVICE_CODE, null)?.trim()?.ifBlank { null }
        val serverLastSyncAtMs = prefs.getLong(KEY_SERVER_LAST_SYNC_AT, 0L).takeIf { it > 0L }
        val serverLastSyncStatus = prefs.getString(KEY_SERVER_LAST_SYNC_STATUS, null)?.trim()?.ifBlank { null }
        val serverLastSyncReason = prefs.getString(KEY_SERVER_LAST_SYNC_REASON, null)?.trim()?.ifBlank { null }
        val serverLastSyncMessage = prefs.getString(KEY_SERVER_LAST_SYNC_MESSAGE, null)?.trim()?.ifBlank { null }
        val serverLastSyncUserId = prefs.getString(KEY_SERVER_LAST_SYNC_USER_ID, null)?.trim()?.ifBlank { null }
        val serverLastReleaseAtMs = prefs.getLong(KEY_SERVER_LAST_RELEASE_AT, 0L).takeIf { it > 0L }
        val pendingReleasePlatform = prefs.getString(KEY_PENDING_RELEASE_PLATFORM, null)?.trim()?.ifBlank { null }
        val pendingReleaseInstallationKey = prefs.getString(KEY_PENDING_RELEASE_INSTALLATION_KEY, null)?.trim()?.ifBlank { null }
        val pendingReleaseReason = prefs.getString(KEY_PENDING_RELEASE_REASON, null)?.trim()?.ifBlank { null }
        val pendingReleaseAtMs = prefs.getLong(KEY_PENDING_RELEASE_AT, 0L).takeIf { it > 0L }

        return Snapshot(
            installationKey = installationKey,
            generation = generation,
            createdAtMs = createdAtMs,
            lastSeenAtMs = effectiveSeenAt,
            lastSeenSource = effectiveSeenSource,
            lastResetAtMs = lastResetAtMs,
            lastBoundUserId = lastBoundUserId,
            lastBoundNumber = lastBoundNumber,
            lastBoundAtMs = lastBoundAtMs,
            lastLogoutAtMs = lastLogoutAtMs,
            serverDeviceId = serverDeviceId,
            serverDeviceCode = serverDeviceCode,
            serverLastSyncAtMs = serverLastSyncAtMs,
            serverLastSyncStatus = serverLastSyncStatus,
            serverLastSyncReason = serverLastSyncReason,
            serverLastSyncMessage = serverLastSyncMessage,
            serverLastSyncUserId = serverLastSyncUserId,
            serverLastReleaseAtMs = serverLastReleaseAtMs,
            pendingReleasePlatform = pendingReleasePlatform,
            pendingReleaseInstallationKey = pendingReleaseInstallationKey,
            pendingReleaseReason = pendingReleaseReason,
            pendingReleaseAtMs = pendingReleaseAtMs,
        )
    }

    private fun generateInstallationKey(): String {
        // Produces inst-android- followed by the 32 hex digits of a random UUID with its dashes
        // stripped. Uniqueness rests on UUID.randomUUID, and the new key is not checked against
        // earlier keys.
        return "inst-android-" + UUID.randomUUID().toString().replace("-", "")
    }
}
