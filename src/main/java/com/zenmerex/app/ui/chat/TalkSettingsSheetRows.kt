/*
 * Builds the rows of a talk settings sheet as Compose column content: a voice group and a
 * screen-sharing group. The voice group body collects the talk's barge-in and echo-canceller flows
 * and passes their current values, with the caller's filler, mic mode and echo status, to the
 * voice rows, which send each change back through the talk's setters. The screen group keeps its
 * switches in caller-owned MutableState flags. Each tap writes the flag and then forwards the
 * value to the caller's callback or to the whole-screen choice, and those flags decide which
 * further rows appear.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.zenmerex.app.core.voice.Talk
import com.zenmerex.app.core.voice.TalkAudio
import com.zenmerex.app.core.voice.TalkFillers
import com.zenmerex.app.core.voice.VoiceBarge
import com.zenmerex.app.ui.common.InfoRow
import com.zenmerex.app.ui.common.Option
import com.zenmerex.app.ui.common.PickerRow
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.SwitchRow

/**
 * Voice rows of the talk settings sheet: fillers, voice barge-in, noise and echo suppression.
 */
@Composable
internal fun ColumnScope.talkSettingsSheetVoiceRows(
    fillers: TalkFillers,
    talk: Talk,
    bargeOn: Boolean,
    mode: TalkAudio.MicMode,
    echoAvailable: Boolean?,
    phoneEcho: Boolean
) {
    val list = listOf(
        Option(TalkFillers.Often, "Часто", "Пока ассистент думает и ищет"),
        Option(TalkFillers.Rare, "Редко", "Только когда ответ задерживается"),
        Option(TalkFillers.Off, "Выкл.", "Ассистент молчит, пока думает")
    )
    // The bound reference is remembered per talk, so recompositions reuse one callback until a
    // different talk instance is passed.
    val pickAction = remember(talk) { talk::setFillers }
    PickerRow(
        "Подхваты", list,
        fillers,
        onPick = pickAction
    )
    RowDivider()
    val voiceBarge = talk.voiceBarge
    // Collecting voiceBarge as state makes the hint follow the talk's current barge mode: Owner
    // and Tap each get an explanatory hint, and Any gets none.
    val barge = talkSettingsSheetBarge(voiceBarge.collectAsState())
    val bargeHint: String? = when (barge) {
        VoiceBarge.Owner -> "Только вашим — голоса людей рядом ответ не прерывают"
        VoiceBarge.Tap -> "Компьютер ещё не знает ваш голос — пока перебить можно нажатием на лицо"
        VoiceBarge.Any -> null
    }
    val bargeAction = remember(talk) { talk::setBargeIn }
    SwitchRow(
        name = "Перебивать голосом", hint = bargeHint,
        value = bargeOn,
        onValue = bargeAction
    )
    RowDivider()
    // The label and the echo rows further down both branch on echoAlways.
    val micLabel = if (talk.echoAlways) "Шумоподавление" else "Шумоподавление телефона"
    // The two-mode enum maps onto a switch: on means Phone and off means Clean, and the action
    // below maps back the same way.
    val phoneMic = mode == TalkAudio.MicMode.Phone
    val micAction = remember(talk) {
        { on: Boolean ->
            talk.setMic(if (on) TalkAudio.MicMode.Phone else TalkAudio.MicMode.Clean)
            // The explicit Unit keeps the lambda typed as (Boolean) -> Unit, whatever setMic
            // returns.
            Unit
        }
    }
    SwitchRow(
        micLabel,
        value = phoneMic,
        onValue = micAction
    )
    // With echoAlways the echo state is only shown, not switchable. Otherwise the phone echo
    // switch appears only in Clean mode, so Phone mode shows no echo row at all.
    if (talk.echoAlways) {
        RowDivider()
        // null while the echo canceller state is still unknown
        val echoStatus = when (echoAvailable) {
            true -> "Включено"
            false -> "Недоступно"
            null -> "…"
        }
        InfoRow("Эхоподавление", echoStatus)
    } else if (mode == TalkAudio.MicMode.Clean) {
        RowDivider()
        val phoneEchoAction = remember(talk) { talk::setEchoCanceller }
        SwitchRow(
            "Эхоподавление телефона",
            value = phoneEcho,
            onValue = phoneEchoAction
        )
    }
}

