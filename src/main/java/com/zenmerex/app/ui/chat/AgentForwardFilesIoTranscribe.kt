/*
 * ioTranscribe ignores its arguments and returns null on every call, so it gives no transcript.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.people.PeopleFiles
import java.io.File

@Suppress("UNUSED_PARAMETER")
internal suspend fun ioTranscribe(sessionId: String, ref: PeopleFiles.Ref, file: File): String? = null
