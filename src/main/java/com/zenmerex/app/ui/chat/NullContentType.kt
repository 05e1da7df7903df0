package com.zenmerex.app.ui.chat

/** Тип содержимого null для любого элемента. */
private object ChatNullContentType : (Any) -> Any? {

    /**
     * The item is ignored, so every item gets the same null type.
     */
    override fun invoke(item: Any): Any? = null
}
