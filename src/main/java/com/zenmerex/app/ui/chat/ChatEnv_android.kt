package com.zenmerex.app.ui.chat

import android.content.Context
import android.net.Uri
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.ZenmeRexApp
import com.zenmerex.app.core.outbox.OutboxSender
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.AndroidAudioPlayer
import com.zenmerex.app.core.voice.AndroidAudioRecorder
import com.zenmerex.app.core.voice.AndroidTalkAudio
import com.zenmerex.app.core.voice.AndroidTalkKeeper
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.core.voice.TalkAudio
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/** Android wiring for the chat screen. */
fun ChatEnv(context: Context): ChatEnv {
    // Application context, not the caller's, is captured because the speaker, keeper and lambdas
    // may outlive an activity; the opener's cast to ZenmeRexApp also depends on it.
    val app = context.applicationContext
    // The speaker runs on its own supervised scope.
    val speaker = Speaker({ AndroidAudioPlayer() }, CoroutineScope(SupervisorJob()))
    val keeper: TalkKeeper = AndroidTalkKeeper(app)
    // A factory, so each call builds a fresh AndroidTalkAudio, unlike the keeper, which is built
    // once and shared.
    val talk: () -> TalkAudio = { AndroidTalkAudio(app) }
    // Spool and dictation files live under the app-private filesDir.
    return ChatEnv(
        spoolDir = File(app.filesDir, "spool"),
        newRecorder = { AndroidAudioRecorder(app, File(app.filesDir, "dictation"), 2147483602) },
        // Looked up on each call, since the app container may not be ready yet.
        remoteFiles = { (app as? ZenmeRexApp)?.container?.remoteFiles },
        speaker = speaker,
        talkAudio = talk,
        talkKeeper = keeper,
    )
}

/** Android overload: builds the [ChatEnv] from the given context. */
fun ChatController(
    context: Context,
    prefs: AppPrefs,
    client: HappierClient,
    initialSessionId: String?,
    scope: CoroutineScope,
    outbox: OutboxSender? = null,
): ChatController = ChatController(ChatEnv(context), prefs, client, initialSessionId, scope, outbox)

/** Adds content URIs to the controller as attachment sources. */
fun ChatController.addUris(context: Context, uris: List<Uri>) =
    addSources(uris.map { UriSource(context, it) })
