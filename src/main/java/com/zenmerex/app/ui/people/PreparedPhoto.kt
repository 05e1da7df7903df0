package com.zenmerex.app.ui.people

/** A prepared photo: its JPEG bytes, size and thumbnail bytes. */
class PreparedPhoto(
    val jpeg: ByteArray,
    val width: Int,
    val height: Int,
    val thumb: ByteArray,
)
