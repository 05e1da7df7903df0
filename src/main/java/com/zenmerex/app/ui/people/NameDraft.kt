package com.zenmerex.app.ui.people

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.zenmerex.app.core.people.People

/**
 * The first and last name fields of the edit sheet.
 */
class NameDraft(private val first0: String, private val last0: String) {
    var first by mutableStateOf(first0)
    var last by mutableStateOf(last0)

    /**
     * Blank parts are dropped before joining, so first "Ann" and last "" give "Ann" with no
     * trailing space.
     */
    val joined: String get() = join(first, last)
    /**
     * Compares joined forms, so changing an empty last name to spaces does not count as a change.
     */
    val changed: Boolean get() = joined != join(first0, last0)
    val problem: String? get() = People.nameProblem(joined)

    /** The non-blank parts joined with a space, then normalized. */
    private fun join(a: String, b: String): String =
        People.normalizeName(listOf(a, b).filter { it.isNotBlank() }.joinToString(" "))
}
