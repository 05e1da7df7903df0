package com.zenmerex.app.ui.automations

// Key of the item at a position.
private class ChatPickerKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(i: Int) = key(items[i]) }
