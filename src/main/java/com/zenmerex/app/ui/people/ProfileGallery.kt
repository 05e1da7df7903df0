package com.zenmerex.app.ui.people

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** State of the profile's photo gallery: the photo URLs and the index shown. */
class ProfileGallery(val urls: List<String>) {
    var index by mutableStateOf(0)
        internal set

    val count get() = urls.size

    fun step(by: Int) {
        if (urls.isEmpty()) return
        // Clamps instead of wrapping: with 3 urls at index 2, step(1) stays at 2.
        index = (index + by).coerceIn(0, urls.lastIndex)
    }

    fun show(i: Int) {
        // An index out of range is ignored.
        if (i in urls.indices) index = i
    }
}
