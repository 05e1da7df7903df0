package com.zenmerex.app.ui.chat

/** Возвращает null для любого элемента. */
private object NullItemKey : (Any) -> Any? {

    /**
     * The item is ignored, so every item gets the same null key.
     */
    override fun invoke(item: Any): Any? = null
}
