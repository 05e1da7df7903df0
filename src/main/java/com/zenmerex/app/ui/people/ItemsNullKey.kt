package com.zenmerex.app.ui.people

/** Для любого элемента возвращает null. */
object ItemsNullKey : Function1<Any?, Void?> {
    /**
     * Void? can only hold null, so this always returns null for any item.
     */
    override fun invoke(item: Any?): Void? = null
}
