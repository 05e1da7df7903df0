/*
 * An immutable value that pairs two strings with a write flag and compares by value.
 */
package com.zenmerex.app.ui.assistants

data class RightsFolderMatch(val place: String, val root: String, val write: Boolean)
