/*
 * Asks the optional transcriber to transcribe the file for the reference's blob, using the
 * session's machine id. With no transcriber the result is null, and with an unknown session the
 * machine id is null.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.VoiceTranscriber
import java.io.File

internal suspend fun transcribe(transcriber: VoiceTranscriber?, client: HappierClient, sessionId: String, ref: PeopleFiles.Ref, file: File): String? =
    transcriber?.hear(ref.blob, file, client.sessions.value[sessionId]?.machineId)
