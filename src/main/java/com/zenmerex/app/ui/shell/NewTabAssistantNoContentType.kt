package com.zenmerex.app.ui.shell

// No content type for any item.
class NewTabAssistantNoContentType<T>(private val box: List<T>) : Function1<Int, Nothing?> {
    override fun invoke(i: Int): Nothing? {
        // The read keeps the bounds check, so a bad index throws even though the result is always
        // null.
        box[i]
        return null
    }
}
