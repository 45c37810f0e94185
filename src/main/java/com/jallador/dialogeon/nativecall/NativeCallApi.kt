/*
 * Sends this device's push token to the backend's push-registration endpoint for a stored binding
 * and reads back the registration ids. registerPush builds a JSON body from the Binding, taking
 * DeviceIdentity's installation key when the binding has none. It posts the body through one
 * shared OkHttp client and blocks the calling thread until the response arrives. It then either
 * throws IOException or returns a PushRegisterResult, which the caller can pass to
 * NativeCallAuthStore.updatePushRegistration.
 */
package com.jallador.dialogeon.nativecall

import android.content.Context
import com.jallador.dialogeon.BackendConfig
import com.jallador.dialogeon.DeviceIdentity
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object NativeCallApi {

    data class PushRegisterResult(
        val endpointId: Long?,
        val userDeviceId: Long?,
        val deviceCode: String?,
        val installationKey: String?
    )

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * One client is reused for every call, so its connection pool and the 15s connect and 20s read
     * and write limits are shared across registrations.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    @JvmStatic
    fun registerPush(
        context: Context,
        binding: NativeCallAuthStore.Binding,
        pushToken: String
    ): PushRegisterResult? {
        val endpoint = "${BackendConfig.getHttpBaseUrl(context)}/api/android-shell/push/register"
        val snapshot = DeviceIdentity.getSnapshot(context)
        val body = JSONObject().apply {
            put("userId", binding.userId)
            put("pushToken", pushToken)
            // The same token goes out under both "pushToken" and "token".
            put("token", pushToken)
            put("installationKey", binding.installationKey ?: snapshot.installationKey)
            // JSONObject.NULL keeps the key in the body with a JSON null, whereas putting a Kotlin
            // null would drop the key.
            put("userDeviceId", binding.userDeviceId ?: JSONObject.NULL)
            put("deviceCode", binding.deviceCode ?: JSONObject.NULL)
            put("label", "Android Shell")
        }

        val request = Request.Builder()
            .url(endpoint)
            .post(body.toString().toRequestBody(jsonMediaType))
            .header("Accept", "application/json")
            .build()

        httpClient.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // A blank or malformed body becomes an empty object, so the failure branch below can
            // still build a message instead of failing on parsing.
            val json = runCatching { JSONObject(text.ifBlank { "{}" }) }.getOrElse { JSONObject() }
            // HTTP success alone is not enough, because the body must also say "ok": true. For
            // example, a 200 response with {"ok":false,"message":"x"} throws IOException("x").
            if (!response.isSuccessful || !json.optBoolean("ok", false)) {
                // The message comes from "message", then "error", then the status code, for
                // example "HTTP 500" for a 500 response with an empty body.
                val message = json.optString("message").ifBlank {
                    json.optString("error").ifBlank { "HTTP ${response.code}" }
                }
                throw IOException(message)
            }
            // The ids may be nested under "binding" or sit at the top level of the response.
            val bindingJson = json.optJSONObject("binding") ?: json
            // Non-positive ids and blank or null strings come back as null.
            return PushRegisterResult(
                endpointId = bindingJson.optLong("endpointId", 0L).takeIf { it > 0L },
                userDeviceId = bindingJson.optLong("userDeviceId", 0L).takeIf { it > 0L },
                deviceCode = if (bindingJson.isNull("deviceCode")) null else bindingJson.optString("deviceCode").trim().ifBlank { null },
                installationKey = if (bindingJson.isNull("installationKey")) null else bindingJson.optString("installationKey").trim().ifBlank { null }
            )
        }
    }
}
