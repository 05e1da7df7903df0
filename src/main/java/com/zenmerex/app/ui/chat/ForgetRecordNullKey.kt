package com.zenmerex.app.ui.chat

/**
 * Content type for the records list: null for every record.
 */
private object ForgetRecordNullKey : (Any?) -> Any? {
    /**
     * Returning null gives every record one shared content type, so rows can reuse each other's
     * compositions.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") id: Any?): Any? = null
}
