/*
 * Wraps a base assistant comparator and compares session ids only when base returns zero, for
 * example for two unpinned assistants under AssistantPinOrder.
 */
package com.zenmerex.app.core.assistants

/**
 * При равенстве в [base] — по id сессии.
 */
class AssistantThenByComparator(private val base: Comparator<Assistants.Assistant>) : Comparator<Assistants.Assistant> {
    override fun compare(a: Assistants.Assistant, b: Assistants.Assistant): Int {
        val r = base.compare(a, b)
        return if (r != 0) r else compareValues(a.session.id, b.session.id)
    }
}