/**
 * Reading value during composition subscribes the calling composable, so a later write recomposes
 * every row that read the flag.
 */
private fun readScreenFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeScreenFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readWindowsFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeWindowsFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Screen sharing rows of the talk settings sheet.
 */
@Composable
internal fun ColumnScope.talkSettingsSheetScreenRows(
    onScreenShare: (Boolean) -> Unit,
    choice: WholeScreenChoice?,
    windows: ScreenWindows?,
    screenState: MutableState<Boolean>,
    wholeScreenState: MutableState<Boolean>
) {
    val screenOn = readScreenFlag(screenState)
    // The toggle lambda is remembered per onScreenShare only, so a new callback instance produces
    // a new lambda.
    val screenToggle = remember(onScreenShare) { { on: Boolean -> onScreenToggle(onScreenShare, screenState, on) } }
    SwitchRow("Ассистент может смотреть на экран", value = screenOn, onValue = screenToggle)
    if (choice != null) {
        RowDivider()
        // The hint wording depends only on whether a window list is available.
        val wholeHint = if (windows != null)
            "И другие программы, не только ZenmeRex"
        else
            "И другие приложения, не только ZenmeRex"
        val wholeOn = readWindowsFlag(wholeScreenState)
        val sharingOn = readScreenFlag(screenState)
        val wholeToggle = remember(choice) { { on: Boolean -> onWholeScreenToggle(choice, wholeScreenState, on) } }
        // While sharing is off, this switch stays visible but disabled, and its own flag keeps
        // whatever value it had.
        SwitchRow(
            "Видеть весь экран", wholeHint,
            value = wholeOn,
            enabled = sharingOn,
            onValue = wholeToggle
        )
    }
    // The window picker only makes sense while the whole screen is shared
    if (windows != null && readScreenFlag(screenState) && readWindowsFlag(wholeScreenState)) {
        // Sharing must also be on, so turning sharing off hides the picker even when the
        // whole-screen flag is still true.
        RowDivider()
        ScreenWindowRow(windows)
    }
}

private fun onScreenToggle(onScreenShare: (Boolean) -> Unit, state: MutableState<Boolean>, on: Boolean): Unit {
    // The flag is written before the callback, so the switch and the rows that depend on it follow
    // the tap on the next recomposition, regardless of what onScreenShare does.
    writeScreenFlag(state, on)
    onScreenShare(on)
    return Unit
}

private fun onWholeScreenToggle(choice: WholeScreenChoice, state: MutableState<Boolean>, on: Boolean): Unit {
    // The local flag is set first and then the choice is told, mirroring the order used for the
    // screen toggle.
    writeWindowsFlag(state, on)
    choice.set(on)
    return Unit
}

private fun talkSettingsSheetBarge(state: State<VoiceBarge>): VoiceBarge = state.value

private fun readNullableFlag(state: MutableState<Boolean>): Boolean? = state.value

/**
 * The voice group of the talk settings sheet: the voice rows, with barge-in and the phone's echo
 * cancelling as the talk has them now; [echoAvailable] says whether echo cancelling actually runs.
 */
@Composable
internal fun ColumnScope.TalkSettingsSheetGroupBody(
    fillers: TalkFillers,
    talk: Talk,
    noVoiceprint: Boolean,
    mode: TalkAudio.MicMode,
    echoAvailable: Boolean?,
    voiceBargeAvailable: Boolean,
) {
    // Both delegated values re-read the collected flows on each recomposition, so the rows always
    // receive the talk's latest barge-in and echo-canceller settings.
    val bargeOn by talk.bargeIn.collectAsState()
    val phoneEcho by talk.echoCanceller.collectAsState()
    talkSettingsSheetVoiceRows(fillers, talk, bargeOn, mode, echoAvailable, phoneEcho)
}
