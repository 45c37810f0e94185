/*
 * Builds, copies and shares the user's public call link from the locally saved number, and turns
 * public numbers or user ids into contacts through HTTP GET lookups against apiBaseUrl. Lookups
 * run on a shared thread pool, and their callbacks fire on that worker thread; input rejected up
 * front gets its callback synchronously on the caller's thread. Numbers from user input and
 * deep-link URIs go through normalizeNumber before any request. getJson turns non-2xx replies into
 * exceptions whose "HTTP <code>" text isHttpNotFound later reads to tell NOT_FOUND from ERROR.
 */
package com.jallador.dialogeon

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

object PublicCallLinks {

    data class ResolvedContact(
        val userId: String,
        val displayName: String?,
        val publicNumber: String
    )

    enum class ContactLookupStatus {
        FOUND,
        NOT_FOUND,
        ERROR
    }

    data class ContactLookupResult(
        val status: ContactLookupStatus,
        val contact: ResolvedContact? = null
    )

    private const val TAG = "PublicCallLinks"

    const val MIN_PUBLIC_NUMBER_LENGTH = 1
    const val MAX_PUBLIC_NUMBER_LENGTH = 12
    const val PUBLIC_CALL_BASE_URL = "https://api.publiccall.example/c/"
    /**
     * getJson reads this on every request, so an assignment from any thread applies to the next
     * lookup; links built for sharing use PUBLIC_CALL_BASE_URL instead.
     */
    @Volatile var apiBaseUrl = "https://api.publiccall.example"

    private val io: ExecutorService = Executors.newCachedThreadPool()

