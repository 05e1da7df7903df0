package com.zenmerex.app.ui.chat

import java.io.File

/** Saved recordings: [all] is every recording in the folder; [own] narrows it to the
 *  ones this device made. */
internal class KeptRecordings(
    val own: List<File>,
    val all: List<File>,
) {
    companion object {
        /**
         * A shared empty value: no recordings, in either list.
         */
        val None = KeptRecordings(emptyList(), emptyList())
    }
}
