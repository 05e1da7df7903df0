/*
 * A closable handle on a local file; validity defaults to true.
 */
package com.zenmerex.app.core.contracts

import java.io.File

interface MediaLease : AutoCloseable {
    val file: File
    val valid: Boolean get() = true
    override fun close()
}
