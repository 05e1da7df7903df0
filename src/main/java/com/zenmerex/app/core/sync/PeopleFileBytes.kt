package com.zenmerex.app.core.sync

import java.io.File

// Reads the whole temporary file into memory.
internal fun peopleFileBytes(tmp: File): ByteArray = tmp.readBytes()