    fun getSavedPublicNumber(context: Context): String? {
        // A saved value that is blank after trimming comes back as null, so link builders can
        // treat "no number" as one case.
        return UserIdentity.getDialogeonNumber(context)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    fun getPublicCallUrl(context: Context): String? {
        val number = getSavedPublicNumber(context) ?: return null
        return PUBLIC_CALL_BASE_URL + number
    }

    fun copyMyLink(context: Context) {
        val url = getPublicCallUrl(context)
        // Guards against sharing a link before a number is saved, e.g. before ensurePublished has
        // finished bootstrapping.
        if (url.isNullOrBlank()) {
            Toast.makeText(context, "Public link is not ready yet", Toast.LENGTH_SHORT).show()
            return
        }

        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        clipboard?.setPrimaryClip(ClipData.newPlainText("Dialogeon public call link", url))
        Toast.makeText(context, "Link copied", Toast.LENGTH_SHORT).show()
    }

    fun shareMyLink(context: Context) {
        val url = getPublicCallUrl(context)
        if (url.isNullOrBlank()) {
            Toast.makeText(context, "Public link is not ready yet", Toast.LENGTH_SHORT).show()
            return
        }

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, url)
            // The flag is set on both the inner intent and the chooser because the context passed
            // in may not be an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        context.startActivity(
            Intent.createChooser(shareIntent, "Share Dialogeon call link")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    fun ensurePublished(
        context: Context,
        onReady: ((publicNumber: String, publicUrl: String) -> Unit)? = null
    ) {
        val appContext = context.applicationContext
        val existingNumber = UserIdentity.getDialogeonNumber(appContext)

        // When a number is already stored, onReady runs synchronously and bootstrapping is
        // skipped.
        if (!existingNumber.isNullOrBlank()) {
            onReady?.invoke(existingNumber, PUBLIC_CALL_BASE_URL + existingNumber)
            return
        }

        // If bootstrapping fails or still leaves no number, onReady is never invoked, so callers
        // get no failure signal.
        UserIdentity.ensureBootstrapped(appContext) { success ->
            if (!success) return@ensureBootstrapped

            val number = UserIdentity.getDialogeonNumber(appContext)
            if (!number.isNullOrBlank()) {
                onReady?.invoke(number, PUBLIC_CALL_BASE_URL + number)
            }
        }
    }

    fun resolveContact(number: String, onResult: (ResolvedContact?) -> Unit) {
        // Example: "+1 (555) 0100" becomes "15550100"; input with no digits becomes null and is
        // answered at once.
        val cleanNumber = normalizeNumber(number)
        if (cleanNumber.isNullOrBlank()) {
            onResult(null)
            return
        }

        io.execute {
            try {
                val response = getJson("/public/link/$cleanNumber")
                // Accepts both a wrapped {"callee":{...}} reply and a flat object holding the
                // fields itself.
                val callee = if (response.has("callee") && !response.isNull("callee")) {
                    response.getJSONObject("callee")
                } else {
                    response
                }

                val userId = callee.firstNonBlank("userId", "id")
                if (userId.isNullOrBlank()) {
                    onResult(null)
                    return@execute
                }

                val displayName = callee.firstNonBlank("displayName", "name")
                // Falls back to the normalized number that was queried when the reply omits every
                // number key.
                val publicNumber = callee.firstNonBlank("dialogeonNumber", "number", "publicNumber") ?: cleanNumber

                onResult(
                    ResolvedContact(
                        userId = userId,
                        displayName = displayName,
                        publicNumber = publicNumber
                    )
                )
            } catch (t: Throwable) {
                // Network, HTTP and JSON failures all collapse to null here, so callers cannot
                // tell "not found" from an error; use the detailed user-id lookup for that.
                Log.e(TAG, "resolveContact failed for number=$cleanNumber", t)
                onResult(null)
            }
        }
    }

    fun resolveNumberToUserId(number: String, onResult: (String?) -> Unit) {
        resolveContact(number) { resolved ->
            onResult(resolved?.userId)
        }
    }

    fun resolveContactByUserId(userId: String, onResult: (ResolvedContact?) -> Unit) {
        resolveContactByUserIdDetailed(userId) { result ->
            onResult(result.contact)
        }
    }

    fun resolveContactByUserIdDetailed(userId: String, onResult: (ContactLookupResult) -> Unit) {
        val cleanUserId = userId.trim()
        if (cleanUserId.isEmpty()) {
            // A blank id is reported as ERROR, not NOT_FOUND, and without a network call.
            onResult(ContactLookupResult(status = ContactLookupStatus.ERROR))
            return
        }

        io.execute {
            try {
                val response = getJson("/public/user/$cleanUserId")
                val user = if (response.has("user") && !response.isNull("user")) {
                    response.getJSONObject("user")
                } else {
                    response
                }

                val resolvedUserId = user.firstNonBlank("userId", "id")
                // A reply without an id counts as NOT_FOUND; getJson also returns an empty object
                // for non-object bodies, which lands here.
                if (resolvedUserId.isNullOrBlank()) {
                    onResult(ContactLookupResult(status = ContactLookupStatus.NOT_FOUND))
                    return@execute
                }

                val displayName = user.firstNonBlank("displayName", "name")
                // Unlike resolveContact, there is no number to fall back on, so publicNumber may
                // be the empty string.
                val publicNumber = user.firstNonBlank("dialogeonNumber", "number", "publicNumber").orEmpty()

                onResult(
                    ContactLookupResult(
                        status = ContactLookupStatus.FOUND,
                        contact = ResolvedContact(
                            userId = resolvedUserId,
                            displayName = displayName,
                            publicNumber = publicNumber
                        )
                    )
                )
            } catch (t: Throwable) {
                // A 404 is an expected outcome and is reported without logging; other failures are
                // logged as ERROR.
                if (isHttpNotFound(t)) {
                    onResult(ContactLookupResult(status = ContactLookupStatus.NOT_FOUND))
                } else {
                    Log.e(TAG, "resolveContactByUserId failed for userId=$cleanUserId", t)
                    onResult(ContactLookupResult(status = ContactLookupStatus.ERROR))
                }
            }
        }
    }

    fun normalizeNumber(raw: String?): String? {
        // Keeps only digits, then truncates to MAX_PUBLIC_NUMBER_LENGTH, so a 15-digit input keeps
        // its first 12 digits.
        val digits = (raw ?: "")
            .filter { it.isDigit() }

        if (digits.isEmpty()) return null
        return digits.take(MAX_PUBLIC_NUMBER_LENGTH)
    }

    fun isValidPublicNumber(raw: String?): Boolean {
        val cleaned = normalizeNumber(raw).orEmpty()
        // Because normalizeNumber truncates first, "1234567890123" is accepted as "123456789012".
        return cleaned.isNotEmpty() && cleaned.length in MIN_PUBLIC_NUMBER_LENGTH..MAX_PUBLIC_NUMBER_LENGTH
    }

    fun extractNumberFromUri(uri: Uri?): String? {
        if (uri == null) return null

        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        val host = uri.host?.lowercase(Locale.ROOT)
        val segments = uri.pathSegments ?: emptyList()

        // Web links need a host and a path like /c/42, which yields "42"; other web paths fall
        // through to the query check.
        if (scheme == "https" || scheme == "http") {
            if (!host.isNullOrBlank() && segments.size >= 2 && segments[0] == "c") {
                return normalizeNumber(segments[1])
            }
        }

        if (scheme == "dialogeon" && host == "call" && segments.isNotEmpty()) {
            return normalizeNumber(segments[0])
        }

        // Last resort for any URI: ?number=42, else ?toNumber=42.
        val queryNumber = uri.getQueryParameter("number")
            ?: uri.getQueryParameter("toNumber")

        return normalizeNumber(queryNumber)
    }

    private fun getJson(
        path: String
    ): JSONObject {
        // Paths begin with "/", so the base is joined directly, e.g. apiBaseUrl +
        // "/public/link/42".
        val url = URL("$apiBaseUrl$path")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 15000
            doInput = true
            setRequestProperty("Accept", "application/json")
        }

        try {
            val code = conn.responseCode

            // isHttpNotFound depends on this message starting "HTTP 404"; changing the wording
            // would turn 404s into ERROR results.
            if (code !in 200..299) {
                val err = conn.errorStream?.bufferedReader()?.use { it.readText() }
                throw IllegalStateException(
                    "HTTP $code for $path${if (!err.isNullOrBlank()) ": $err" else ""}"
                )
            }

            val txt = conn.inputStream.bufferedReader().use { it.readText() }

            // Non-object bodies are treated as an empty response
            return if (txt.trim().startsWith("{")) {
                JSONObject(txt)
            } else {
                JSONObject()
            }
        } finally {
            // Runs on both return and throw, so each request releases its connection.
            conn.disconnect()
        }
    }

    private fun JSONObject.firstNonBlank(vararg keys: String): String? {
        for (key in keys) {
            if (!has(key) || isNull(key)) continue
            // toString lets numeric fields work too: "id": 42 yields "42".
            val value = opt(key)?.toString()?.trim()
            // A JSON string holding the literal text "null" is skipped like a missing key, so the
            // next key is tried.
            if (!value.isNullOrBlank() && value != "null") return value
        }
        return null
    }

    // Walks the cause chain looking for the "HTTP 404" message raised by getJson
    private fun isHttpNotFound(t: Throwable): Boolean {
        var current: Throwable? = t
        // Walks the cause chain so a 404 still counts when getJson's exception has been wrapped by
        // another one.
        while (current != null) {
            val message = current.message.orEmpty()
            if (message.contains("HTTP 404", ignoreCase = true)) {
                return true
            }
            current = current.cause
        }
        return false
    }
}
