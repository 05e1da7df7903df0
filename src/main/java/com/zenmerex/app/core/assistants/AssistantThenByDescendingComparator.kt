package com.zenmerex.app.core.assistants

/**
 * При равенстве в [base] — по последней активности сессии, свежие выше.
 */
class AssistantThenByDescendingComparator(
    private val base: Comparator<Assistants.Assistant>
) : Comparator<Assistants.Assistant> {
    override fun compare(a: Assistants.Assistant, b: Assistants.Assistant): Int {
        val r = base.compare(a, b)
        // Arguments are swapped, so a larger lastActivityAt sorts first; equal activity still
        // ties.
        return if (r != 0) r else compareValues(b.session.lastActivityAt, a.session.lastActivityAt)
    }
}
