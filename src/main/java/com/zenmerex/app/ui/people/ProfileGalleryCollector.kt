package com.zenmerex.app.ui.people

import kotlinx.coroutines.flow.FlowCollector

/** Shows each emitted page index in the gallery. */
private class ProfileGalleryCollector(private val gallery: ProfileGallery) : FlowCollector<Int> {
    /**
     * Called once per emitted index, in order; the flow waits until this returns.
     */
    override suspend fun emit(value: Int) {
        gallery.show(value)
    }
}
