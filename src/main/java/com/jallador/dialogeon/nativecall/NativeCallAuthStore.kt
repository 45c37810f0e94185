/*
 * Persists one user's call binding in a private SharedPreferences file and rebuilds it as a
 * Binding. cacheBindResult writes a full record from a bind response. updatePushRegistration
 * overlays only the usable ids returned by push registration, and savePushToken stores the token
 * under its own key. getBinding reads everything back, turning 0 and blank values into null, and
 * clearBinding removes every key, the token included. Every write uses apply(), so readers in this
 * process see the new values at once while the disk write finishes later.
 */
package com.jallador.dialogeon.nativecall

import android.content.Context
import org.json.JSONObject

object NativeCallAuthStore {

    data class Binding(
        val userId: Long,
        val dialogeonNumber: String?,
        val displayName: String?,
        val userDeviceId: Long?,
        val deviceCode: String?,
        val installationKey: String?,
        val endpointId: Long?,
        val pushToken: String?,
        val lastBoundAtMs: Long?
    ) {
        /**
         * A Binding from getBinding always has a positive userId, so in practice this check turns
         * on the installation key being present.
         */
        val isBound: Boolean
            get() = userId > 0L && !installationKey.isNullOrBlank()

        /**
         * Compares the trimmed text with the decimal userId. For userId 42, " 42 " matches, but
         * "042" and blank or null input do not.
         */
        fun matchesCalleeUserId(calleeUserId: String?): Boolean {
            val normalized = calleeUserId?.trim().orEmpty()
            return normalized.isNotBlank() && normalized == userId.toString()
        }
    }

    private const val PREFS = "dlg_native_call_auth"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_DIALOGEON_NUMBER = "dialogeon_number"
    private const val KEY_DISPLAY_NAME = "display_name"
    private const val KEY_USER_DEVICE_ID = "user_device_id"
    private const val KEY_DEVICE_CODE = "device_code"
    private const val KEY_INSTALLATION_KEY = "installation_key"
    private const val KEY_ENDPOINT_ID = "endpoint_id"
    private const val KEY_PUSH_TOKEN = "push_token"
    private const val KEY_LAST_BOUND_AT = "last_bound_at"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @JvmStatic
    fun savePushToken(context: Context, token: String?) {
        val normalized = token?.trim().orEmpty()
        // A blank or null token is ignored, so it never clears a token that is already stored.
        if (normalized.isBlank()) return
        prefs(context).edit().putString(KEY_PUSH_TOKEN, normalized).apply()
    }

    @JvmStatic
    fun getPushToken(context: Context): String? {
        return prefs(context).getString(KEY_PUSH_TOKEN, null)?.trim()?.ifBlank { null }
    }

    @JvmStatic
    fun cacheBindResult(context: Context, jsonString: String?) {
        val raw = jsonString?.trim().orEmpty()
        if (raw.isBlank()) return
        // Malformed JSON is dropped silently and leaves the stored binding unchanged.
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return
        val binding = json.optJSONObject("binding") ?: json
        // The id from "binding" wins, and "requestedUserId" is the fallback. A key that is present
        // but not numeric gives 0 and ends the call below.
        val userId = when {
            binding.has("userId") -> binding.optLong("userId", 0L)
            json.has("requestedUserId") -> json.optLong("requestedUserId", 0L)
            else -> 0L
        }
        if (userId <= 0L) return

        // optString returns "" for a missing key, so the binding's value is used first and the
        // requested value fills in when it is blank.
        val dialogeonNumber = firstNonBlank(
            binding.optString("dialogeonNumber"),
            json.optString("requestedDialogeonNumber")
        )
        val displayName = firstNonBlank(
            binding.optString("displayName"),
            json.optString("requestedDisplayName")
        )
        val userDeviceId = binding.optLong("userDeviceId", 0L).takeIf { it > 0L }
        val deviceCode = if (binding.isNull("deviceCode")) null else binding.optString("deviceCode").trim().ifBlank { null }
        val installationKey = if (binding.isNull("installationKey")) null else binding.optString("installationKey").trim().ifBlank { null }
        val endpointId = binding.optLong("endpointId", 0L).takeIf { it > 0L }
        val lastBoundAt = System.currentTimeMillis()

        // Every binding key is overwritten, so null ids are stored as 0 and null strings remove
        // their keys. Values from an earlier bind do not survive, although the push token is left
        // alone.
        prefs(context).edit()
            .putLong(KEY_USER_ID, userId)
            .putString(KEY_DIALOGEON_NUMBER, dialogeonNumber)
            .putString(KEY_DISPLAY_NAME, displayName)
            .putLong(KEY_USER_DEVICE_ID, userDeviceId ?: 0L)
            .putString(KEY_DEVICE_CODE, deviceCode)
            .putString(KEY_INSTALLATION_KEY, installationKey)
            .putLong(KEY_ENDPOINT_ID, endpointId ?: 0L)
            .putLong(KEY_LAST_BOUND_AT, lastBoundAt)
            .apply()
    }

