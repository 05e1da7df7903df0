/*
 * Shows a line of speech that was attributed to another voice as a dimmed bubble, with a status
 * hint and a button that lets the user claim the line as their own. Pressing the button runs the
 * caller's suspend callback in a coroutine tied to this composition, and its returned string
 * becomes the notice. The two remembered states, sending and notice, drive the button label, its
 * enabled flag and the hint text. The private readers below each just return the current value of
 * a Compose State.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.voice.MachineTalk
import com.zenmerex.app.core.voice.Talk
import com.zenmerex.app.core.voice.TalkAudio
import com.zenmerex.app.core.voice.TalkFillers
import com.zenmerex.app.core.voice.TalkLine
import com.zenmerex.app.core.voice.VoiceBarge
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.TextButton
import kotlinx.coroutines.launch

@Composable
internal fun OtherVoiceLine(text: String, onMine: suspend () -> String) {
    // Lets the user claim a line that was attributed to another voice.
    var sending by remember { mutableStateOf(false) }
    // Null means the default hint is shown; otherwise it holds either the string returned by
    // onMine or the network retry message.
    var notice by remember { mutableStateOf<String?>(null) }
    // The launched send belongs to this scope, so it is tied to this composable's time in
    // composition.
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End) {
        // Dimmed bubble so other voices never read as the user's own speech.
        AppText(
            text,
            modifier = Modifier
                .widthIn(max = 300.dp)
                .alpha(0.55f)
                .background(
                    MaterialTheme.colorScheme.surfaceVariant,
                    RoundedCornerShape(18.dp),
                )
                .padding(horizontal = 14.dp, vertical = 10.dp),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The status row sits under the bubble, and the Column's end alignment keeps both at the
        // trailing edge.
        Row(
            modifier = Modifier.padding(top = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Any non-null notice, including a string that onMine returns on success, is drawn in
            // the error color.
            AppText(
                notice ?: "Не ваш голос — ассистенту не ушло",
                color = if (notice != null) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Disabling while sending stops a second tap from launching a parallel onMine call;
            // the notice is cleared first so an old message does not stay next to the new attempt.
            TextButton(
                enabled = !sending,
                onClick = {
                    sending = true
                    notice = null
                    scope.launch {
                        // The try expression's value is assigned to notice: onMine's string when
                        // it returns, or the retry message if it throws any Exception.
                        notice = try {
                            onMine()
                        } catch (e: Exception) {
                            "Сеть: не отправилось. Нажмите ещё раз."
                        } finally {
                            // Runs on both paths, so the button is enabled again and its label
                            // returns to the claim text.
                            sending = false
                        }
                    }
                },
            ) { AppText(if (sending) "Отправляю…" else "Это я") }
        }
    }
}

/**
 * Each reader returns state.value unchanged; when called during composition, that read is tracked
 * the same way as a direct .value read.
 */
private fun readFlag(state: State<Boolean>): Boolean = state.value
private fun readNestedFlag(state: State<Boolean>): Boolean = state.value
private fun readOptionalFlag(state: State<Boolean?>): Boolean? = state.value
private fun readDraft(state: State<String>): String = state.value
private fun readBarge(state: State<VoiceBarge>): VoiceBarge = state.value
private fun readPhase(state: State<MachineTalk.Phase>): MachineTalk.Phase = state.value
private fun readLines(state: State<List<TalkLine>>): List<TalkLine> = state.value
private fun readPartial(state: State<String>): String = state.value
private fun readInFlight(state: State<String>): String = state.value
private fun readStatus(state: State<String>): String = state.value
private fun readMax(state: State<TalkAudio.Info>): TalkAudio.Info = state.value
private fun readFillers(state: State<TalkFillers>): TalkFillers = state.value
private fun readMuted(state: State<Boolean>): Boolean = state.value
private fun readMicMode(state: State<TalkAudio.MicMode>): TalkAudio.MicMode = state.value
private fun hasError(state: State<Boolean>): Boolean = state.value
private fun readBottomLat(state: State<Int>): Int = state.value
private fun readTopLat(state: State<Int>): Int = state.value
private fun readCorrectMenu(state: State<Boolean>): Boolean = state.value
private fun readRemedy(state: State<Talk.Remedy>): Talk.Remedy = state.value
private fun readAdopt(state: State<Boolean>): Boolean = state.value
/**
 * Same signature and body as readBarge, so both return the same VoiceBarge for the same State.
 */
private fun readBargeSettings(state: State<VoiceBarge>): VoiceBarge = state.value
