/*
 * Keeps a list of recent contacts as one JSON array string in SharedPreferences and offers
 * reading, UI sorting, insert, rename, refresh, delete and server-merge operations on it. Every
 * change follows the same path: getAll parses the stored array, the method edits a mutable copy,
 * and saveAll sorts, dedupes, caps and writes the whole array back. Entries pass through
 * normalizeContact, so names are trimmed, a custom name that repeats the original is dropped, and
 * a contact that is not existing has no public number. Methods with a syncServer flag call
 * ServerContactsSync only when it is true, and only after the local save; mergeServerSnapshot
 * instead replaces local entries with a server list.
 */
package com.jallador.dialogeon

import android.content.Context
import com.jallador.dialogeon.chat.ChatStore
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

object RecentContactsStore {
    private const val PREFS = "dlg_prefs"
    private const val KEY_RECENT_CONTACTS = "recent_contacts_v1"
    /**
     * Enforced only in saveAll, which keeps the most recent entries by lastInteractedAt and drops
     * the rest.
     */
    private const val MAX_CONTACTS = 100

    data class Contact(
        val userId: String,
        val customDisplayName: String?,
        val originalDisplayName: String?,
        val publicNumber: String?,
        val lastInteractedAt: Long,
        val isExisting: Boolean = true,
        val serverBacked: Boolean = false
    ) {
        /**
         * The first non-blank of custom name, original name and public number, else the raw
         * userId, so it is never null.
         */
        val displayName: String
            get() = customDisplayName?.takeIf { it.isNotBlank() }
                ?: originalDisplayName?.takeIf { it.isNotBlank() }
                ?: publicNumber?.takeIf { it.isNotBlank() }
                ?: userId

        /**
         * Non-null only when a non-blank custom name hides a different original. For example,
         * custom "Mom" with original "Maria" gives "Maria"; with no custom name it gives null.
         */
        val secondaryOriginalName: String?
            get() = originalDisplayName
                ?.takeIf { it.isNotBlank() }
                ?.takeIf { original ->
                    val customClean = customDisplayName?.takeIf { it.isNotBlank() }
                    customClean != null && customClean != original
                }
    }

