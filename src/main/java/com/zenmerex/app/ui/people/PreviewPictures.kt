package com.zenmerex.app.ui.people

import java.util.concurrent.ConcurrentHashMap

/** Preview picture bytes by key, kept for the life of the process. */
object PreviewPictures {
    /**
     * Nothing here evicts entries; any thread may read or write.
     */
    val bytes = ConcurrentHashMap<String, ByteArray>()
}
