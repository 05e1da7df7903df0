/*
 * Returns whatever file the given Keep maps a voice handle to.
 */
package com.zenmerex.app.ui.people

import java.io.File

internal class PeopleOutboxWriteVoice(
    private val keep: PeopleOutbox.Keep,
) {
    operator fun invoke(handle: String): File = keep.voice(handle)
}