    @JvmStatic
    fun getAll(context: Context): List<Contact> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_RECENT_CONTACTS, null)
            ?: return emptyList()

        // Unparseable JSON gives an empty list instead of throwing, so callers that save
        // afterwards overwrite the unreadable value.
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    // Array elements that are not objects are skipped.
                    val item = arr.optJSONObject(i) ?: continue
                    // optString returns an empty string for a missing key, so entries without a
                    // usable userId are dropped.
                    val userId = item.optString("userId").trim()
                    if (userId.isEmpty()) continue

                    // saveAll writes absent fields as JSONObject.NULL, which optString reads back
                    // as the text "null"; sanitizeNullableText turns that back into null.
                    val customDisplayName = sanitizeNullableText(item.optString("customDisplayName"))
                    // displayName stands in only for entries stored without originalDisplayName.
                    val originalDisplayName = sanitizeNullableText(item.optString("originalDisplayName"))
                        ?: if (item.has("originalDisplayName")) null else sanitizeNullableText(item.optString("displayName"))
                    val publicNumber = sanitizeNullableText(item.optString("publicNumber"))
                    // A missing timestamp becomes 0, which puts the entry last in every timestamp
                    // ordering.
                    val lastInteractedAt = item.optLong("lastInteractedAt", 0L)
                    val serverBacked = if (item.has("serverBacked")) item.optBoolean("serverBacked", false) else false
                    add(
                        normalizeContact(
                            userId = userId,
                            customDisplayName = customDisplayName,
                            originalDisplayName = originalDisplayName,
                            publicNumber = publicNumber,
                            lastInteractedAt = lastInteractedAt,
                            isExisting = if (item.has("isExisting")) item.optBoolean("isExisting", true) else true,
                            serverBacked = serverBacked
                        )
                    )
                }
            }
        }.getOrDefault(emptyList()).sortedByDescending { it.lastInteractedAt }
    }

    @JvmStatic
    fun getAllSortedForUi(context: Context): List<Contact> {
        val contacts = getAll(context)
        // With zero or one contact there is nothing to order, which skips loading any chat
        // history.
        if (contacts.size < 2) return contacts

        val sortTsByUserId = HashMap<String, Long>(contacts.size)
        for (contact in contacts) {
            // Orders by the last stored chat message: its positive ts, else its positive
            // changedAt, else the contact's lastInteractedAt. For example, a contact touched at
            // 500 whose last message has ts 900 sorts as 900.
            val last = ChatStore.load(context, contact.userId).lastOrNull()
            val messageTs = last?.ts?.takeIf { it > 0L }
                ?: last?.changedAt?.takeIf { it > 0L }
            sortTsByUserId[contact.userId] = messageTs ?: contact.lastInteractedAt
        }

        val byMessageTs = compareByDescending<Contact> { contact ->
            sortTsByUserId[contact.userId] ?: contact.lastInteractedAt
        }
        // Ties on the timestamp fall back to the case-folded display name and then to userId, so
        // equal entries still get a fixed order.
        val byMessageTsThenName = byMessageTs.thenBy { it.displayName.lowercase(Locale.getDefault()) }
        val byMessageTsThenNameThenId = byMessageTsThenName.thenBy { it.userId }

        return contacts.sortedWith(byMessageTsThenNameThenId)
    }

    @JvmStatic
    fun clearAll(context: Context) {
        // The in-memory preferences are cleared at once, while apply writes to disk in the
        // background.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_RECENT_CONTACTS)
            .apply()
    }

    @JvmStatic
    @JvmOverloads
    fun upsert(
        context: Context,
        userId: String,
        displayName: String?,
        publicNumber: String?,
        isExisting: Boolean = true,
        lastInteractedAt: Long = System.currentTimeMillis(),
        syncServer: Boolean = true
    ) {
        // The caller's display name becomes the original name, so any custom name already stored
        // is kept.
        upsertResolved(
            context = context,
            userId = userId,
            originalDisplayName = displayName,
            publicNumber = publicNumber,
            isExisting = isExisting,
            lastInteractedAt = lastInteractedAt,
            syncServer = syncServer
        )
    }

    @JvmStatic
    @JvmOverloads
    fun upsertResolved(
        context: Context,
        userId: String,
        originalDisplayName: String?,
        publicNumber: String?,
        isExisting: Boolean = true,
        lastInteractedAt: Long = System.currentTimeMillis(),
        serverBacked: Boolean = false,
        syncServer: Boolean = true
    ) {
        // A blank userId is ignored silently, with no save and no sync.
        val cleanedUserId = userId.trim().takeIf { it.isNotEmpty() } ?: return
        val current = getAll(context).toMutableList()

        val existingIndex = current.indexOfFirst { it.userId == cleanedUserId }
        val existing = current.getOrNull(existingIndex)

        val preservedCustom = existing?.customDisplayName

        // A null name keeps the stored original. A blank string is not null, so it replaces the
        // original and is then cleaned to null, which clears it.
        val preservedOriginal = originalDisplayName ?: existing?.originalDisplayName
        // Contacts that are not existing lose their public number. Otherwise a blank number keeps
        // the stored one.
        val cleanedPublicNumber = if (isExisting) {
            publicNumber?.trim()?.takeIf { it.isNotEmpty() } ?: existing?.publicNumber
        } else null
        val mergedContact = normalizeContact(
            userId = cleanedUserId,
            customDisplayName = preservedCustom,
            originalDisplayName = preservedOriginal,
            publicNumber = cleanedPublicNumber,
            lastInteractedAt = if (lastInteractedAt > 0L) lastInteractedAt else existing?.lastInteractedAt ?: System.currentTimeMillis(),
            isExisting = isExisting,
            serverBacked = serverBacked || existing?.serverBacked == true
        )

        if (existingIndex >= 0) current.removeAt(existingIndex)
        // Putting the entry at the front makes it win ties in saveAll's stable timestamp sort.
        current.add(0, mergedContact)
        saveAll(context, current)
        if (syncServer) {
            ServerContactsSync.enqueueUpsert(context, mergedContact)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun rename(
        context: Context,
        userId: String,
        customDisplayName: String?,
        syncServer: Boolean = true
    ): Boolean {
        val cleanedUserId = userId.trim().takeIf { it.isNotEmpty() } ?: return false
        val current = getAll(context).toMutableList()
        val index = current.indexOfFirst { it.userId == cleanedUserId }
        if (index < 0) return false

        val existing = current[index]
        // A null or blank name clears the custom name. A name equal to the original is dropped by
        // normalizeContact, so renaming "Ana" to " Ana " leaves no custom name.
        val updated = normalizeContact(
            userId = existing.userId,
            customDisplayName = customDisplayName,
            originalDisplayName = existing.originalDisplayName,
            publicNumber = existing.publicNumber,
            lastInteractedAt = existing.lastInteractedAt,
            isExisting = existing.isExisting,
            serverBacked = existing.serverBacked
        )
        // Data class equality means an unchanged rename skips the save and sync and reports false.
        if (updated == existing) return false

        current[index] = updated
        saveAll(context, current)
        if (syncServer) {
            ServerContactsSync.enqueueUpsert(context, updated)
        }
        return true
    }

    @JvmStatic
    @JvmOverloads
    fun refreshResolved(
        context: Context,
        userId: String,
        originalDisplayName: String? = null,
        publicNumber: String? = null,
        isExisting: Boolean,
        lastInteractedAt: Long? = null,
        serverBacked: Boolean = false,
        syncServer: Boolean = true
    ): Boolean {
        val cleanedUserId = userId.trim().takeIf { it.isNotEmpty() } ?: return false
        val current = getAll(context).toMutableList()
        val index = current.indexOfFirst { it.userId == cleanedUserId }
        if (index < 0) {
            // An unknown contact is created through upsertResolved, with the current time if no
            // timestamp was given. This counts as a change.
            upsertResolved(
                context = context,
                userId = cleanedUserId,
                originalDisplayName = originalDisplayName,
                publicNumber = publicNumber,
                isExisting = isExisting,
                lastInteractedAt = lastInteractedAt ?: System.currentTimeMillis(),
                serverBacked = serverBacked,
                syncServer = syncServer
            )
            return true
        }

        val existing = current[index]
        // Unlike upsertResolved, this keeps the stored timestamp unless a positive one is given,
        // so refreshing details does not move a contact up the list.
        val updated = normalizeContact(
            userId = existing.userId,
            customDisplayName = existing.customDisplayName,
            originalDisplayName = originalDisplayName ?: existing.originalDisplayName,
            publicNumber = if (isExisting) publicNumber?.trim()?.takeIf { it.isNotEmpty() } ?: existing.publicNumber else null,
            lastInteractedAt = lastInteractedAt?.takeIf { it > 0L } ?: existing.lastInteractedAt,
            isExisting = isExisting,
            serverBacked = serverBacked || existing.serverBacked
        )
        // When nothing changed, it returns false and neither saves nor syncs.
        if (updated == existing) return false

        current[index] = updated
        saveAll(context, current)
        if (syncServer) {
            ServerContactsSync.enqueueUpsert(context, updated)
        }
        return true
    }

    @JvmStatic
    @JvmOverloads
    fun markServerBacked(
        context: Context,
        userId: String,
        serverBacked: Boolean = true,
        syncServer: Boolean = false
    ): Boolean {
        val cleanedUserId = userId.trim().takeIf { it.isNotEmpty() } ?: return false
        val current = getAll(context).toMutableList()
        val index = current.indexOfFirst { it.userId == cleanedUserId }
        if (index < 0) return false

        val existing = current[index]
        // Returning early here keeps a no-op call from writing or syncing.
        if (existing.serverBacked == serverBacked) return false

        // copy skips normalizeContact, which is fine because the stored entry was already
        // normalized when read.
        val updated = existing.copy(serverBacked = serverBacked)
        current[index] = updated
        saveAll(context, current)
        if (syncServer) {
            ServerContactsSync.enqueueUpsert(context, updated)
        }
        return true
    }

    @JvmStatic
    @JvmOverloads
    fun remove(
        context: Context,
        userId: String,
        syncServer: Boolean = true
    ): Boolean {
        val cleanedUserId = userId.trim().takeIf { it.isNotEmpty() } ?: return false
        val current = getAll(context).toMutableList()
        // removeAll drops every entry with this id, not just the first.
        val removed = current.removeAll { it.userId == cleanedUserId }
        if (!removed) return false
        saveAll(context, current)
        if (syncServer) {
            ServerContactsSync.enqueueDelete(context, cleanedUserId)
        }
        return true
    }

    @JvmStatic
    fun mergeServerSnapshot(
        context: Context,
        contacts: List<Contact>
    ) {
        val existing = getAll(context)
        // Server entries replace local ones wholesale, including custom names, and are all marked
        // server-backed.
        val merged = contacts.map {
            normalizeContact(
                userId = it.userId,
                customDisplayName = it.customDisplayName,
                originalDisplayName = it.originalDisplayName,
                publicNumber = it.publicNumber,
                lastInteractedAt = it.lastInteractedAt,
                isExisting = it.isExisting,
                serverBacked = true
            )
        }
        val serverUserIds = merged.map { it.userId }.toHashSet()
        val next = ArrayList<Contact>(merged.size + existing.size)
        next.addAll(merged)
        // Keep only local contacts the server does not know and that were never server-backed
        existing.forEach { contact ->
            if (!serverUserIds.contains(contact.userId) && !contact.serverBacked) {
                // A local contact that was server-backed but is missing from the snapshot is
                // dropped here, because the snapshot is taken as the full server list. This method
                // never calls ServerContactsSync.
                next.add(contact)
            }
        }
        saveAll(context, next)
    }

    private fun normalizeContact(
        userId: String,
        customDisplayName: String?,
        originalDisplayName: String?,
        publicNumber: String?,
        lastInteractedAt: Long,
        isExisting: Boolean,
        serverBacked: Boolean
    ): Contact {
        val cleanedCustom = sanitizeNullableText(customDisplayName)
        val cleanedOriginal = sanitizeNullableText(originalDisplayName)
        // A custom name equal to the original after trimming is discarded. Custom "Bob" with
        // original "Bob" stores no custom name, and displayName still shows "Bob".
        val effectiveCustom = cleanedCustom?.takeUnless { cleanedOriginal != null && cleanedOriginal == it }
        // Applied on every normalization, so contacts that are not existing never carry a number,
        // whatever the caller passes.
        val effectivePublicNumber = if (isExisting) sanitizeNullableText(publicNumber) else null
        return Contact(
            userId = userId,
            customDisplayName = effectiveCustom,
            originalDisplayName = cleanedOriginal,
            publicNumber = effectivePublicNumber,
            lastInteractedAt = lastInteractedAt,
            isExisting = isExisting,
            serverBacked = serverBacked
        )
    }

    private fun sanitizeNullableText(value: String?): String? {
        // Trims the value, then treats blank text and any casing of "null" as absent. As a result,
        // a name that really is "Null" cannot be stored.
        val cleaned = value?.trim().orEmpty()
        if (cleaned.isEmpty()) return null
        if (cleaned.equals("null", ignoreCase = true)) return null
        return cleaned
    }

    private fun saveAll(context: Context, contacts: List<Contact>) {
        val arr = JSONArray()
        // The sort comes before distinctBy, so the most recent entry per userId survives. Then
        // take keeps the newest 100: with 101 contacts, the oldest is not written.
        contacts
            .sortedByDescending { it.lastInteractedAt }
            .distinctBy { it.userId }
            .take(MAX_CONTACTS)
            .forEach { contact ->
                arr.put(JSONObject().apply {
                    put("userId", contact.userId)
                    // getAll reads it as the original name only when originalDisplayName is absent.
                    put("displayName", contact.displayName)
                    put("customDisplayName", contact.customDisplayName ?: JSONObject.NULL)
                    put("originalDisplayName", contact.originalDisplayName ?: JSONObject.NULL)
                    put("publicNumber", contact.publicNumber ?: JSONObject.NULL)
                    put("lastInteractedAt", contact.lastInteractedAt)
                    put("isExisting", contact.isExisting)
                    put("serverBacked", contact.serverBacked)
                })
            }

        // apply updates the in-memory value at once, so a getAll right after this sees the new
        // list even before the disk write ends.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_RECENT_CONTACTS, arr.toString())
            .apply()
    }
}
