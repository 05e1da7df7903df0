package com.zenmerex.app.ui.people

import java.io.File

/** The keep's voice file lookup, handed over as a plain function. */
internal class KeepVoiceFn(private val keep: PeopleOutbox.Keep) : (String) -> File {
    /**
     * Each call asks the keep afresh, and no file is cached here.
     */
    override fun invoke(voiceId: String): File = keep.voice(voiceId)
}
