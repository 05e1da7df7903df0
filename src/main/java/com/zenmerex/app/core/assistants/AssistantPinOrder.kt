/*
 * Sorts assistants by where their session's avatar key stands in the pin list, so pinned
 * assistants come first and keep the pin order.
 */
package com.zenmerex.app.core.assistants

/**
 * Закреплённые помощники — в порядке списка закрепов, остальные после них.
 */
class AssistantPinOrder(private val pins: List<String>) : Comparator<Assistants.Assistant> {
    private fun rank(key: String?): Int {
        if (key == null) return Int.MAX_VALUE
        val i = pins.indexOf(key)
        // Null and unpinned keys all tie at Int.MAX_VALUE, so they sort after every pinned one.
        return if (i < 0) Int.MAX_VALUE else i
    }

    override fun compare(a: Assistants.Assistant, b: Assistants.Assistant): Int {
        return compareValues(rank(Assistants.avatarKey(a.session)), rank(Assistants.avatarKey(b.session)))
    }
}