    @JvmStatic
    fun updatePushRegistration(
        context: Context,
        endpointId: Long?,
        userDeviceId: Long?,
        deviceCode: String?,
        installationKey: String?
    ) {
        val prefs = prefs(context)
        prefs.edit().apply {
            // Only positive ids and non-blank strings are written. A null or 0 here keeps the
            // existing value instead of clearing it, unlike cacheBindResult.
            if (endpointId != null && endpointId > 0L) putLong(KEY_ENDPOINT_ID, endpointId)
            if (userDeviceId != null && userDeviceId > 0L) putLong(KEY_USER_DEVICE_ID, userDeviceId)
            if (!deviceCode.isNullOrBlank()) putString(KEY_DEVICE_CODE, deviceCode.trim())
            if (!installationKey.isNullOrBlank()) putString(KEY_INSTALLATION_KEY, installationKey.trim())
        }.apply()
    }

    @JvmStatic
    fun getBinding(context: Context): Binding? {
        val prefs = prefs(context)
        val userId = prefs.getLong(KEY_USER_ID, 0L)
        // Without a positive user id nothing counts as bound, even if other keys are still stored.
        if (userId <= 0L) return null
        return Binding(
            userId = userId,
            dialogeonNumber = prefs.getString(KEY_DIALOGEON_NUMBER, null)?.trim()?.ifBlank { null },
            displayName = prefs.getString(KEY_DISPLAY_NAME, null)?.trim()?.ifBlank { null },
            userDeviceId = prefs.getLong(KEY_USER_DEVICE_ID, 0L).takeIf { it > 0L },
            deviceCode = prefs.getString(KEY_DEVICE_CODE, null)?.trim()?.ifBlank { null },
            installationKey = prefs.getString(KEY_INSTALLATION_KEY, null)?.trim()?.ifBlank { null },
            endpointId = prefs.getLong(KEY_ENDPOINT_ID, 0L).takeIf { it > 0L },
            pushToken = getPushToken(context),
            lastBoundAtMs = prefs.getLong(KEY_LAST_BOUND_AT, 0L).takeIf { it > 0L }
        )
    }

    @JvmStatic
    fun clearBinding(context: Context) {
        // Unlike cacheBindResult, this also removes the push token, so savePushToken must run
        // again before the next registration.
        prefs(context).edit()
            .remove(KEY_USER_ID)
            .remove(KEY_DIALOGEON_NUMBER)
            .remove(KEY_DISPLAY_NAME)
            .remove(KEY_USER_DEVICE_ID)
            .remove(KEY_DEVICE_CODE)
            .remove(KEY_INSTALLATION_KEY)
            .remove(KEY_ENDPOINT_ID)
            .remove(KEY_PUSH_TOKEN)
            .remove(KEY_LAST_BOUND_AT)
            .apply()
    }

    /**
     * Returns the first value that is not blank after trimming, trimmed. For example, ("  ", "
     * 5001 ") gives "5001", and all blank or null values give null.
     */
    private fun firstNonBlank(vararg values: String?): String? {
        for (value in values) {
            val normalized = value?.trim().orEmpty()
            if (normalized.isNotBlank()) return normalized
        }
        return null
    }
}
