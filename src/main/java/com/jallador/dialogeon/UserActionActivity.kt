/*
 * Runs a one-to-one chat screen for the peer named by the user id extra. A RecyclerView adapter
 * renders ChatItem rows loaded from ChatStore, and a ChatRelay listener feeds live messages and
 * conversation-change signals back into that same adapter. Sending, editing, replying, forwarding
 * and attachment upload all go through ChatRelay and then call addOrReplace locally, opening a
 * short window in which store reloads caused by the same change are skipped. Scroll state held in
 * userAtBottom and lastPinnedToBottom drives auto-scroll, the scroll-to-bottom button, unread
 * clearing and read receipts, while a main-looper Handler debounces reloads, image prewarming and
 * jump highlights. In onCreate, redirectToMainShell runs first and can hand the launch to
 * MainActivity before any view is set up.
 */
package com.jallador.dialogeon

import android.app.Dialog
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Patterns
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.jallador.dialogeon.chat.ChatAttachment
import com.jallador.dialogeon.chat.ChatAttachmentFileOpener
import com.jallador.dialogeon.chat.ChatAttachmentUploader
import com.jallador.dialogeon.chat.ChatItem
import com.jallador.dialogeon.chat.ChatRelay
import com.jallador.dialogeon.chat.ChatStore
import com.jallador.dialogeon.chat.ChatToasts
import com.jallador.dialogeon.chat.InAppChatToastOverlay
import com.jallador.dialogeon.chat.RemoteImageLoader
import com.jallador.dialogeon.chat.UnreadIndex
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lifecycle calls come in pairs: onResume sets chatScreenVisible, the in-app toast host and the
 * ChatToasts chat state, and onPause clears them. The relay listener added in onCreate is removed
 * in onDestroy.
 */
class UserActionActivity : AppCompatActivity() {

    companion object {
        /**
         * Both keys are read twice: once in redirectToMainShell, which re-sends the values to
         * MainActivity under its own key names, and once in onCreate to fill toUserId and
         * toUserName.
         */
        const val EXTRA_USER_ID = "extra_user_id"
        const val EXTRA_USER_NAME = "extra_user_name"
    }

    /**
     * Returned by ChatAdapter.submit. changed is false only when the new list equals the current
     * one. appendedNewItems tells reloadChatFromStore whether a newer message reached the end of
     * the list, which decides whether to follow it to the bottom.
     */
    private data class AdapterSubmitResult(
        val changed: Boolean,
        val appendedNewItems: Boolean
    )

    /**
     * Returned by addOrReplace. The relay listener only auto-scrolls when the result is not NONE,
     * so a redelivered identical message does not move the list.
     */
    private enum class AdapterItemChange {
        NONE,
        UPDATED,
        INSERTED
    }

