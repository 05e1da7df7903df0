package com.zenmerex.app.ui.apps

// Default content type for every item: null.
private object AppTilesNullKey : (Any?) -> Any? {
    /**
     * The argument is ignored, so every item gets the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
