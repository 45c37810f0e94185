/*
 * Orders chat items by their ts field, ascending; both arguments must be ChatItem or the casts
 * throw.
 */
package com.jallador.dialogeon

import com.jallador.dialogeon.chat.ChatItem

import java.util.Comparator

class ChatItemTsComparator : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        val item1 = o1 as ChatItem
        val item2 = o2 as ChatItem
        return compareValues(item1.ts, item2.ts)
    }
}
