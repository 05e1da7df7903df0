package com.zenmerex.app.ui.chat

/** Тип контента не задаётся: всегда null. */
class ItemsIndexedType(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Read only for its bounds check, so an out-of-range index still throws.
        items[i]
        return null
    }
}
