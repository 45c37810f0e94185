/*
 * Keeps per-peer chat histories and a queue of unsent outgoing messages as JSON arrays in one
 * private SharedPreferences file, along with a sync watermark and per-peer hydration flags. Every
 * history change goes through upsert. It loads the peer's array, merges the item by id with
 * mergeItem, sorts by ts then id, keeps the newest entries and writes back with commit. The
 * delete, edit, delivered and read helpers first fetch the current item, reject stale or
 * mismatched changes, and then call upsert. The outbox is always read and rewritten whole through
 * loadOutgoingInternal and serializeOutgoing. Most public methods lock on this object, so their
 * read-modify-write cycles do not interleave in the process; the hydration flag, clearAll and sync
 * timestamp methods do not take that lock.
 */
package com.jallador.dialogeon.chat

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object ChatStore {
  /**
   * Every key lives in this one file, so clearAll wipes histories, the outbox, the sync watermark
   * and all hydration flags together.
   */
  private const val PREFS = "chat_store_v1"
  /**
   * upsert keeps only this many items per peer, chosen by the largest (ts, id) order; the write
   * that goes past the cap drops the oldest.
   */
  private const val MAX_PER_PEER = 300
  private const val KEY_OUTBOX = "chat_outbox"
  private const val KEY_LAST_SYNC_SERVER_TS = "chat_last_sync_server_ts"
  private const val KEY_HISTORY_HYDRATED_PREFIX = "chat_history_hydrated_"
  /**
   * Applied by editMessage and updatePendingOutgoingText; upsert and enqueueOutgoing do not
   * truncate text.
   */
  private const val MAX_TEXT_LEN = 4096

  @JvmStatic
  @Synchronized
  fun load(context: Context, peerUserId: String): List<ChatItem> {
    val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // A missing key yields an empty history; unparsable JSON also yields an empty list through the
    // catch below.
    val raw = sp.getString(key(peerUserId), null) ?: return emptyList()
    return try {
      val arr = JSONArray(raw)
      val out = ArrayList<ChatItem>(arr.length())

      for (i in 0 until arr.length()) {
        // Entries that are not JSON objects are skipped instead of failing the whole load.
        val o = arr.optJSONObject(i) ?: continue

        val id = o.optString("id", "")
        val isOut = o.optBoolean("out", false)
        val text = o.optString("text", "")
        val ts = o.optLong("ts", 0L)

        val replyToId = o.optString("replyToId", "").ifBlank { null }
        val replyPreviewText = o.optString("replyPreviewText", "").ifBlank { null }
        val attachment = parseAttachment(o.optJSONObject("attachment"))
        val isDeleted = o.optBoolean("deleted", false)
        val isEdited = o.optBoolean("edited", false)
        // A stored changedAt of zero or less falls back to ts, so such an item compares as last
        // changed at its send time.
        val changedAt = o.optLong("changedAt", 0L).takeIf { it > 0L } ?: ts
        val deliveredAt = o.optLong("deliveredAt", 0L)
        val readAt = o.optLong("readAt", 0L)

        // Deleted items are kept even with empty text, because deletion blanks the text; an item
        // with no id, text or attachment is dropped.
        if (id.isNotBlank() && (isDeleted || text.isNotBlank() || attachment != null)) {
          // peerName is never persisted, so loaded items carry null there; the positional
          // arguments must follow ChatItem's constructor order.
          out.add(
              ChatItem(
                  id,
                  peerUserId,
                  null,
                  isOut,
                  text,
                  ts,
                  replyToId,
                  replyPreviewText,
                  attachment,
                  isDeleted,
                  isEdited,
                  changedAt,
                  deliveredAt,
                  readAt,
              ),
          )
        }
      }

      // Sorting by id after ts gives a stable order for messages that share a timestamp.
      out.sortedWith(compareBy<ChatItem> { it.ts }.thenBy { it.id })
    } catch (e: Throwable) {
      // Any parse failure discards the whole stored history for this read; the stored string
      // itself is left untouched.
      emptyList()
    }
  }

  @JvmStatic
  fun isHistoryHydrated(context: Context, peerUserId: String): Boolean {
    val peer = peerUserId.trim()
    if (peer.isEmpty()) return false
    val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    return sp.getBoolean(historyHydratedKey(peer), false)
  }

  @JvmStatic
  fun markHistoryHydrated(context: Context, peerUserId: String, hydrated: Boolean = true) {
    val peer = peerUserId.trim()
    if (peer.isEmpty()) return
    val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // This uses asynchronous apply, unlike the history and outbox writers, which use commit and
    // report success.
    sp.edit().putBoolean(historyHydratedKey(peer), hydrated).apply()
  }

  @JvmStatic
  fun clearAll(context: Context) {
    val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    sp.edit().clear().apply()
  }

  @JvmStatic
  @Synchronized
  fun upsert(context: Context, item: ChatItem): Boolean {
    val peer = item.peerUserId.trim()
    // A blank peer or id would produce an unusable key or an unmatchable item, so the call returns
    // false without writing.
    if (peer.isEmpty() || item.id.isBlank()) return false

    val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // This re-enters the synchronized load; the lock is reentrant, so the nested call does not
    // block.
    val list = load(context, peer).toMutableList()
    val idx = list.indexOfFirst { it.id == item.id }

    if (idx >= 0) {
      val merged = mergeItem(list[idx], item)
      // An unchanged merge skips the write and returns false; the mutators below treat false as
      // "re-read what is stored".
      if (merged == list[idx]) return false
      list[idx] = merged
    } else {
      // A new item gets a normalized changedAt, so a later merge compares against its ts even if
      // the caller left changedAt at zero.
      list.add(item.copy(peerName = null, changedAt = normalizeChangedAt(item)))
    }

    // Example: with 300 items stored, adding a newer one drops the oldest; if the added item has
    // the oldest ts, it is the one dropped, yet commit still returns true.
    val trimmed = list.sortedWith(compareBy<ChatItem> { it.ts }.thenBy { it.id }).takeLast(MAX_PER_PEER)
    // commit writes synchronously and returns whether the write succeeded.
    return sp.edit().putString(key(peer), serializeItems(trimmed).toString()).commit()
  }

  @JvmStatic
  @Synchronized
  fun append(context: Context, item: ChatItem): Boolean = upsert(context, item)

  @JvmStatic
  @Synchronized
  fun getMessage(context: Context, peerUserId: String, messageId: String): ChatItem? {
    // This is a linear scan over the freshly loaded history.
    return load(context, peerUserId).firstOrNull { it.id == messageId }
  }

  @JvmStatic
  @Synchronized
  fun markMessageDeleted(
      context: Context,
      peerUserId: String,
      messageId: String,
      requiredOutgoing: Boolean? = null,
      changedAt: Long = System.currentTimeMillis(),
  ): ChatItem? {
    val current = getMessage(context, peerUserId, messageId) ?: return null
    // requiredOutgoing limits the change to messages in one direction; null allows either.
    if (requiredOutgoing != null && current.isOutgoing != requiredOutgoing) return null
    // Example: the stored changedAt is 1000 and the caller passes 900, so 1000 is used and the
    // deletion never moves the timestamp backward.
    val normalizedChangedAt = maxOf(normalizeChangedAt(current), changedAt)
    // Repeating a deletion that is already recorded at the same or a later time returns the stored
    // item without writing.
    if (current.isDeleted && normalizeChangedAt(current) >= normalizedChangedAt) return current
    val next =
        current.copy(
            text = "",
            isDeleted = true,
            changedAt = normalizedChangedAt,
        )
    // When upsert reports no write (unchanged merge or failed commit), the caller gets the stored
    // version, or null if it is gone.
    if (!upsert(context, next)) return getMessage(context, peerUserId, messageId)
    return next
  }

  @JvmStatic
  @Synchronized
  fun editMessage(
      context: Context,
      peerUserId: String,
      messageId: String,
      newText: String,
      requiredOutgoing: Boolean? = null,
      changedAt: Long = System.currentTimeMillis(),
  ): ChatItem? {
    val current = getMessage(context, peerUserId, messageId) ?: return null
    if (requiredOutgoing != null && current.isOutgoing != requiredOutgoing) return null
    // Deleted messages cannot be edited back to life.
    if (current.isDeleted) return null
    val trimmedText = newText.trim().take(MAX_TEXT_LEN)
    // Blank text is accepted only when an attachment remains to show.
    if (trimmedText.isBlank() && current.attachment == null) return null
    val currentChangedAt = normalizeChangedAt(current)
    // The same text, already marked edited and not newer, is a no-op.
    if (trimmedText == current.text && current.isEdited && changedAt <= currentChangedAt) return current
    // Example: stored changedAt 1000 and an edit stamped 900 returns the current item, so late
    // edits cannot overwrite newer ones.
    if (changedAt < currentChangedAt) return current
    val next =
        current.copy(
            text = trimmedText,
            isEdited = true,
            changedAt = maxOf(changedAt, currentChangedAt),
        )
    if (!upsert(context, next)) return getMessage(context, peerUserId, messageId)
    return next
  }

  @JvmStatic
  @Synchronized
  fun markMessageDelivered(
      context: Context,
      peerUserId: String,
      messageId: String,
      deliveredAt: Long = System.currentTimeMillis(),
      requiredOutgoing: Boolean? = null,
  ): ChatItem? {
    val current = getMessage(context, peerUserId, messageId) ?: return null
    if (requiredOutgoing != null && current.isOutgoing != requiredOutgoing) return null
    val nextDeliveredAt = maxOf(current.deliveredAt, deliveredAt)
    // deliveredAt only moves forward; an equal or earlier timestamp returns the current item
    // unchanged.
    if (nextDeliveredAt <= current.deliveredAt) return current
    val next = current.copy(deliveredAt = nextDeliveredAt)
    if (!upsert(context, next)) return getMessage(context, peerUserId, messageId)
    return next
  }

  @JvmStatic
  @Synchronized
  fun markMessagesRead(
      context: Context,
      peerUserId: String,
      messageIds: Collection<String>,
      readAt: Long = System.currentTimeMillis(),
      requiredOutgoing: Boolean? = null,
  ): List<ChatItem> {
    if (messageIds.isEmpty()) return emptyList()
    // Blank ids are ignored and duplicate ids collapse into one.
    val idSet = messageIds.filter { it.isNotBlank() }.toSet()
    if (idSet.isEmpty()) return emptyList()
    // The history is loaded once, but each changed item is written by its own upsert, so N changes
    // cost N full rewrites.
    val current = load(context, peerUserId)
    val changed = ArrayList<ChatItem>()
    for (item in current) {
      if (!idSet.contains(item.id)) continue
      if (requiredOutgoing != null && item.isOutgoing != requiredOutgoing) continue
      val nextReadAt = maxOf(item.readAt, readAt)
      if (nextReadAt <= item.readAt) continue
      // A read implies delivery. Example: deliveredAt 0 and readAt 500 become 500 and 500.
      val next = item.copy(deliveredAt = maxOf(item.deliveredAt, nextReadAt), readAt = nextReadAt)
      // Only items whose write succeeded are reported back.
      if (upsert(context, next)) {
        changed.add(next)
      }
    }
    return changed
  }

  @JvmStatic
  @Synchronized
  fun markConversationIncomingRead(
      context: Context,
      peerUserId: String,
      readAt: Long = System.currentTimeMillis(),
  ): List<ChatItem> {
    val current = load(context, peerUserId)
    if (current.isEmpty()) return emptyList()
    val changed = ArrayList<ChatItem>()
    for (item in current) {
      // Only incoming, non-deleted messages are marked read here; outgoing receipts come from the
      // peer.
      if (item.isOutgoing || item.isDeleted) continue
      val nextReadAt = maxOf(item.readAt, readAt)
      if (nextReadAt <= item.readAt) continue
      val next = item.copy(deliveredAt = maxOf(item.deliveredAt, nextReadAt), readAt = nextReadAt)
      if (upsert(context, next)) {
        changed.add(next)
      }
    }
    return changed
  }

  @JvmStatic
  @Synchronized
  fun updatePendingOutgoingText(
      context: Context,
      messageId: String,
      newText: String,
  ): PendingOutgoingChat? {
    val trimmedText = newText.trim().take(MAX_TEXT_LEN)
    val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val list = loadOutgoingInternal(sp).toMutableList()
    val index = list.indexOfFirst { it.id == messageId }
    if (index < 0) return null
    // As with edits, blank text is rejected unless the queued entry has an attachment.
    if (trimmedText.isBlank() && list[index].attachment == null) return null
    val updated = list[index].copy(text = trimmedText)
    list[index] = updated
    sp.edit().putString(KEY_OUTBOX, serializeOutgoing(list).toString()).commit()
    return updated
  }

  @JvmStatic
  @Synchronized
  fun enqueueOutgoing(context: Context, item: PendingOutgoingChat): Boolean {
    val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val list = loadOutgoingInternal(sp).toMutableList()
    // Duplicate ids are refused, so re-enqueueing the same message cannot queue it twice.
    if (list.any { it.id == item.id }) return false
    list.add(item)
    val raw = serializeOutgoing(list).toString()
    return sp.edit().putString(KEY_OUTBOX, raw).commit()
  }

  @JvmStatic
  @Synchronized
  fun loadPendingOutgoing(context: Context): List<PendingOutgoingChat> {
    val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    return loadOutgoingInternal(sp)
  }

  @JvmStatic
  @Synchronized
  fun hasPendingOutgoing(context: Context, messageId: String): Boolean {
    if (messageId.isBlank()) return false
    val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    return loadOutgoingInternal(sp).any { it.id == messageId }
  }

  @JvmStatic
  @Synchronized
  fun markOutgoingAttempt(context: Context, messageId: String, attemptAt: Long): PendingOutgoingChat? {
    val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val list = loadOutgoingInternal(sp).toMutableList()
    val index = list.indexOfFirst { it.id == messageId }
    if (index < 0) return null
    val current = list[index]
    // Each call adds one attempt and stamps the attempt time; nothing here caps the count.
    val updated =
        current.copy(
            lastAttemptAt = attemptAt,
            attemptCount = current.attemptCount + 1,
        )
    list[index] = updated
    sp.edit().putString(KEY_OUTBOX, serializeOutgoing(list).toString()).commit()
    return updated
  }

  @JvmStatic
  @Synchronized
  fun markOutgoingAcked(context: Context, messageId: String): Boolean {
    val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val list = loadOutgoingInternal(sp).toMutableList()
    // Acknowledgement removes every queued entry with that id; an unknown id returns false without
    // writing.
    val changed = list.removeAll { it.id == messageId }
    if (!changed) return false
    return sp.edit().putString(KEY_OUTBOX, serializeOutgoing(list).toString()).commit()
  }

  @JvmStatic
  fun getLastSyncServerTs(context: Context): Long {
    val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    return sp.getLong(KEY_LAST_SYNC_SERVER_TS, 0L)
  }

  @JvmStatic
  fun updateLastSyncServerTs(context: Context, serverTs: Long) {
    // Non-positive values are ignored, and the watermark only rises, so an out-of-order older sync
    // cannot rewind it.
    if (serverTs <= 0L) return
    val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val current = sp.getLong(KEY_LAST_SYNC_SERVER_TS, 0L)
    if (serverTs > current) {
      sp.edit().putLong(KEY_LAST_SYNC_SERVER_TS, serverTs).commit()
    }
  }

  /**
   * Reconciles a stored item with an incoming copy of the same id. Receipts always take the
   * maximum of both, and the newer changedAt decides the content.
   */
  private fun mergeItem(old: ChatItem, incoming: ChatItem): ChatItem {
    val oldChangedAt = normalizeChangedAt(old)
    val incomingChangedAt = normalizeChangedAt(incoming)
    val mergedDeliveredAt = maxOf(old.deliveredAt, incoming.deliveredAt)
    val mergedReadAt = maxOf(old.readAt, incoming.readAt)

    // A stale incoming copy contributes only delivery and read times; the stored content stays as
    // it is.
    if (incomingChangedAt < oldChangedAt) {
      return old.copy(deliveredAt = mergedDeliveredAt, readAt = mergedReadAt)
    }

    if (incomingChangedAt > oldChangedAt) {
      // A newer copy replaces the text, attachment and deleted state, but id, peer and direction
      // stay from the stored item. A deletion clears the text and attachment, and nullable reply
      // fields fall back to the old values.
      return ChatItem(
          id = old.id,
          peerUserId = old.peerUserId,
          peerName = incoming.peerName ?: old.peerName,
          isOutgoing = old.isOutgoing,
          text = if (incoming.isDeleted) "" else incoming.text,
          ts = normalizeTs(old, incoming),
          replyToId = incoming.replyToId ?: old.replyToId,
          replyPreviewText = incoming.replyPreviewText ?: old.replyPreviewText,
          attachment = if (incoming.isDeleted) null else incoming.attachment ?: old.attachment,
          isDeleted = incoming.isDeleted,
          isEdited = old.isEdited || incoming.isEdited,
          changedAt = incomingChangedAt,
          deliveredAt = maxOf(old.deliveredAt, incoming.deliveredAt),
          readAt = maxOf(old.readAt, incoming.readAt),
      )
    }

    // On a changedAt tie, deletion is sticky and differing non-blank incoming text wins. Example:
    // old "hi" and incoming "hey" give "hey"; incoming "" keeps "hi".
    val mergedText =
        when {
          old.isDeleted || incoming.isDeleted -> ""
          incoming.text.isNotBlank() && incoming.text != old.text -> incoming.text
          old.text.isNotBlank() -> old.text
          incoming.text.isNotBlank() -> incoming.text
          else -> incoming.text
        }

    // On a tie, the stored changedAt is kept, since both timestamps are equal anyway.
    return ChatItem(
        id = old.id,
        peerUserId = old.peerUserId,
        peerName = incoming.peerName ?: old.peerName,
        isOutgoing = old.isOutgoing,
        text = mergedText,
        ts = normalizeTs(old, incoming),
        replyToId = incoming.replyToId ?: old.replyToId,
        replyPreviewText = incoming.replyPreviewText ?: old.replyPreviewText,
        attachment =
            if (old.isDeleted || incoming.isDeleted) null else incoming.attachment ?: old.attachment,
        isDeleted = old.isDeleted || incoming.isDeleted,
        isEdited = old.isEdited || incoming.isEdited,
        changedAt = oldChangedAt,
        deliveredAt = maxOf(old.deliveredAt, incoming.deliveredAt),
        readAt = maxOf(old.readAt, incoming.readAt),
    )
  }

  /**
   * Gives the effective change time: changedAt if positive, else ts, else 0.
   */
  private fun normalizeChangedAt(item: ChatItem): Long {
    return when {
      item.changedAt > 0L -> item.changedAt
      item.ts > 0L -> item.ts
      else -> 0L
    }
  }

  /**
   * Keeps the earliest positive send time. Example: old 1500 and incoming 1200 give 1200; old 0
   * and incoming 1200 give 1200.
   */
  private fun normalizeTs(old: ChatItem, incoming: ChatItem): Long {
    return when {
      old.ts > 0L && incoming.ts > 0L -> minOf(old.ts, incoming.ts)
      old.ts > 0L -> old.ts
      else -> incoming.ts
    }
  }

  private fun loadOutgoingInternal(sp: SharedPreferences): List<PendingOutgoingChat> {
    val raw = sp.getString(KEY_OUTBOX, null) ?: return emptyList()
    return try {
      val arr = JSONArray(raw)
      val out = ArrayList<PendingOutgoingChat>(arr.length())
      for (i in 0 until arr.length()) {
        val o = arr.optJSONObject(i) ?: continue
        val id = o.optString("id", "")
        val toUserId = o.optString("toUserId", "")
        val text = o.optString("text", "")
        val ts = o.optLong("ts", 0L)
        val replyToId = o.optString("replyToId", "").ifBlank { null }
        val replyPreviewText = o.optString("replyPreviewText", "").ifBlank { null }
        val attachment = parseAttachment(o.optJSONObject("attachment"))
        val lastAttemptAt = o.optLong("lastAttemptAt", 0L)
        val attemptCount = o.optInt("attemptCount", 0)

        // An entry needs an id, a recipient and either text or an attachment; anything else is
        // silently dropped on load.
        if (id.isNotBlank() && toUserId.isNotBlank() && (text.isNotBlank() || attachment != null)) {
          out.add(
              PendingOutgoingChat(
                  id,
                  toUserId,
                  text,
                  ts,
                  replyToId,
                  replyPreviewText,
                  attachment,
                  lastAttemptAt,
                  attemptCount,
              ),
          )
        }
      }
      // sortedBy is stable, so entries with equal ts keep their stored order.
      out.sortedBy { it.ts }
    } catch (e: Throwable) {
      emptyList()
    }
  }

  private fun serializeItems(list: List<ChatItem>): JSONArray {
    val arr = JSONArray()
    // Sorting again here keeps the stored array ordered even when a caller passes an unsorted
    // list.
    for (item in list.sortedWith(compareBy<ChatItem> { it.ts }.thenBy { it.id })) {
      arr.put(
          JSONObject().apply {
            put("id", item.id)
            put("out", item.isOutgoing)
            put("text", item.text)
            put("ts", item.ts)
            // A null is stored as an empty string, and the parsers turn blank back into null via
            // ifBlank.
            put("replyToId", item.replyToId ?: "")
            put("replyPreviewText", item.replyPreviewText ?: "")
            // org.json drops a key whose put value is null, so an item without an attachment has
            // no "attachment" field, and parseAttachment then receives null.
            put("attachment", serializeAttachment(item.attachment))
            put("deleted", item.isDeleted)
            put("edited", item.isEdited)
            // The normalized value is written, so a zero changedAt is stored as ts.
            put("changedAt", normalizeChangedAt(item))
            put("deliveredAt", item.deliveredAt)
            put("readAt", item.readAt)
          },
      )
    }
    return arr
  }

  private fun serializeOutgoing(list: List<PendingOutgoingChat>): JSONArray {
    val arr = JSONArray()
    for (item in list.sortedBy { it.ts }) {
      arr.put(
          JSONObject().apply {
            put("id", item.id)
            put("toUserId", item.toUserId)
            put("text", item.text)
            put("ts", item.ts)
            put("replyToId", item.replyToId ?: "")
            put("replyPreviewText", item.replyPreviewText ?: "")
            put("attachment", serializeAttachment(item.attachment))
            put("lastAttemptAt", item.lastAttemptAt)
            put("attemptCount", item.attemptCount)
          },
      )
    }
    return arr
  }

  private fun parseAttachment(o: JSONObject?): ChatAttachment? {
    if (o == null) return null
    val url = o.optString("url", "").trim()
    if (url.isBlank()) return null
    // A missing or blank kind or fileName defaults to "file".
    val kind = o.optString("kind", "file").trim().ifBlank { "file" }
    val fileName = o.optString("fileName", "").trim().ifBlank { "file" }
    val mimeType = o.optString("mimeType", "").ifBlank { null }
    // Falls back to a "size" field when "sizeBytes" is absent; negative sizes and dimensions are
    // clamped to zero.
    val sizeBytes = o.optLong("sizeBytes", o.optLong("size", 0L)).coerceAtLeast(0L)
    val width = o.optInt("width", 0).coerceAtLeast(0)
    val height = o.optInt("height", 0).coerceAtLeast(0)
    return ChatAttachment(kind, url, fileName, mimeType, sizeBytes, width, height)
  }

  private fun serializeAttachment(attachment: ChatAttachment?): JSONObject? {
    // An attachment without a URL is not written, which matches parseAttachment rejecting a blank
    // url.
    if (attachment == null || attachment.url.isBlank()) return null
    return JSONObject().apply {
      put("kind", attachment.kind)
      put("url", attachment.url)
      put("fileName", attachment.fileName)
      put("mimeType", attachment.mimeType ?: "")
      put("sizeBytes", attachment.sizeBytes)
      put("width", attachment.width)
      put("height", attachment.height)
    }
  }

  /**
   * Peer ids are used untrimmed here, so callers that trim, like upsert, and those that do not,
   * like load, only match when the id has no surrounding spaces.
   */
  private fun key(peerUserId: String) = "chat_$peerUserId"

  private fun historyHydratedKey(peerUserId: String) = KEY_HISTORY_HYDRATED_PREFIX + peerUserId
}
