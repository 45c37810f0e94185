/*
 * Tells DiffUtil how an old chat list maps onto a newly normalized one. Rows match by id and count
 * as unchanged only when they are fully equal. Changed rows carry the adapter's meta-only payload
 * when the adapter judges the difference to be metadata alone.
 */
package com.jallador.dialogeon

import androidx.recyclerview.widget.DiffUtil

import com.jallador.dialogeon.chat.ChatItem

class ChatAdapterSubmitDiffCallback(
    private val oldItems: ArrayList<ChatItem>,
    private val normalized: ArrayList<ChatItem>,
    private val adapter: UserActionActivity.ChatAdapter
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = oldItems.size

    override fun getNewListSize(): Int = normalized.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldItems[oldItemPosition]
        val newItem = normalized[newItemPosition]
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldItems[oldItemPosition] == normalized[newItemPosition]
    }

    /**
     * Called only for rows with equal ids but unequal contents. Returning null asks for a full
     * rebind, while payloadMetaOnly lets the adapter handle the change as meta-only.
     */
    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        val oldItem = oldItems[oldItemPosition]
        val newItem = normalized[newItemPosition]
        if (adapter.isMetaOnlyChange(oldItem, newItem)) {
            return adapter.payloadMetaOnly
        }
        return null
    }
}
