package com.zenmerex.app.ui.settings

/** Maps every item to a null content type. */
internal object NullContentTypeFunction : (Any?) -> Any? {
    /**
     * The input is ignored, so every item shares one null type.
     */
    override operator fun invoke(item: Any?): Any? = null
}
