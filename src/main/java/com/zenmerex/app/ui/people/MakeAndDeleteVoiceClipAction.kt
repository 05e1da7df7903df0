package com.zenmerex.app.ui.people

import java.io.File

/** Makes a [VoiceClip] from the recording, then deletes the recording file. */
suspend fun makeAndDeleteVoiceClipAction(file: File): VoiceClip? {
    // The clip is built from this file, so the delete comes after; if making throws, the file
    // stays.
    val clip = VoiceMaker.make(file)
    file.delete()
    return clip
}
