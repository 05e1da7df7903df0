package com.zenmerex.app.ui.people

import java.io.File

/** Строит [VoiceClip] из сохранённого файла голосового. */
suspend fun readKeptVoice(f: File): VoiceClip? = VoiceMaker.make(f)
