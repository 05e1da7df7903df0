package com.zenmerex.app.platform

import java.io.File

/** [writeReplacing] as callers also write it: `file.writeReplacing(bytes)`. */
@JvmName("writeReplacingTo")
fun File.writeReplacing(bytes: ByteArray, suffix: String = ".tmp") = writeReplacing(this, bytes, suffix)

/** [writeReplacing] as callers also write it: `file.writeReplacing(text)`. */
@JvmName("writeReplacingTo")
fun File.writeReplacing(text: String, suffix: String = ".tmp") = writeReplacing(this, text, suffix)
