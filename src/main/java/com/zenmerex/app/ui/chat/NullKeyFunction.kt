package com.zenmerex.app.ui.chat

/** Chave padrão dos itens da lista: nenhuma. */
object NullKeyFunction : (Any?) -> Void? {
    /**
     * Returns null for every item, so no item gets its own key.
     */
    override fun invoke(item: Any?): Void? = null
}
