/*
 * An immutable value with a nullable path and reason, lists of strings and matches, and two flags
 * that default to false.
 */
package com.zenmerex.app.ui.assistants

data class RightsFolderResult(
    val path: String?, val canOpen: Boolean, val reason: String?, val children: List<String>,
    val matches: List<RightsFolderMatch>, val unchecked: List<String>,
    val unavailable: Boolean = false, val legacy: Boolean = false,
)
