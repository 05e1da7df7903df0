package com.zenmerex.app.ui.automations

// Content type of the item at a position.
private class ChatPickerContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(i: Int) = contentType(items[i]) }
