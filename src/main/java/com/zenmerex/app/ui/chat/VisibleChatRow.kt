/*
 * Value pair of any row key and its bottom coordinate.
 */
package com.zenmerex.app.ui.chat

internal data class VisibleChatRow(val key: Any, val bottom: Int)
