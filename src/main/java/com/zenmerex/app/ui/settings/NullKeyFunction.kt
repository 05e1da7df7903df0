package com.zenmerex.app.ui.settings

/** Maps every item to null. */
internal object NullKeyFunction : (Any?) -> Any? {
    /**
     * The input is ignored, so every item shares one null key.
     */
    override operator fun invoke(item: Any?): Any? = null
}
