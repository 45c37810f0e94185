/*
 * Compares with the given comparator first and breaks only its ties by id; e.g. with
 * ChatItemTsComparator as prev and equal ts, ids 3 and 7 give a negative result.
 */
package com.jallador.dialogeon

import com.jallador.dialogeon.chat.ChatItem

import java.util.Comparator

class ChatItemTsThenIdComparator(private val prev: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        val prevResult = prev.compare(o1, o2)
        if (prevResult != 0) return prevResult
        val item1 = o1 as ChatItem
        val item2 = o2 as ChatItem
        return compareValues(item1.id, item2.id)
    }
}
