package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Presence
import com.zenmerex.app.core.assistants.PresenceLayout
import com.zenmerex.app.core.assistants.PresenceLook
import com.zenmerex.app.core.voice.MachineTalk
import com.zenmerex.app.core.voice.Talk
import com.zenmerex.app.ui.assistants.PresenceLooked
import com.zenmerex.app.ui.assistants.commFaceSide
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

// Draws the talk pill with its presence look, interrupt hint and unavailable line.
// A notice is shown for four seconds unless the talk is already over.
@Composable
fun TalkPill(
    talk: Talk, name: String, avatar: String?, seen: String?, onOpen: () -> Unit, onEnd: () -> Unit,
    modifier: Modifier = Modifier, whole: WholeScreen? = null, prefs: AppPrefs? = null,
    layout: PresenceLayout? = null,
    vertical: Boolean = false, buttonsBefore: Boolean = false, commSide: Dp = commFaceSide(),
    talks: LiveTalks? = LocalChatRegistry.current?.talks,
    corner: (@Composable () -> Unit)? = null, onRetry: (() -> Unit)? = null,
) {
    val phase by talk.phase.collectAsState()
    val muted by talk.muted.collectAsState()
    val talkNote by talk.notice.collectAsState()
    // Remembered so the fallback is the same flow on every recomposition, keeping collectAsState
    // from starting over.
    val noTaking = remember { MutableStateFlow(false) }
    val taking by (whole?.taking ?: noTaking).collectAsState()
    val noLook = remember { MutableStateFlow(PresenceLook()) }
    val pres by (prefs?.presenceLook ?: noLook).collectAsState()
    // Unavailable counts as ended, the same as a finished talk.
    val ended = phase == MachineTalk.Phase.Ended || phase == MachineTalk.Phase.Unavailable
    // Restarts whenever the notice or the ended state changes, so a new notice gets a fresh four
    // seconds. Once the talk is over, the last notice stays and is never cleared.
    val word by produceState<String?>(null, talkNote, ended) { value = talkNote; if (talkNote != null && !ended) { delay(4_000); value = null } }
    val form = layout ?: pres.form
    val presence = rememberTalkPresence(talk)
    val speaking = presence.activity == Presence.Activity.Speaking
    // The interrupt hint is only asked for when no seen text or notice fills the subtitle slot.
    val hint = rememberInterruptHint(speaking, prefs, seen == null && word == null)
        ?.let { if (form == PresenceLayout.Comm) "Нажмите на портрет, чтобы перебить" else "Нажмите на лицо, чтобы перебить" }
    val unavailable = rememberUnavailableLine(talk, onRetry, onEnd)
    // The unavailable line hides every subtitle. Otherwise seen text wins over the notice, and the
    // notice wins over the ended line.
    val sub = if (unavailable != null) null else seen ?: word
        ?: if (ended) "Разговор закончен" else null
    PresenceLooked(pres) {
        talkPillBody(modifier, taking, form, sub, hint, speaking, name, ended, prefs, unavailable, presence,
            avatar, talk, onOpen, vertical, commSide, buttonsBefore, corner, muted, phase, pres,
            whole, onEnd, talks)
    }
}
