package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Outfit
import com.zenmerex.app.core.assistants.Presence
import com.zenmerex.app.core.assistants.PresenceLayout
import com.zenmerex.app.core.assistants.PresenceLook
import com.zenmerex.app.core.voice.MachineTalk
import com.zenmerex.app.core.voice.Talk
import com.zenmerex.app.ui.assistants.PresenceArrangement
import com.zenmerex.app.ui.assistants.PresenceLine
import com.zenmerex.app.ui.assistants.PresenceLineCard
import com.zenmerex.app.ui.common.AppText

@Composable
private fun talkPillSaid(text: String) {
    Surface(
        modifier = Modifier.padding(bottom = 6.dp).widthIn(max = 240.dp),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.inverseSurface,
        shadowElevation = 4.dp,
    ) {
        AppText(
            text,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.inverseOnSurface,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The talk pill's content: the bubble with what was said, above the presence arrangement
 * with the talk controls.
 */
@Composable
private fun talkPillContent(
    modifier: Modifier,
    hiddenState: State<Boolean>,
    layout: PresenceLayout,
    spoken: String?,
    replyText: String?,
    interrupting: Boolean,
    title: String,
    micOn: Boolean,
    prefs: AppPrefs?,
    line: PresenceLine?,
    presence: Presence?,
    hint: String?,
    talk: Talk,
    onResume: () -> Unit,
    expanded: Boolean,
    width: Dp,
    highlighted: Boolean,
    leadingContent: (@Composable () -> Unit)?,
    mutedState: State<Boolean>,
    phaseState: State<MachineTalk.Phase>,
    lookState: State<PresenceLook>,
    screen: WholeScreen,
    onClose: () -> Unit,
    talks: LiveTalks,
) {
    // Alpha 0 hides the pill but keeps it composed and sized, so toggling hidden does not shift
    // the surrounding layout.
    Column(
        modifier.alpha(if (talkPillHidden(hiddenState)) 0f else 1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Outside Comm the spoken text (or else the reply) shows as a bubble above the presence.
        if (layout != PresenceLayout.Comm) spoken?.let { talkPillSaid(it) } ?: replyText?.let { talkPillSaid(it) }
        val interrupt = interrupting
        val resumeLabel = if (interrupt) "Перебить ответ" else "Вернуться в разговор"
        // Reads "microphone off" only when muted and the mic is not on. Otherwise it uses the
        // current phase title, lowercased because it is inserted mid-sentence into the
        // description.
        val micStatus = if (talkPillMuted(mutedState) && !micOn) "микрофон выключен"
        else phaseTitle(talkPillPhase(phaseState)).lowercase()
        val resumeDesc = "$title, разговор: $micStatus"
        val line = line
        val look = talkPillLook(lookState)
        // Without prefs no outfit is shown, whatever the look holds.
        val outfit = if (prefs != null) look.outfitToday() else Outfit.None
        val comment = look.noise
        // A given line wins; in Comm the spoken text is shown as a line card instead of a bubble.
        val speech: (@Composable () -> Unit)? = when {
            line != null -> { { talkPillLine(line, width) } }
            // The card is drawn 104dp wider than the arrangement width.
            layout == PresenceLayout.Comm && spoken != null -> {
                { PresenceLineCard(PresenceLine(null, spoken), width = width + 104.dp) }
            }
            else -> null
        }
        // The reply goes to the arrangement only in Comm. Outside Comm it is shown as the bubble
        // instead, and only when there is no spoken text.
        val reply = replyText?.takeIf { layout == PresenceLayout.Comm }
        PresenceArrangement(
            layout,
            presence,
            title,
            hint,
            {
                // While a reply is being interrupted, the main action stops playback and, when
                // prefs exist, records that interrupting was learned. Otherwise it just resumes
                // the talk.
                if (interrupt) {
                    talk.stopSpeaking()
                    prefs?.talkInterruptLearned()
                } else onResume()
            },
            onResume,
            resumeLabel,
            "Вернуться в разговор",
            resumeDesc,
            expanded = expanded,
            outfit = outfit,
            width = width,
            inTalk = true,
            noise = comment,
            highlighted = highlighted,
            onLeading = leadingContent,
            controlsOnly = speech,
            auxiliary = reply,
            keepsEars = true,
        ) { TalkControls(talk, screen, onClose, talks) }
    }
}
