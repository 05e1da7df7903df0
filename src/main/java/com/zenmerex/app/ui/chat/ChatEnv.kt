package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.AudioRecorder
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.core.voice.TalkAudio
import com.zenmerex.app.ui.files.RemoteFiles
import java.io.File

/** Окружение чата: каталог спула вложений, фабрика рекордеров, удалённые файлы и голосовые компоненты. */
class ChatEnv(
    val spoolDir: File,
    val newRecorder: () -> AudioRecorder,
    val remoteFiles: () -> RemoteFiles?,
    val speaker: Speaker? = null,
    val talkAudio: (() -> TalkAudio)? = null,
    val talkKeeper: TalkKeeper? = null,
)
