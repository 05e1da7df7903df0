package com.zenmerex.app.ui.people

import java.io.File

/** Makes a [VoiceClip] from the kept recording. */
suspend fun makeVoiceClipAction(file: File): VoiceClip? = VoiceMaker.make(file)
