package com.zenmerex.app.ui.shell

// No content type for any item.
class NewTabSessionNoContentType<T>(private val items: List<T>) : (Int) -> Nothing? {
    /**
     * Reading items[i] makes a bad index throw; the content type is always null.
     */
    override fun invoke(i: Int): Nothing? { items[i]; return null }
}
