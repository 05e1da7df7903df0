/*
 * Immutable value pair of a batch string and an asked count.
 */
package com.zenmerex.app.ui.chat

internal data class TrashPurge(val batch: String, val asked: Int)
