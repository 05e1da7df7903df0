/*
 * Holds an optional title, some text and a list of labelled callbacks.
 */
package com.zenmerex.app.ui.assistants

class PresenceLine(
    val title: String?,
    val text: String,
    val actions: List<Pair<String, () -> Unit>> = emptyList(),
) {
    /**
     * Actions compare by label only, because lambdas lack value equality; hashCode skips actions,
     * which keeps it consistent with this check.
     */
    override fun equals(other: Any?): Boolean =
        other is PresenceLine &&
            other.title == title &&
            other.text == text &&
            other.actions.map { it.first } == actions.map { it.first }

    override fun hashCode(): Int = (title?.hashCode() ?: 0) * 31 + text.hashCode()
}
