package com.zenmerex.app.ui.people

/** Supplies an already-made JPEG as a suspend maker. */
private fun photoChoiceJpeg9(jpeg: ByteArray): suspend () -> ByteArray = { jpeg }