    /**
     * Keeps its own copy of the message list, ordered by ts and then id, and uses the activity's
     * helpers for text, backgrounds and menus. Whole-list updates go through submit with DiffUtil,
     * and single-message updates go through addOrReplace with targeted notify calls.
     */
    private inner class ChatAdapter : RecyclerView.Adapter<ChatAdapter.VH>() {
        private val items = ArrayList<ChatItem>()
        /**
         * Holds the ids of outgoing messages still waiting in ChatStore's pending queue for this
         * peer. buildMessageMeta shows "Sending" for them. The set is rebuilt from the store on
         * every submit, and addOrReplace adds outgoing ids in between those rebuilds.
         */
        private val pendingOutgoingIds = linkedSetOf<String>()
        /**
         * Payload marker passed with change notifications when only delivery or read timestamps
         * moved. A bind carrying it rewrites tvMeta alone and leaves the bubble, attachment and
         * listeners untouched.
         */
        private val payloadMetaOnly = "meta_only"
        /**
         * Range bounds plus item ids from the last prewarm pass. An identical signature makes
         * collectImageUrlsInRange return nothing, so scrolling within the same window does not
         * request the same previews again.
         */
        private var lastWarmRangeSignature = ""

        init {
            // With stable ids, RecyclerView can match existing views to rows by getItemId even
            // after notifyDataSetChanged, instead of rebinding everything blindly.
            setHasStableIds(true)
        }

        /**
         * Snapshots both lists before diffing, so DiffUtil compares fixed copies while items is
         * being replaced. An unchanged list only refreshes the pending set. Otherwise the diff
         * runs with move detection, the new list is installed, and the diff is dispatched.
         */
        fun submit(list: List<ChatItem>): AdapterSubmitResult {
            val newList = list.toMutableList()
            val oldList = items.toMutableList()
            val previousLast = oldList.lastOrNull()
            val previousSize = oldList.size
            // Equality here uses ChatItem's equals element by element, so any field change,
            // including a new readAt, counts as a change and goes through the diff.
            if (oldList == newList) {
                refreshPendingOutgoingIds()
                return AdapterSubmitResult(changed = false, appendedNewItems = false)
            }
            val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize(): Int = oldList.size

                override fun getNewListSize(): Int = newList.size

                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                    oldList[oldItemPosition].id == newList[newItemPosition].id

                override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                    oldList[oldItemPosition] == newList[newItemPosition]

                // A pair that differs only in deliveredAt or readAt gets the meta-only payload and
                // a light rebind. Any other content change returns null, which makes the adapter
                // perform a full bind.
                override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? =
                    if (isMetaOnlyChange(oldList[oldItemPosition], newList[newItemPosition])) payloadMetaOnly else null
            }, true)
            // The new list is installed, and pending ids refreshed, before dispatchUpdatesTo. The
            // binds it triggers read items and pendingOutgoingIds, so both must already hold the
            // new state or rows would show stale content or status.
            items.clear()
            items.addAll(newList)
            refreshPendingOutgoingIds()
            diff.dispatchUpdatesTo(this)
            val currentLast = items.lastOrNull()
            // Worked cases: 10 items ending in a message with ts 1000, then 11 items ending with
            // ts 1500, gives true. 11 items whose last is still the same message at the same ts
            // (an older one was inserted above) gives false. A list that stayed the same size or
            // shrank always gives false.
            val appendedNewItems = when {
                currentLast == null -> false
                previousLast == null -> items.isNotEmpty()
                items.size <= previousSize -> false
                currentLast.ts > previousLast.ts -> true
                currentLast.id != previousLast.id -> true
                else -> false
            }
            return AdapterSubmitResult(changed = true, appendedNewItems = appendedNewItems)
        }

        /**
         * Matching is by id. An identical item returns NONE with no notification. A changed item
         * is replaced in place, and a new one is appended, re-sorted and announced at its sorted
         * position.
         */
        fun addOrReplace(item: ChatItem): AdapterItemChange {
            // Outgoing ids are recorded before any early return, so a freshly sent or edited
            // message shows "Sending" until the next submit refreshes the set from ChatStore.
            if (item.isOutgoing) pendingOutgoingIds.add(item.id)
            val idx = items.indexOfFirst { it.id == item.id }
            if (idx >= 0) {
                val old = items[idx]
                if (old == item) return AdapterItemChange.NONE

                items[idx] = item

                if (isMetaOnlyChange(old, item)) notifyItemChanged(idx, payloadMetaOnly)
                else notifyItemChanged(idx)

                return AdapterItemChange.UPDATED
            } else {
                items.add(item)
                // Sorting by ts then id keeps the same order that submit's append check and
                // scrollToBottom depend on. Example: with ts values [100, 300], a new item with ts
                // 200 lands at position 1, and notifyItemInserted(1) is sent.
                items.sortWith(compareBy<ChatItem> { it.ts }.thenBy { it.id })
                val pos = items.indexOfFirst { it.id == item.id }
                if (pos >= 0) {
                    notifyItemInserted(pos)
                    return AdapterItemChange.INSERTED
                } else {
                    notifyDataSetChanged()
                    return AdapterItemChange.INSERTED
                }
            }
        }

        /**
         * The id is trimmed first, and a blank one gives NO_POSITION. A missing id gives -1 from
         * indexOfFirst, so callers only need to test for a negative result.
         */
        fun findPositionByMessageId(messageId: String): Int {
            val target = messageId.trim()
            if (target.isBlank()) return RecyclerView.NO_POSITION
            return items.indexOfFirst { it.id == target }
        }

        fun findItemById(messageId: String): ChatItem? {
            val pos = findPositionByMessageId(messageId)
            if (pos < 0) return null
            return items[pos]
        }

        /**
         * Reads the whole pending queue from ChatStore each time and keeps only the entries
         * addressed to the current peer, replacing the previous contents entirely.
         */
        private fun refreshPendingOutgoingIds() {
            pendingOutgoingIds.clear()
            pendingOutgoingIds.addAll(
                ChatStore.loadPendingOutgoing(this@UserActionActivity)
                    .filter { it.toUserId == toUserId }
                    .map { it.id }
            )
        }

        /**
         * Copies the old item with the new item's deliveredAt and readAt and compares the result.
         * Equality means nothing else changed. Example: deliveredAt going from 0 to 500 with the
         * same text returns true, while an edited text returns false.
         */
        private fun isMetaOnlyChange(old: ChatItem, item: ChatItem): Boolean {
            val normalizedOld = old.copy(
                deliveredAt = item.deliveredAt,
                readAt = item.readAt
            )
            return normalizedOld == item
        }

        /**
         * The adapter has one view type. Each holder looks its child views up once here, so
         * bindMessage never calls findViewById.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_message, parent, false)
            return VH(
                root = v,
                bubble = v.findViewById(R.id.bubbleContainer),
                replyPreview = v.findViewById(R.id.replyPreview),
                tvReplyAuthor = v.findViewById(R.id.tvReplyAuthor),
                tvReplyText = v.findViewById(R.id.tvReplyText),
                ivAttachment = v.findViewById(R.id.ivAttachment),
                tvFile = v.findViewById(R.id.tvFile),
                tvMsg = v.findViewById(R.id.tvMsg),
                tvMeta = v.findViewById(R.id.tvMeta)
            )
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            bindMessage(holder, items[position], payloadOnly = false)
        }

        /**
         * When any payload is the meta-only marker, only the meta line is rebound. An empty or
         * other payload list falls back to super, which calls the two-argument overload and
         * performs a full bind.
         */
        override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) {
            if (payloads.any { it == payloadMetaOnly }) {
                bindMessage(holder, items[position], payloadOnly = true)
            } else {
                super.onBindViewHolder(holder, position, payloads)
            }
        }

        /**
         * Holders are recycled, so a full bind resets every view it touches: visibility, alpha,
         * typeface, text, layout size and listeners. A payload-only bind skips all of that and
         * updates tvMeta, which is written in both cases.
         */
        private fun bindMessage(holder: VH, m: ChatItem, payloadOnly: Boolean) {
            val host = this@UserActionActivity

            if (!payloadOnly) {
                // Outgoing bubbles are pushed to the end and incoming ones to the start. Gravity
                // is only applied when the bubble's parent uses FrameLayout parameters.
                val lp = holder.bubble.layoutParams
                if (lp is FrameLayout.LayoutParams) {
                    lp.gravity = if (m.isOutgoing) Gravity.END else Gravity.START
                    holder.bubble.layoutParams = lp
                }

                holder.bubble.setBackgroundResource(host.bubbleBackgroundRes(m))
                // The reply snippet is chosen in this order: the preview text stored on the
                // message, then a preview built from the target if it is loaded in items,
                // otherwise empty. An empty snippet hides the reply block even when replyToId is
                // set.
                val replyId = m.replyToId?.takeIf { it.isNotBlank() }.orEmpty()
                val replyTarget = if (replyId.isNotBlank()) findItemById(replyId) else null
                val replySnippet = when {
                    replyId.isBlank() -> ""
                    !m.replyPreviewText.isNullOrBlank() -> m.replyPreviewText.trim()
                    replyTarget != null -> host.buildMessagePreviewText(replyTarget)
                    else -> ""
                }

                // Alpha and texts are reset even when the block is hidden, because a recycled
                // holder may still carry a dimmed or filled reply preview from an earlier row.
                if (replyId.isBlank() || replySnippet.isBlank()) {
                    holder.replyPreview.visibility = View.GONE
                    holder.replyPreview.alpha = 1f
                    holder.tvReplyAuthor.text = ""
                    holder.tvReplyText.text = ""
                } else {
                    holder.replyPreview.visibility = View.VISIBLE
                    holder.replyPreview.alpha = if (m.isDeleted) 0.7f else 1f
                    holder.tvReplyAuthor.text = host.buildReplyAuthorLabel(replyTarget)
                    holder.tvReplyText.text = replySnippet
                }
                // File label and click listeners are cleared before the branches below, since only
                // some of those branches set them again.
                holder.tvFile.visibility = View.GONE
                holder.tvFile.text = ""
                holder.tvFile.setOnClickListener(null)
                holder.ivAttachment.setOnClickListener(null)

                // Deleted messages show a dimmed, italic placeholder in place of their content,
                // and any image is cleared from the view along with its tag.
                if (m.isDeleted) {
                    holder.ivAttachment.visibility = View.GONE
                    holder.ivAttachment.tag = null
                    holder.ivAttachment.setImageDrawable(null)
                    holder.tvMsg.visibility = View.VISIBLE
                    holder.tvMsg.text = if (m.isOutgoing) "You deleted this message" else "Message deleted"
                    holder.tvMsg.alpha = 0.7f
                    holder.tvMsg.setTypeface(holder.tvMsg.typeface, android.graphics.Typeface.ITALIC)
                } else {
                    // Alpha and typeface are restored because this holder may have shown a deleted
                    // message before being recycled.
                    holder.tvMsg.alpha = 1f
                    holder.tvMsg.setTypeface(holder.tvMsg.typeface, android.graphics.Typeface.NORMAL)

                    val attachment = m.attachment
                    if (attachment?.isImage == true) {
                        holder.ivAttachment.visibility = View.VISIBLE
                        // The view's size is fixed from the attachment's stored dimensions before
                        // loading starts, so the row does not jump when the image arrives.
                        host.applyAttachmentBounds(holder.ivAttachment, attachment)
                        RemoteImageLoader.loadInto(holder.ivAttachment, attachment.url)
                        holder.ivAttachment.setOnClickListener { host.openAttachment(m) }
                    } else {
                        holder.ivAttachment.visibility = View.GONE
                        holder.ivAttachment.tag = null
                        holder.ivAttachment.setImageDrawable(null)
                        // Width and height go back to WRAP_CONTENT to undo the fixed size
                        // applyAttachmentBounds may have set on this recycled view.
                        val lp = holder.ivAttachment.layoutParams
                        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
                        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        holder.ivAttachment.layoutParams = lp
                    }

                    // Non-image attachments are shown as a tappable text label, which opens the
                    // file through openAttachment.
                    val fileAttachment = m.attachment?.takeIf { !it.isImage }
                    if (fileAttachment != null) {
                        holder.tvFile.visibility = View.VISIBLE
                        holder.tvFile.text = host.buildAttachmentPreviewText(fileAttachment)
                        holder.tvFile.setOnClickListener { host.openAttachment(m) }
                    }

                    if (m.text.isBlank()) {
                        holder.tvMsg.visibility = View.GONE
                        holder.tvMsg.text = ""
                    } else {
                        holder.tvMsg.visibility = View.VISIBLE
                        holder.tvMsg.text = m.text
                    }
                }

                // Long-pressing any part of the row opens the same message menu, anchored to the
                // bubble. Plain taps on the root, bubble and text do the same, while a tap on the
                // reply preview jumps instead.
                holder.root.setOnLongClickListener {
                    host.showMessageMenu(holder.bubble, m)
                    true
                }
                holder.bubble.setOnLongClickListener {
                    host.showMessageMenu(holder.bubble, m)
                    true
                }
                holder.replyPreview.setOnLongClickListener {
                    host.showMessageMenu(holder.bubble, m)
                    true
                }
                holder.root.setOnClickListener { host.showMessageMenu(holder.bubble, m) }
                holder.bubble.setOnClickListener { host.showMessageMenu(holder.bubble, m) }
                // scrollToMessage only finds messages already loaded in the adapter, so a reply to
                // an older message outside the list shows a toast instead of scrolling.
                holder.replyPreview.setOnClickListener {
                    val targetId = m.replyToId?.trim().orEmpty()
                    if (targetId.isEmpty()) return@setOnClickListener
                    val jumped = host.scrollToMessage(targetId)
                    if (!jumped) {
                        Toast.makeText(host, "Исходное сообщение не найдено", Toast.LENGTH_SHORT).show()
                    }
                }
                holder.tvMsg.setOnClickListener { host.showMessageMenu(holder.bubble, m) }
                holder.tvFile.setOnLongClickListener {
                    host.showMessageMenu(holder.bubble, m)
                    true
                }
                holder.ivAttachment.setOnLongClickListener {
                    host.showMessageMenu(holder.bubble, m)
                    true
                }
            }

            // The meta line is written on every bind, including meta-only payload binds. This is
            // what lets a Delivered or Read change update without rebinding the whole bubble.
            holder.tvMeta.text = host.buildMessageMeta(m)
        }

        /**
         * Called after each store reload so the next prewarm pass runs even if the visible range
         * and ids look the same as before.
         */
        fun resetPreviewWarmState() {
            lastWarmRangeSignature = ""
        }

        /**
         * Clamps the range into the list and builds a signature from the bounds and ids. A
         * repeated signature returns an empty list. Example: 20 items with a range of -2..25 gives
         * 0..19 and a signature like "0:19:id1|id2|…". Image URLs are trimmed, blank ones skipped,
         * and duplicates removed in order.
         */
        fun collectImageUrlsInRange(start: Int, endInclusive: Int): List<String> {
            if (items.isEmpty()) return emptyList()
            val safeStart = start.coerceIn(0, items.lastIndex)
            val safeEnd = endInclusive.coerceIn(safeStart, items.lastIndex)
            val slice = items.subList(safeStart, safeEnd + 1)
            val signature = buildString {
                append(safeStart).append(':').append(safeEnd).append(':')
                slice.forEach { item ->
                    append(item.id).append('|')
                }
            }
            if (signature == lastWarmRangeSignature) return emptyList()
            lastWarmRangeSignature = signature
            val urls = LinkedHashSet<String>()
            slice.forEach { item ->
                val attachment = item.attachment
                if (attachment?.isImage == true) {
                    attachment.url.trim().takeIf { it.isNotEmpty() }?.let(urls::add)
                }
            }
            return urls.toList()
        }

        /**
         * True for ids in the pending set, which buildMessageMeta uses to label a message
         * "Sending" before it has a delivery timestamp.
         */
        fun hasPendingOutgoing(messageId: String): Boolean = pendingOutgoingIds.contains(messageId)

        override fun getItemCount(): Int = items.size
        /**
         * The row id is the hash of the message id, so it stays the same when a row moves after
         * sorting or a reload.
         */
        override fun getItemId(position: Int): Long = items[position].id.hashCode().toLong()

        /**
         * Holds the child views looked up once in onCreateViewHolder. bindMessage rewrites them on
         * every full bind.
         */
        inner class VH(
            val root: View,
            val bubble: View,
            val replyPreview: View,
            val tvReplyAuthor: TextView,
            val tvReplyText: TextView,
            val ivAttachment: ImageView,
            val tvFile: TextView,
            val tvMsg: TextView,
            val tvMeta: TextView
        ) : RecyclerView.ViewHolder(root)
    }

    private lateinit var root: View
    private lateinit var header: View
    private lateinit var rvChat: RecyclerView
    private lateinit var inputBar: View
    /**
     * Stays empty when the extra is missing. Most actions, sync calls and read marking return
     * early on a blank id.
     */
    private var toUserId: String = ""
    private var toUserName: String = ""

    private lateinit var adapter: ChatAdapter
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var btnScrollToBottom: View
    /**
     * True when the list cannot scroll further down. It is set in updateUserAtBottom and combined
     * with isNearBottom to decide auto-scroll and read marking.
     */
    private var userAtBottom: Boolean = true
    /**
     * The pinned state from the previous updateUserAtBottom call. A change from false to true
     * triggers a non-forced read mark.
     */
    private var lastPinnedToBottom: Boolean = true
    /**
     * A new overlay is created in every onResume and released in onPause, and ChatToasts is given
     * the same reference each time.
     */
    private var inAppToastHost: InAppChatToastOverlay? = null
    private lateinit var tvName: TextView
    private lateinit var tvSubtitle: TextView

    private lateinit var btnAttach: MaterialButton
    private lateinit var btnSend: MaterialButton
    private lateinit var etChat: EditText

    private lateinit var replyBar: View
    private lateinit var tvReplyTitle: TextView
    private lateinit var tvReplyText: TextView
    private lateinit var btnReplyCancel: TextView
    private lateinit var btnCall: View
    private lateinit var btnActions: View

    /**
     * Reply and edit modes exclude each other: setting one clears the other, and
     * clearComposerModes clears both and hides the reply bar.
     */
    private var pendingReply: ChatItem? = null
    private var pendingEdit: ChatItem? = null
    /**
     * Kept so that opening another preview or destroying the activity dismisses the dialog still
     * on screen.
     */
    private var imagePreviewDialog: Dialog? = null
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * The same Runnable instance is reused, so removeCallbacks in scheduleReloadFromStore cancels
     * a pending reload before posting a new one, debouncing bursts of changes.
     */
    private val reloadFromStoreRunnable = Runnable {
        if (isFinishing || isDestroyed) return@Runnable
        reloadChatFromStore(forceScrollToBottom = false)
    }
    private val warmVisiblePreviewsRunnable = Runnable {
        if (isFinishing || isDestroyed) return@Runnable
        warmVisibleImagePreviews()
    }

    /**
     * An uptime deadline set by noteDirectChatMutation. Before it passes, onConversationChanged is
     * ignored, because the local addOrReplace already shows the change the relay is reporting.
     * Uptime is used so changes to the wall clock cannot move the deadline.
     */
    private var suppressConversationReloadUntilUptime = 0L
    /**
     * Id of the bubble drawn with the highlight background after a reply jump, and the pending
     * Runnable that clears it.
     */
    private var jumpHighlightMessageId: String? = null
    private var jumpHighlightClearRunnable: Runnable? = null
    /**
     * Wall-clock time of the last markConversationRead call. It limits non-forced calls to one
     * every two seconds.
     */
    private var lastReadMarkAttemptAt = 0L
    /**
     * True between onResume and onPause. Unread clearing and read marking only run while it is
     * set.
     */
    private var chatScreenVisible: Boolean = false

    /**
     * The system document picker returns null when the user cancels, so only an actual selection
     * reaches the confirmation dialog.
     */
    private val attachPicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) handlePickedAttachment(uri)
    }

    /**
     * Receives relay events for every conversation and acts only on those whose peer id matches
     * toUserId.
     */
    private val relayListener = object : ChatRelay.Listener {
        override fun onIncomingMessage(item: ChatItem) {
            if (item.peerUserId == toUserId) {
                noteDirectChatMutation()
                // Pinned state is read before inserting, because the new row would push the last
                // visible position away from the end and make the screen look scrolled up.
                val pinnedToBottom = userAtBottom || isNearBottom()
                val change = adapter.addOrReplace(item)
                if (pinnedToBottom && change != AdapterItemChange.NONE) {
                    scrollToBottom()
                } else {
                    updateUserAtBottom()
                }
                // For an incoming message, history is requested if ChatStore has not yet loaded it
                // for this peer, and then a throttled read mark is attempted.
                if (!item.isOutgoing && toUserId.isNotBlank()) {
                    if (!ChatStore.isHistoryHydrated(this@UserActionActivity, toUserId)) {
                        ChatRelay.requestPeerHistory(this@UserActionActivity, toUserId)
                    }
                    maybeMarkConversationRead(force = false)
                }
            }
        }

        override fun onConversationChanged(peerUserId: String) {
            if (peerUserId != toUserId) return
            // A change inside the suppression window is skipped. Any other change schedules a
            // debounced reload, 180 ms by default.
            if (SystemClock.uptimeMillis() < suppressConversationReloadUntilUptime) return
            scheduleReloadFromStore()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The title is cleared before super.onCreate so the window never shows a default label
        // while the action bar is being hidden.
        title = ""
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        // When redirectToMainShell returns true, MainActivity has already been started and this
        // instance is finishing, so no layout is inflated and none of the setup below runs.
        if (redirectToMainShell()) return
        setContentView(R.layout.activity_user_action)

        root = findViewById(R.id.root)
        header = findViewById(R.id.header)
        rvChat = findViewById(R.id.rvChat)

        inputBar = findViewById(R.id.inputBar)
        etChat = findViewById(R.id.etChat)
        btnAttach = findViewById(R.id.btnAttach)
        btnSend = findViewById(R.id.btnSend)

        btnCall = findViewById(R.id.btnCall)
        btnActions = findViewById(R.id.btnActions)

        replyBar = findViewById(R.id.replyBar)
        tvReplyTitle = findViewById(R.id.tvReplyTitle)
        tvReplyText = findViewById(R.id.tvReplyText)
        btnReplyCancel = findViewById(R.id.btnReplyCancel)
        btnScrollToBottom = findViewById(R.id.btnScrollToBottom)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        btnReplyCancel.setOnClickListener { cancelComposerMode() }
        btnScrollToBottom.setOnClickListener { scrollToBottom() }

        // A name that is blank or equal to the user id is dropped, so refreshPeerHeaderName falls
        // back to the stored contact name or public number.
        toUserId = intent.getStringExtra(EXTRA_USER_ID).orEmpty()
        toUserName = intent.getStringExtra(EXTRA_USER_NAME)?.trim()
            ?.takeIf { it.isNotEmpty() && it != toUserId }
            .orEmpty()

        tvName = findViewById(R.id.tvName)
        tvSubtitle = findViewById(R.id.tvSubtitle)
        refreshPeerHeaderName()

        adapter = ChatAdapter()
        // The adapter only uses the default view type 0, which is the type whose pool size is
        // raised here. With itemAnimator set to null, meta and highlight changes redraw at once
        // instead of cross-fading.
        layoutManager = LinearLayoutManager(this).apply { stackFromEnd = false }
        rvChat.layoutManager = layoutManager
        rvChat.adapter = adapter
        rvChat.setItemViewCacheSize(24)
        rvChat.recycledViewPool.setMaxRecycledViews(0, 32)
        rvChat.itemAnimator = null
        rvChat.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                updateUserAtBottom()
                // Prewarm requests are debounced by 120 ms while scrolling and run immediately
                // once scrolling stops.
                scheduleViewportPreviewWarmup(120L)
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    scheduleViewportPreviewWarmup(0L)
                }
            }
        })

        // The listener is registered before the first load, so events arriving during startup are
        // not missed. The initial load forces the list to the bottom, and a sync for this peer is
        // requested only when an id is present.
        ChatRelay.start(this)
        ChatRelay.addListener(relayListener)
        reloadChatFromStore(forceScrollToBottom = true)
        if (toUserId.isNotBlank()) {
            ChatRelay.ensureConversationSync(this, toUserId)
        }

        btnActions.setOnClickListener { showPeerActionsMenu(it) }

        btnAttach.setOnClickListener { startAttachmentPicker() }
        updateSendButtonAppearance(isEditing = false)
        configureAttachmentPasteSupport()

        btnCall.setOnClickListener {
            CallStarter.startOutgoingCall(this@UserActionActivity, toUserId)
            finish()
        }

        // In edit mode the text replaces the message being edited. Otherwise a new message is
        // sent, replying to pendingReply if it is set. On a failed edit or send the typed text and
        // composer mode are kept. Only a new message scrolls to the bottom.
        fun doSend() {
            val text = etChat.text?.toString().orEmpty().trim()
            if (text.isBlank()) return
            val editing = pendingEdit
            if (editing != null) {
                val edited = ChatRelay.editOwnMessage(this, toUserId, editing.id, text)
                if (edited == null) {
                    Toast.makeText(this, "Edit failed", Toast.LENGTH_SHORT).show()
                    return
                }
                noteDirectChatMutation()
                adapter.addOrReplace(edited)
                etChat.setText("")
                clearComposerModes()
                return
            }
            val created = ChatRelay.send(this, toUserId, text, pendingReply) ?: return
            noteDirectChatMutation()
            adapter.addOrReplace(created)
            etChat.setText("")
            clearComposerModes()
            scrollToBottom()
        }

        btnSend.setOnClickListener { doSend() }
        // Ctrl+Enter sends the message. Any other key returns false, so a plain Enter still
        // reaches the EditText.
        etChat.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN && event.isCtrlPressed) {
                doSend()
                true
            } else {
                false
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Clears the system notification for this peer. It runs inside runCatching, so a missing
        // service or a failing cancel does not break onResume.
        runCatching {
            val nm = getSystemService(NOTIFICATION_SERVICE) as? NotificationManager
            nm?.cancel(ChatActions.notifIdForPeer(toUserId))
        }
        chatScreenVisible = true
        if (toUserId.isNotBlank()) UnreadIndex.clearForPeer(applicationContext, toUserId)
        // The overlay is anchored to the input bar and registered with ChatToasts, so incoming
        // toasts show inside this screen while it is resumed.
        inAppToastHost = InAppChatToastOverlay(this, inputBar)
        ChatToasts.setInAppHost(inAppToastHost)
        // Changes that happened while paused are loaded without forcing a scroll, which keeps the
        // user's reading position.
        reloadChatFromStore(forceScrollToBottom = false)
        updateUserAtBottom()
        scheduleViewportPreviewWarmup(0L)

        if (toUserId.isNotBlank()) {
            val pinnedToBottom = userAtBottom || isNearBottom()
            ChatToasts.setChatState(toUserId, true, pinnedToBottom)
            ChatRelay.ensureConversationSync(this, toUserId)
            // Entering the screen forces a read mark, bypassing both the bottom check and the
            // two-second throttle.
            maybeMarkConversationRead(force = true)
        }
    }

    /**
     * All queued handler work is dropped: pending reloads, prewarm passes and highlight clearing.
     * ChatToasts is told the chat is no longer visible.
     */
    override fun onPause() {
        chatScreenVisible = false
        uiHandler.removeCallbacksAndMessages(null)
        uiHandler.removeCallbacks(warmVisiblePreviewsRunnable)
        ChatToasts.setInAppHost(null)
        inAppToastHost = null
        if (toUserId.isNotBlank()) {
            ChatToasts.setChatState(toUserId, false, false)
        }
        super.onPause()
    }

    /**
     * The preview dialog is dismissed here, since a dialog still showing would stay attached to a
     * window that is being destroyed.
     */
    override fun onDestroy() {
        uiHandler.removeCallbacksAndMessages(null)
        imagePreviewDialog?.dismiss()
        imagePreviewDialog = null
        super.onDestroy()
        ChatRelay.removeListener(relayListener)
    }

    private fun startAttachmentPicker() {
        if (toUserId.isBlank()) {
            Toast.makeText(this, "Choose a contact first", Toast.LENGTH_SHORT).show()
            return
        }
        attachPicker.launch(arrayOf("*/*"))
    }

    /**
     * Accepts pasted or dropped media into the text field. Returning null marks the content as
     * consumed and starts the attachment flow. Returning the payload lets the EditText insert it
     * the usual way.
     */
    private fun configureAttachmentPasteSupport() {
        ViewCompat.setOnReceiveContentListener(
            etChat,
            arrayOf("image/*", "video/*", "audio/*", "application/*")
        ) { _, payload ->
            val clip = payload.clip
            if (clip.itemCount <= 0) return@setOnReceiveContentListener payload

            val attachmentUris = mutableListOf<Uri>()
            var hasUnsupportedContent = false
            for (index in 0 until clip.itemCount) {
                val item = clip.getItemAt(index)
                val uri = item.uri
                // Each clip item is sorted into one of three cases. A single text item or an
                // unsupported URI or intent anywhere in the clip hands the whole payload back, so
                // pasting text mixed with images inserts normally and nothing is uploaded.
                when {
                    uri != null && isClipboardAttachmentUri(uri) -> {
                        attachmentUris += uri
                    }
                    !item.text.isNullOrBlank() -> {
                        hasUnsupportedContent = true
                    }
                    item.uri != null || item.intent != null -> {
                        hasUnsupportedContent = true
                    }
                }
            }

            if (attachmentUris.isEmpty() || hasUnsupportedContent) {
                return@setOnReceiveContentListener payload
            }

            handlePastedAttachments(attachmentUris)
            null
        }
    }

    /**
     * Only content, file and android.resource URIs qualify. A resolver MIME type decides first,
     * and anything under text/ is rejected. Without a type, the name's extension decides.
     * Examples: a content URI typed image/png is accepted, one typed text/plain is rejected, and
     * an untyped file URI ending in .pdf is accepted.
     */
    private fun isClipboardAttachmentUri(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase(Locale.ROOT).orEmpty()
        if (scheme != "content" && scheme != "file" && scheme != "android.resource") {
            return false
        }

        val mime = runCatching {
            contentResolver.getType(uri)?.lowercase(Locale.ROOT).orEmpty()
        }.getOrDefault("")
        if (mime.isNotBlank()) {
            return !mime.startsWith("text/")
        }

        val name = (uri.lastPathSegment ?: uri.path).orEmpty().lowercase(Locale.ROOT)
        val attachmentExtensions = listOf(
            ".jpg", ".jpeg", ".png", ".gif", ".webp", ".bmp", ".heic", ".heif", ".avif",
            ".pdf", ".zip", ".rar", ".7z", ".txt", ".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx"
        )
        return attachmentExtensions.any(name::endsWith)
    }

    private fun handlePickedAttachment(uri: Uri) {
        confirmAndSendAttachments(listOf(uri), fromClipboard = false)
    }

    private fun handlePastedAttachments(uris: List<Uri>) {
        confirmAndSendAttachments(uris, fromClipboard = true)
    }

    /**
     * Needs a current peer. URIs are de-duplicated, and nothing is sent until the user confirms in
     * a dialog. A single URI gets a dialog naming the file, and several get a summary of how many
     * images and files they contain.
     */
    private fun confirmAndSendAttachments(uris: List<Uri>, fromClipboard: Boolean) {
        if (toUserId.isBlank()) {
            Toast.makeText(this, "Choose a contact first", Toast.LENGTH_SHORT).show()
            return
        }

        // URIs whose string form is blank are dropped, and distinct removes repeats, such as the
        // same item pasted twice.
        val uniqueUris = uris
            .mapNotNull { uri -> uri.toString().takeIf { it.isNotBlank() }?.let { uri } }
            .distinct()
        if (uniqueUris.isEmpty()) return

        if (uniqueUris.size == 1) {
            val uri = uniqueUris.first()
            val (name, isImage) = describePickedAttachment(uri)
            val title = if (isImage) "Отправить изображение?" else "Отправить файл?"
            val suffix = if (fromClipboard) "из буфера " else ""
            val body = if (name.isNotBlank()) {
                if (isImage) {
                    "Изображение $suffix«$name» будет отправлено в чат."
                } else {
                    "Файл $suffix«$name» будет отправлен в чат."
                }
            } else {
                if (isImage) {
                    "Изображение ${suffix}будет отправлено в чат."
                } else {
                    "Файл ${suffix}будет отправлен в чат."
                }
            }

            AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(body)
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Отправить") { _, _ ->
                    uploadAndSendAttachments(uniqueUris)
                }
                .show()
            return
        }

        // Each URI is classified with describePickedAttachment. Counts of 2 to 4 use one Russian
        // plural form and every other count above 1 uses another. Example: 3 images and 1 file
        // give "3 изображения и 1 файл".
        val stats = uniqueUris.map(::describePickedAttachment)
        val imageCount = stats.count { it.second }
        val fileCount = stats.size - imageCount
        val parts = buildList {
            if (imageCount > 0) {
                add(
                    when {
                        imageCount == 1 -> "1 изображение"
                        imageCount in 2..4 -> "$imageCount изображения"
                        else -> "$imageCount изображений"
                    }
                )
            }
            if (fileCount > 0) {
                add(
                    when {
                        fileCount == 1 -> "1 файл"
                        fileCount in 2..4 -> "$fileCount файла"
                        else -> "$fileCount файлов"
                    }
                )
            }
        }

        val suffix = if (fromClipboard) " из буфера" else ""
        AlertDialog.Builder(this)
            .setTitle("Отправить вложения?")
            .setMessage("Будет отправлено ${parts.joinToString(" и ")}$suffix.")
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Отправить") { _, _ ->
                uploadAndSendAttachments(uniqueUris)
            }
            .show()
    }

    /**
     * The typed text is captured once, before any upload starts, and left empty in edit mode.
     * Attach and send stay disabled while uploads run one after another.
     */
    private fun uploadAndSendAttachments(uris: List<Uri>) {
        val targets = uris.filter { it.toString().isNotBlank() }
        if (targets.isEmpty()) return

        val firstMessageText = if (pendingEdit == null) {
            etChat.text?.toString().orEmpty().trim()
        } else {
            ""
        }

        btnAttach.isEnabled = false
        btnSend.isEnabled = false
        Toast.makeText(this, "Uploading…", Toast.LENGTH_SHORT).show()

        // Uploads one attachment at a time; only the first message carries the typed text and reply.
        fun sendAt(index: Int) {
            // Past the last index every upload succeeded, so the buttons come back and the
            // composer is reset. A failure at any step re-enables the buttons but keeps the text
            // and reply mode, so the user can try again.
            if (index >= targets.size) {
                btnAttach.isEnabled = true
                btnSend.isEnabled = true
                etChat.setText("")
                clearComposerModes()
                scrollToBottom()
                return
            }

            // The callback body runs through runOnUiThread because it touches views and the
            // adapter.
            ChatAttachmentUploader.uploadAsync(this, targets[index]) { attachment, err ->
                runOnUiThread {
                    if (err != null || attachment == null) {
                        btnAttach.isEnabled = true
                        btnSend.isEnabled = true
                        Toast.makeText(
                            this,
                            err?.message?.trim().takeIf { !it.isNullOrBlank() } ?: "Upload failed",
                            Toast.LENGTH_LONG
                        ).show()
                        return@runOnUiThread
                    }

                    // Only the first message carries the typed text and the reply target. Later
                    // attachments are sent with empty text and no reply, so the caption is not
                    // repeated.
                    val text = if (index == 0) firstMessageText else ""
                    val replyTarget = if (index == 0) pendingReply else null
                    val item = ChatRelay.send(this, toUserId, text, replyTarget, attachment)
                    if (item == null) {
                        btnAttach.isEnabled = true
                        btnSend.isEnabled = true
                        Toast.makeText(this, "Send failed", Toast.LENGTH_SHORT).show()
                        return@runOnUiThread
                    }

                    noteDirectChatMutation()
                    adapter.addOrReplace(item)
                    // The next upload starts only after this one is sent and added, so messages
                    // arrive in the order the URIs were given.
                    sendAt(index + 1)
                }
            }
        }

        sendAt(0)
    }

    /**
     * The display name comes from the provider's DISPLAY_NAME column, falling back to the last
     * path segment. The image flag comes from the MIME type or the extension. Example: with no
     * display name and a segment of "docs/photo.HEIC", the name is "photo.HEIC" and it counts as
     * an image.
     */
    private fun describePickedAttachment(uri: Uri): Pair<String, Boolean> {
        var name = runCatching {
            contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                val idx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                if (idx < 0 || !cursor.moveToFirst()) return@use ""
                cursor.getString(idx).orEmpty().trim()
            }.orEmpty()
        }.getOrDefault("")
        if (name.isBlank()) {
            name = uri.lastPathSegment.orEmpty().substringAfterLast('/').trim()
        }
        val mime = contentResolver.getType(uri).orEmpty().lowercase(Locale.ROOT)
        val isImage = mime.startsWith("image/") ||
            name.lowercase(Locale.ROOT).let { lower ->
                lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png") ||
                    lower.endsWith(".gif") || lower.endsWith(".webp") || lower.endsWith(".bmp") ||
                    lower.endsWith(".heic") || lower.endsWith(".heif") || lower.endsWith(".avif")
            }
        return name to isImage
    }

    /**
     * Images show as "Photo". Files show their name cut to 96 characters, or just "File" when the
     * name is blank.
     */
    private fun buildAttachmentPreviewText(attachment: ChatAttachment?): String {
        if (attachment == null) return ""
        if (attachment.isImage) return "Photo"
        val name = attachment.fileName.trim()
        return if (name.isBlank()) "File" else "File: ${name.take(96)}"
    }

    /**
     * Deleted messages get the same placeholder shown in the bubble. Otherwise line breaks and
     * whitespace runs collapse to single spaces and the text is cut to 140 characters, falling
     * back to the attachment label. Example: "a\n\n  b" becomes "a b".
     */
    private fun buildMessagePreviewText(item: ChatItem): String {
        if (item.isDeleted) {
            return if (item.isOutgoing) "You deleted this message" else "Message deleted"
        }

        val normalizedText = item.text.replace('\n', ' ')
            .replace(Regex("\\s+"), " ")
            .trim()
        if (normalizedText.isNotBlank()) return normalizedText.take(140)
        return buildAttachmentPreviewText(item.attachment)
    }

    /**
     * A missing target gives a generic label, and the user's own message gives the self label.
     * Otherwise the peer's resolved name is used, then the header text, then a generic contact
     * label.
     */
    private fun buildReplyAuthorLabel(item: ChatItem?): String {
        return when {
            item == null -> "Сообщение"
            item.isOutgoing -> "Вы"
            toUserName.isNotBlank() -> toUserName
            tvName.text.isNullOrBlank().not() -> tvName.text.toString()
            else -> "Контакт"
        }
    }

    /**
     * Picks one of four bubble drawables from direction and whether this message is the current
     * jump target.
     */
    private fun bubbleBackgroundRes(item: ChatItem): Int {
        val isJumpHighlighted = item.id == jumpHighlightMessageId
        return when {
            item.isOutgoing && isJumpHighlighted -> R.drawable.chat_bubble_out_highlight
            item.isOutgoing -> R.drawable.chat_bubble_out
            isJumpHighlighted -> R.drawable.chat_bubble_in_highlight
            else -> R.drawable.chat_bubble_in
        }
    }

    private fun openAttachment(item: ChatItem) {
        val attachment = item.attachment ?: return
        if (attachment.isImage) {
            showImagePreview(attachment)
        } else {
            ChatAttachmentFileOpener.open(this, attachment)
        }
    }

    /**
     * Shows the full-size image in a black fullscreen dialog. Tapping the image or the space
     * around it dismisses the dialog. An earlier preview is dismissed before this one replaces it
     * in imagePreviewDialog.
     */
    private fun showImagePreview(attachment: ChatAttachment) {
        val dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val image = ImageView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ).apply {
                gravity = Gravity.CENTER
            }
            adjustViewBounds = true
            setBackgroundColor(Color.BLACK)
            scaleType = ImageView.ScaleType.FIT_CENTER
            setOnClickListener { dialog.dismiss() }
        }
        val container = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(image)
            setOnClickListener { dialog.dismiss() }
        }
        dialog.setContentView(container)
        dialog.window?.setBackgroundDrawableResource(android.R.color.black)
        imagePreviewDialog?.dismiss()
        imagePreviewDialog = dialog
        RemoteImageLoader.loadFullInto(image, attachment.url)
        dialog.show()
    }

    /**
     * Menu ids 1, 2 and 3 map to rename, delete and manual sync in the click listener below. The
     * menu is not shown without a peer.
     */
    private fun showPeerActionsMenu(anchor: View) {
        if (toUserId.isBlank()) return
        val popup = PopupMenu(this, anchor)
        popup.menu.add(0, 1, 0, "Изменить имя")
        popup.menu.add(0, 2, 1, "Удалить контакт")
        popup.menu.add(0, 3, 2, "Синхронизировать чат")
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                1 -> {
                    showRenamePeerDialog()
                    true
                }
                2 -> {
                    confirmDeletePeerContact()
                    true
                }
                3 -> {
                    requestManualChatSync()
                    true
                }
                else -> false
            }
        }
        popup.show()
    }

    /**
     * The field is prefilled with the custom name, then the stored display name, then toUserName.
     * Saving a blank field passes null to rename, which the dialog text presents as restoring the
     * original name. The contact is created first if it is not stored yet.
     */
    private fun showRenamePeerDialog() {
        if (toUserId.isBlank()) return
        val existing = RecentContactsStore.getAll(this).firstOrNull { it.userId == toUserId }
        val input = EditText(this).apply {
            hint = "Имя контакта"
            setSingleLine(true)
            setText(existing?.customDisplayName ?: existing?.displayName ?: toUserName)
            setSelection(text?.length ?: 0)
        }

        AlertDialog.Builder(this)
            .setTitle("Изменить имя контакта")
            .setMessage("Пустое поле вернет исходное имя контакта.")
            .setView(input)
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Сохранить") { _, _ ->
                val nextName = input.text?.toString()?.trim()?.takeIf { it.isNotBlank() }
                ensurePeerContactExists()
                RecentContactsStore.rename(this, toUserId, nextName)
                refreshPeerHeaderName()
            }
            .show()
    }

    /**
     * The confirmation toast and header refresh happen only when RecentContactsStore reports that
     * a contact was actually removed.
     */
    private fun confirmDeletePeerContact() {
        if (toUserId.isBlank()) return
        AlertDialog.Builder(this)
            .setTitle("Удалить контакт")
            .setMessage("Удалить $toUserName из списка контактов?")
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Удалить") { _, _ ->
                if (RecentContactsStore.remove(this, toUserId)) {
                    refreshPeerHeaderName()
                    Toast.makeText(this, "Контакт удален", Toast.LENGTH_SHORT).show()
                }
            }
            .show()
    }

    private fun requestManualChatSync() {
        if (toUserId.isBlank()) return
        // Passes true as the third argument, which the automatic sync calls in onCreate and
        // onResume leave out.
        ChatRelay.ensureConversationSync(this, toUserId, true)
        Toast.makeText(this, "Синхронизация запрошена", Toast.LENGTH_SHORT).show()
    }

    /**
     * Adds the peer to recent contacts when it is missing, so a rename has a record to update. The
     * stored name is left null when it is blank or equal to the id.
     */
    private fun ensurePeerContactExists() {
        val contacts = RecentContactsStore.getAll(this)
        if (contacts.any { it.userId == toUserId }) return
        if (toUserId.isBlank()) return
        RecentContactsStore.upsertResolved(
            this,
            toUserId,
            toUserName.takeIf { it.isNotBlank() && it != toUserId },
            null,
            true,
            System.currentTimeMillis()
        )
    }

    /**
     * Resolves the name in this order: stored display name, current toUserName, public number,
     * then a generic label. The result is written back into toUserName, so reply labels and
     * dialogs use the same name. The subtitle shows the number or a dash.
     */
    private fun refreshPeerHeaderName() {
        val existing = RecentContactsStore.getAll(this).firstOrNull { it.userId == toUserId }
        val resolvedPublicNumber = existing?.publicNumber?.takeIf { it.isNotBlank() }
        toUserName = existing?.displayName
            ?: toUserName.takeIf { it.isNotBlank() }
            ?: resolvedPublicNumber
            ?: "Контакт"
        tvName.text = toUserName
        tvSubtitle.text = resolvedPublicNumber ?: "—"
    }

    /**
     * Near-bottom state is measured before submitting, since the new rows change it. The list
     * scrolls when forced, or when the user was near the bottom and newer messages were appended.
     * Otherwise the position is kept, and only the button and prewarm are refreshed.
     */
    private fun reloadChatFromStore(forceScrollToBottom: Boolean) {
        val wasNearBottom = userAtBottom || isNearBottom()
        val result = adapter.submit(ChatStore.load(this, toUserId))
        adapter.resetPreviewWarmState()
        if (forceScrollToBottom || (wasNearBottom && result.appendedNewItems)) {
            scrollToBottom()
        } else {
            updateUserAtBottom()
            scheduleViewportPreviewWarmup(0L)
        }
    }

    /**
     * Removing before posting keeps at most one reload queued. A burst of change events therefore
     * ends in one reload, 180 ms after the last event.
     */
    private fun scheduleReloadFromStore(delayMs: Long = 180L) {
        uiHandler.removeCallbacks(reloadFromStoreRunnable)
        uiHandler.postDelayed(reloadFromStoreRunnable, delayMs)
    }

    /**
     * Any earlier prewarm request is replaced. Negative delays are clamped to zero.
     */
    private fun scheduleViewportPreviewWarmup(delayMs: Long = 80L) {
        uiHandler.removeCallbacks(warmVisiblePreviewsRunnable)
        uiHandler.postDelayed(warmVisiblePreviewsRunnable, delayMs.coerceAtLeast(0L))
    }

    /**
     * Prewarms previews around the visible rows: two above and three below. Before layout, when no
     * position is known, the last eight items are used. Example: with 50 items and rows 20 to 25
     * visible, the range is 18 to 28.
     */
    private fun warmVisibleImagePreviews() {
        val total = adapter.itemCount
        if (total <= 0) return
        var first = layoutManager.findFirstVisibleItemPosition()
        var last = layoutManager.findLastVisibleItemPosition()
        if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) {
            first = (total - 8).coerceAtLeast(0)
            last = total - 1
        }
        if (last < first) return
        val start = (first - 2).coerceAtLeast(0)
        val endInclusive = (last + 3).coerceAtMost(total - 1)
        val urls = adapter.collectImageUrlsInRange(start, endInclusive)
        if (urls.isEmpty()) return
        for (url in urls) {
            RemoteImageLoader.prewarmPreview(applicationContext, url)
        }
    }

    /**
     * The target index is read now, and stopScroll cancels any fling. The jump is posted so it
     * runs after pending adapter updates have been laid out. The bottom state and prewarm are
     * refreshed after the jump.
     */
    private fun scrollToBottom() {
        val target = adapter.itemCount - 1
        if (target < 0) return
        rvChat.stopScroll()
        rvChat.post {
            if (isFinishing || isDestroyed) return@post
            layoutManager.scrollToPosition(target)
            updateUserAtBottom()
            scheduleViewportPreviewWarmup(0L)
        }
    }

    /**
     * Returns true as soon as the message is found, before the scroll happens. The row is placed
     * 72 dp below the top. A second post delays the highlight until the scrolled layout exists, so
     * the highlighted row is bound on screen.
     */
    private fun scrollToMessage(messageId: String): Boolean {
        val target = messageId.trim()
        if (target.isBlank()) return false
        val position = adapter.findPositionByMessageId(target)
        if (position < 0) return false

        rvChat.stopScroll()
        rvChat.post {
            if (isFinishing || isDestroyed) return@post
            layoutManager.scrollToPositionWithOffset(position, dp(72))
            rvChat.post {
                if (isFinishing || isDestroyed) return@post
                highlightMessage(target)
                updateUserAtBottom()
                scheduleViewportPreviewWarmup(0L)
            }
        }
        return true
    }

    /**
     * Only one message is highlighted at a time: the previous one is rebound plain, and the new
     * one is rebound with the highlight drawable. The clear Runnable fires after 1.2 seconds and
     * does nothing if another highlight has replaced this one by then.
     */
    private fun highlightMessage(messageId: String) {
        val target = messageId.trim()
        if (target.isBlank()) return

        val position = adapter.findPositionByMessageId(target)
        if (position < 0) return

        val previousId = jumpHighlightMessageId
        jumpHighlightClearRunnable?.let(uiHandler::removeCallbacks)
        jumpHighlightClearRunnable = null
        jumpHighlightMessageId = target

        if (!previousId.isNullOrBlank() && previousId != target) {
            adapter.findPositionByMessageId(previousId)
                .takeIf { it >= 0 }
                ?.let(adapter::notifyItemChanged)
        }
        adapter.notifyItemChanged(position)

        val clearRunnable = Runnable {
            if (jumpHighlightMessageId != target) return@Runnable
            jumpHighlightMessageId = null
            adapter.findPositionByMessageId(target)
                .takeIf { it >= 0 }
                ?.let(adapter::notifyItemChanged)
            jumpHighlightClearRunnable = null
        }
        jumpHighlightClearRunnable = clearRunnable
        uiHandler.postDelayed(clearRunnable, 1_200L)
    }

    /**
     * Converts dp to pixels and truncates. Example: 72 at density 2.75 gives 198.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * The button appears only when messages exist and the user is more than two rows from the end.
     * It fades in over 160 ms and out over 140 ms. Any running fade is cancelled first, and the
     * fade-out end action checks again so it does not hide a button that should be shown.
     */
    private fun updateScrollToBottomButton() {
        val shouldShow = adapter.itemCount > 0 && !userAtBottom && !isNearBottom()
        btnScrollToBottom.animate().cancel()
        if (shouldShow) {
            if (btnScrollToBottom.visibility != View.VISIBLE) {
                btnScrollToBottom.alpha = 0f
                btnScrollToBottom.visibility = View.VISIBLE
            }
            btnScrollToBottom.isEnabled = true
            btnScrollToBottom.animate()
                .alpha(1f)
                .setDuration(160L)
                .start()
        } else {
            btnScrollToBottom.isEnabled = false
            if (btnScrollToBottom.visibility == View.VISIBLE) {
                btnScrollToBottom.animate()
                    .alpha(0f)
                    .setDuration(140L)
                    .withEndAction {
                        if (!userAtBottom && !isNearBottom() && adapter.itemCount > 0) return@withEndAction
                        btnScrollToBottom.visibility = View.GONE
                    }
                    .start()
            } else {
                btnScrollToBottom.alpha = 0f
                btnScrollToBottom.visibility = View.GONE
            }
        }
    }

    /**
     * canScrollVertically(1) is false at the very bottom. While the screen is visible and pinned,
     * unread counts are cleared on every call, but a read mark is only attempted when the state
     * changes from not pinned to pinned. ChatToasts gets the current state on every call.
     */
    private fun updateUserAtBottom() {
        userAtBottom = !rvChat.canScrollVertically(1)
        val pinnedToBottom = userAtBottom || isNearBottom()
        if (chatScreenVisible && pinnedToBottom && toUserId.isNotBlank()) {
            UnreadIndex.clearForPeer(applicationContext, toUserId)
            if (!lastPinnedToBottom) {
                maybeMarkConversationRead(force = false)
            }
        }
        lastPinnedToBottom = pinnedToBottom
        updateScrollToBottomButton()
        if (toUserId.isNotBlank()) {
            ChatToasts.setChatState(toUserId, chatScreenVisible, pinnedToBottom)
        }
    }

    /**
     * Relay change events for this peer are ignored for 350 ms by default after a local send,
     * edit, upload or forward.
     */
    private fun noteDirectChatMutation(windowMs: Long = 350L) {
        suppressConversationReloadUntilUptime = SystemClock.uptimeMillis() + windowMs
    }

    /**
     * Nothing happens while the screen is hidden or has no peer. force skips the pinned check and
     * the throttle. Example: a non-forced call 1.5 seconds after the previous attempt returns
     * early, while one 2.5 seconds after it goes through.
     */
    private fun maybeMarkConversationRead(force: Boolean) {
        if (!chatScreenVisible || toUserId.isBlank()) return
        val pinnedToBottom = userAtBottom || isNearBottom()
        if (!force && !pinnedToBottom) return
        val now = System.currentTimeMillis()
        if (!force && now - lastReadMarkAttemptAt < 2_000L) return
        lastReadMarkAttemptAt = now
        ChatRelay.markConversationRead(this, toUserId)
    }

    /**
     * With the default threshold of 2 and 10 items, a last visible position of 7 or more counts as
     * near. An empty list, or one not yet laid out, also counts as near the bottom.
     */
    private fun isNearBottom(thresholdItems: Int = 2): Boolean {
        val count = adapter.itemCount
        if (count <= 0) return true
        val lastVisible = layoutManager.findLastVisibleItemPosition()
        if (lastVisible == RecyclerView.NO_POSITION) return true
        return lastVisible >= (count - 1 - thresholdItems)
    }

    /**
     * Edit mode shows a check icon labelled "Save", and every other mode shows the send icon.
     */
    private fun updateSendButtonAppearance(isEditing: Boolean) {
        btnSend.icon = getDrawable(if (isEditing) R.drawable.ic_check_24 else R.drawable.ic_send_24)
        btnSend.contentDescription = if (isEditing) "Save" else "Send"
    }

    /**
     * Entering reply mode drops any pending edit and shows the quoted preview. The typed text is
     * left alone so a draft survives.
     */
    private fun setReplyComposer(item: ChatItem) {
        pendingEdit = null
        pendingReply = item
        replyBar.visibility = View.VISIBLE
        tvReplyTitle.text = if (item.isOutgoing) "Reply to yourself" else "Reply to $toUserName"
        tvReplyText.text = buildMessagePreviewText(item)
        updateSendButtonAppearance(isEditing = false)
        etChat.requestFocus()
    }

    /**
     * Entering edit mode drops any reply, loads the message text into the field and puts the
     * cursor at the end.
     */
    private fun setEditComposer(item: ChatItem) {
        pendingReply = null
        pendingEdit = item
        replyBar.visibility = View.VISIBLE
        tvReplyTitle.text = "Editing your message"
        tvReplyText.text = buildMessagePreviewText(item)
        updateSendButtonAppearance(isEditing = true)
        etChat.setText(item.text)
        etChat.setSelection(etChat.text?.length ?: 0)
        etChat.requestFocus()
    }

    private fun clearComposerModes() {
        pendingReply = null
        pendingEdit = null
        replyBar.visibility = View.GONE
        tvReplyTitle.text = ""
        tvReplyText.text = ""
        updateSendButtonAppearance(isEditing = false)
    }

    /**
     * Cancelling an edit also empties the field, since it holds the old message text. Cancelling a
     * reply keeps the draft.
     */
    private fun cancelComposerMode() {
        val wasEditing = pendingEdit != null
        clearComposerModes()
        if (wasEditing) etChat.setText("")
    }

    /**
     * Fixed item ids 1 to 7 map to the actions in the click listener. Deleted messages get none of
     * them, and only the user's own messages can be edited or deleted. Links, emails and numbers
     * found in the text are added as group 1 items with ids from 100 upward, matched back through
     * targetMap.
     */
    private fun showMessageMenu(anchor: View, m: ChatItem) {
        val popup = PopupMenu(this, anchor)
        if (!m.isDeleted) {
            if (m.text.isNotBlank() || m.attachment != null) {
                popup.menu.add(0, 1, 1, "Copy")
            }
            popup.menu.add(0, 2, 2, "Forward")
            popup.menu.add(0, 3, 3, "Reply")
            m.attachment?.let { attachment ->
                popup.menu.add(0, 6, 4, if (attachment.isImage) "Open image" else "Open file")
                popup.menu.add(0, 7, 5, "Download")
            }
        }
        if (m.isOutgoing && !m.isDeleted) {
            if (m.text.isNotBlank()) {
                popup.menu.add(0, 5, 6, "Edit")
            }
            popup.menu.add(0, 4, 7, "Delete")
        }

        val targets = if (m.isDeleted) emptyList() else extractOpenTargets(m.text)
        val targetMap = linkedMapOf<Int, OpenTarget>()
        var dynamicId = 100
        targets.forEach { target ->
            targetMap[dynamicId] = target
            popup.menu.add(1, dynamicId, dynamicId, target.menuTitle)
            dynamicId++
        }

        popup.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                1 -> {
                    copyMessage(m)
                    true
                }
                2 -> {
                    forwardMessage(m)
                    true
                }
                3 -> {
                    setReplyComposer(m)
                    true
                }
                4 -> {
                    // After a successful delete, leaving edit mode for that same message keeps the
                    // user from saving an edit to a deleted message.
                    if (!ChatRelay.deleteOwnMessage(this, toUserId, m.id)) {
                        Toast.makeText(this, "Delete failed", Toast.LENGTH_SHORT).show()
                    } else if (pendingEdit?.id == m.id) {
                        clearComposerModes()
                        etChat.setText("")
                    }
                    true
                }
                5 -> {
                    setEditComposer(m)
                    true
                }
                6 -> {
                    openAttachment(m)
                    true
                }
                7 -> {
                    m.attachment?.let { ChatAttachmentFileOpener.download(this, it) }
                    true
                }
                else -> {
                    val target = targetMap[menuItem.itemId] ?: return@setOnMenuItemClickListener false
                    openTarget(target)
                    true
                }
            }
        }
        popup.show()
    }

    /**
     * A menu label and the URI opened when that item is chosen.
     */
    private data class OpenTarget(
        val menuTitle: String,
        val uri: Uri,
        val chooserTitle: String? = null
    )

    // Scores log-like signals so phone detection is skipped for pasted debug output.
    private fun messageLooksTechnicalLog(text: String): Boolean {
        /**
         * Signals add up toward a threshold of 3. Example: three non-empty lines (+1) with two
         * lines that start with a bracketed hh:mm:ss stamp (+2) already count as a log.
         */
        val normalized = text.trim()
        if (normalized.isBlank()) return false

        val lines = normalized.lines().map(String::trim).filter(String::isNotEmpty)
        if (lines.isEmpty()) return false

        var signals = 0
        if (lines.size >= 3) signals += 1

        /**
         * The multiline anchor matches stamps at the start of each line of the original text, so
         * an indented stamp does not count.
         */
        val timestampLines = Regex("""(?m)^\[\d{2}:\d{2}:\d{2}\]""").findAll(text).count()
        if (timestampLines >= 2) signals += 2

        if (Regex("""\b(?:WS\s*(?:<=|=>|OPEN)|CALL STATE|CALL CREATED|LOCAL AUDIO READY|RINGTONE STOPPED|MEDIA STATE SENT|OFFER SENT|ICE GATHER|AUTH STATUS|CONTACTS LOADED|ENDPOINT REGISTERED|SW REGISTERED)\b""")
                .containsMatchIn(text)
        ) {
            signals += 2
        }

        if (Regex("""\b(?:requestId|callId|endpointId|connectionId|sessionId|peerUserId|fromUserId|toUserId|byUserId|serverTs|afterServerTs|dialogeonNumber|deviceId|audioEnabled|videoEnabled)\b""")
                .containsMatchIn(text)
        ) {
            signals += 2
        }

        if (Regex("""\{\s*"[^"]+"\s*:""").containsMatchIn(text) || Regex("""\[[A-Za-z0-9_:-]+\]""").containsMatchIn(text)) {
            signals += 1
        }

        return signals >= 3
    }

    /**
     * Returns digits only, keeping a leading plus, or null. Example: "+1 (555) 123-4567" has 11
     * digits, one dash with spaces, and four short groups, so it gives "+15551234567". Separators
     * such as a colon, slash or underscore reject the candidate at once.
     */
    private fun normalizePhoneCandidate(raw: String): String? {
        val value = raw.trim()
        if (value.isBlank()) return null
        if (value.contains(Regex("""[:/_=\[\]{}"';,]"""))) return null

        val digitCount = value.count { it.isDigit() }
        if (digitCount !in 5..15) return null

        val hasPlus = value.startsWith("+")
        // Without a plus, 12 or more digits are rejected. A lone dash joining short groups with no
        // spaces or parentheses, under 10 digits, is also rejected.
        if (!hasPlus && digitCount >= 12) return null

        val dashCount = value.count { it == '-' }
        val hasWhitespace = value.any(Char::isWhitespace)
        val hasParens = value.any { it == '(' || it == ')' }
        if (dashCount > 1) return null
        if (dashCount == 1 && !hasWhitespace && !hasParens && digitCount < 10) return null

        val normalizedParts = value.removePrefix("+")
            .split(Regex("""[^\d]+"""))
            .filter(String::isNotBlank)

        if (normalizedParts.isEmpty()) return null
        // Each digit group may hold at most six digits, so an unbroken run such as 1234567 is
        // rejected. More than four groups is rejected. Without a plus, more than two groups also
        // need spaces or parentheses.
        if (normalizedParts.any { it.length > 6 }) return null
        if (normalizedParts.size > 4) return null
        if (!hasPlus && normalizedParts.size > 2 && !hasWhitespace && !hasParens) return null

        val digitsOnly = buildString {
            value.forEach { ch ->
                if (ch.isDigit()) append(ch)
            }
        }
        if (digitsOnly.length !in 5..15) return null

        return if (hasPlus) "+$digitsOnly" else digitsOnly
    }

    /**
     * Collects web links first, then email addresses, then phone numbers, so the menu follows that
     * order. Entries are de-duplicated by scheme and value. Phone numbers are skipped for text
     * that scores as a technical log.
     */
    private fun extractOpenTargets(text: String): List<OpenTarget> {
        val result = mutableListOf<OpenTarget>()
        val seen = linkedSetOf<String>()

        fun addTarget(key: String, menuTitle: String, uri: Uri, chooserTitle: String? = null) {
            if (seen.add(key)) result += OpenTarget(menuTitle, uri, chooserTitle)
        }

        val webMatcher = Patterns.WEB_URL.matcher(text)
        while (webMatcher.find()) {
            val raw = webMatcher.group()?.trim().orEmpty()
            if (raw.isBlank()) continue
            // A match without an http or https scheme gets https added, so the VIEW intent has a
            // full URI. The menu label still shows the raw text, cut to 80 characters.
            val normalized = if (raw.startsWith("http://", true) || raw.startsWith("https://", true)) {
                raw
            } else {
                "https://$raw"
            }
            addTarget(
                key = "web:$normalized",
                menuTitle = "Open link: ${raw.take(80)}",
                uri = Uri.parse(normalized)
            )
        }

        val emailMatcher = Patterns.EMAIL_ADDRESS.matcher(text)
        while (emailMatcher.find()) {
            val raw = emailMatcher.group()?.trim().orEmpty()
            if (raw.isBlank()) continue
            addTarget(
                key = "mail:$raw",
                menuTitle = "Open email: ${raw.take(80)}",
                uri = Uri.parse("mailto:$raw")
            )
        }

        if (!messageLooksTechnicalLog(text)) {
            // Group 1 requires the start of a line or a character that is neither a word character
            // nor "@". The lookahead requires the end of a line or a character that is neither a
            // word character nor a hyphen. Group 2 holds either a spaced or punctuated number or a
            // plain run of 5 to 15 digits.
            val phoneRegex = Regex("""(^|[^\w@])((?:\+?\d[\d\s().-]{3,}\d)|(?:\+?\d{5,15}))(?=$|[^\w-])""", RegexOption.MULTILINE)
            phoneRegex.findAll(text).forEach { match ->
                val raw = match.groups[2]?.value?.trim().orEmpty()
                val normalized = normalizePhoneCandidate(raw) ?: return@forEach
                addTarget(
                    key = "tel:$normalized",
                    menuTitle = "Call number: ${raw.take(80)}",
                    uri = Uri.parse("tel:$normalized")
                )
            }
        }

        return result
    }

    /**
     * mailto opens a compose screen, tel opens the dialer with the number filled in rather than
     * calling, and anything else is viewed. Any exception, including the case where no app handles
     * the intent, shows a short failure toast.
     */
    private fun openTarget(target: OpenTarget) {
        runCatching {
            val intent = when {
                target.uri.scheme.equals("mailto", true) -> Intent(Intent.ACTION_SENDTO, target.uri)
                target.uri.scheme.equals("tel", true) -> Intent(Intent.ACTION_DIAL, target.uri)
                else -> Intent(Intent.ACTION_VIEW, target.uri)
            }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }.onFailure {
            Toast.makeText(this, "Open failed", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Text is preferred: a message with both text and an attachment copies only the text.
     * Attachment-only messages are copied through ChatAttachmentFileOpener.
     */
    private fun copyMessage(item: ChatItem) {
        if (item.isDeleted) return
        when {
            item.text.isNotBlank() -> {
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
                cm.setPrimaryClip(ClipData.newPlainText("chat message", item.text))
                Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show()
            }
            item.attachment != null -> {
                ChatAttachmentFileOpener.copyToClipboard(this, item.attachment)
            }
        }
    }

    /**
     * Lists recent contacts except blank ids and the user's own id. The text and attachment are
     * sent without a reply reference. When the chosen contact is the current peer, the message is
     * also added here and the list scrolls to it.
     */
    private fun forwardMessage(item: ChatItem) {
        if (item.isDeleted) return
        val candidates = RecentContactsStore.getAllSortedForUi(this)
            .filter { it.userId.isNotBlank() && it.userId != UserIdentity.getUserId(this) }
        if (candidates.isEmpty()) {
            Toast.makeText(this, "No contacts to forward to", Toast.LENGTH_SHORT).show()
            return
        }

        val labels = candidates.map { contact ->
            val numberSuffix = contact.publicNumber?.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()
            "${contact.displayName}$numberSuffix"
        }.toTypedArray()

        AlertDialog.Builder(this)
            .setTitle("Forward message")
            .setItems(labels) { _, which ->
                val target = candidates.getOrNull(which) ?: return@setItems
                val sent = ChatRelay.send(this, target.userId, item.text, null, item.attachment) ?: run {
                    Toast.makeText(this, "Forward failed", Toast.LENGTH_SHORT).show()
                    return@setItems
                }
                Toast.makeText(this, "Forwarded to ${target.displayName}", Toast.LENGTH_SHORT).show()
                if (target.userId == toUserId) {
                    noteDirectChatMutation()
                    adapter.addOrReplace(sent)
                    scrollToBottom()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Fits the image inside a 240 dp square without enlarging it, with at least 96 dp per side.
     * Example at density 2: a 1000×500 image scales by 0.48 to 480×240, and a 50×50 image keeps
     * scale 1 and is raised to 192×192. Unknown dimensions give 360×360. Unchanged sizes skip the
     * layout update.
     */
    private fun applyAttachmentBounds(imageView: ImageView, attachment: ChatAttachment) {
        val density = imageView.resources.displayMetrics.density
        val maxWidthPx = (240f * density).toInt().coerceAtLeast(1)
        val fallbackPx = (180f * density).toInt().coerceAtLeast(1)
        val aspectWidth = attachment.width.coerceAtLeast(0)
        val aspectHeight = attachment.height.coerceAtLeast(0)
        val targetSize = if (aspectWidth > 0 && aspectHeight > 0) {
            val scale = minOf(
                maxWidthPx.toFloat() / aspectWidth.toFloat(),
                maxWidthPx.toFloat() / aspectHeight.toFloat(),
                1f
            )
            val minPx = (96f * density).toInt()
            Pair(
                (aspectWidth.toFloat() * scale).toInt().coerceAtLeast(minPx),
                (aspectHeight.toFloat() * scale).toInt().coerceAtLeast(minPx)
            )
        } else {
            Pair(fallbackPx, fallbackPx)
        }

        val lp = imageView.layoutParams
        if (lp.width == targetSize.first && lp.height == targetSize.second) return
        lp.width = targetSize.first
        lp.height = targetSize.second
        imageView.layoutParams = lp
    }

    /**
     * Joins flags, delivery status and time with " • ". Status is checked in the order Read,
     * Delivered, Sending, Sent, and only outgoing messages get one. Example: an edited outgoing
     * message with readAt set gives "Edited • Read • " followed by the time.
     */
    private fun buildMessageMeta(item: ChatItem): String {
        val parts = mutableListOf<String>()
        if (item.isDeleted) parts += "Deleted"
        if (item.isEdited && !item.isDeleted) parts += "Edited"
        if (item.isOutgoing) {
            parts += when {
                item.readAt > 0L -> "Read"
                item.deliveredAt > 0L -> "Delivered"
                adapter.hasPendingOutgoing(item.id) -> "Sending"
                else -> "Sent"
            }
        }
        parts += formatMessageTime(item.ts)
        return parts.joinToString(" • ")
    }

    // The chat screen is hosted by MainActivity; this activity only forwards its extras there.
    private fun redirectToMainShell(): Boolean {
        // Both extras are trimmed and forwarded under MainActivity's own key names, and only when
        // non-empty. The incoming action and data URI are copied as they are.
        val targetUserId = intent?.getStringExtra(EXTRA_USER_ID)?.trim().orEmpty()
        val targetUserName = intent?.getStringExtra(EXTRA_USER_NAME)?.trim().orEmpty()
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task is brought forward
        // and receives the intent, and activities above it are cleared.
        val mainIntent = Intent(this, MainActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
            if (targetUserId.isNotEmpty()) {
                putExtra("extra_open_peer_user_id", targetUserId)
            }
            if (targetUserName.isNotEmpty()) {
                putExtra("extra_open_peer_name", targetUserName)
            }
            action = intent?.action
            data = intent?.data
        }
        startActivity(mainIntent)
        finish()
        return true
    }

    /**
     * Zero or negative timestamps, or a formatting failure, show "--:--". Valid times use 24-hour
     * HH:mm in the device's default locale and time zone.
     */
    private fun formatMessageTime(ts: Long): String {
        if (ts <= 0L) return "--:--"
        return runCatching {
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ts))
        }.getOrDefault("--:--")
    }
}
