package com.zenmerex.app.ui.people

/** Supplies an already-made JPEG as a suspend maker. */
private fun photoChoiceJpeg7(jpeg: ByteArray): suspend () -> ByteArray = { jpeg }
