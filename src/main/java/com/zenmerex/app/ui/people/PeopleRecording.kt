/*
 * Builds the Compose pieces for recording on the people screen: the record buttons, the panel
 * shown while a voice message is recorded, the panel shown while it is turned into text, and the
 * cards for recordings that failed to start or could not be recognised. The panels get all data
 * and callbacks from the caller and hold no state beyond remembered lambdas and focus.
 * rememberKeptVoice is the exception: it reads a dictation's kept file off the main thread and
 * links it to the shared NowPlaying player under a KEPT_PLAY id. recordTrouble sends each
 * RecordTrouble either to a one-line message or to a RecordNoteCard note. VoicePanel takes
 * keyboard focus through recordingKeys, so Enter sends.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.HearingDisabled
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.material.icons.outlined.NoPhotography
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material.icons.outlined.VideocamOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.core.player.PlayKind
import com.zenmerex.app.platform.Tooltip
import com.zenmerex.app.ui.chat.Dictation
import com.zenmerex.app.ui.chat.Dictator
import com.zenmerex.app.ui.chat.SendButton
import com.zenmerex.app.ui.chat.Waveform
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.ButtonSize
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.IconTile
import com.zenmerex.app.ui.common.PillButton
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.common.rememberHaptics
import com.zenmerex.app.ui.common.tapClickable
import com.zenmerex.app.ui.theme.LocalAppTokens
import com.zenmerex.app.ui.video.RecordTime
import com.zenmerex.app.ui.video.RecordTrouble
import com.zenmerex.app.ui.video.RoundCamera

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal const val FRESH_WORDS_MS = 2000L

/** Id prefix of play items made from kept recordings. */
internal const val KEPT_PLAY = "kept-recording:"

/** Makes a recorder for the people screen; the callback hears its troubles. Null where there is none. */
internal val LocalPeopleRecorder = staticCompositionLocalOf<(((RecordTrouble) -> Unit) -> PeopleRecorder?)?> { null }

/** Camera for round video messages; null where there is none. */
internal val LocalRoundCamera = staticCompositionLocalOf<RoundCamera?> { null }

/** The record buttons: a round-video one when [round] is given, and a voice one.
 *  Each carries a tooltip that says what it records. */
@Composable
internal fun RecordButtons(
    enabled: Boolean,
    onVoice: () -> Unit,
    round: (() -> Unit)?,
) {
    // The round-video button, when present, sits to the left of the voice button. Both share the
    // same enabled flag.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Without a round callback only the voice button is drawn, and no empty slot is left for
        // the other one.
        if (round != null) {
            Tooltip(
                text = "Кружок",
                detail = "видео в круге, до 1 мин",
            ) {
                // The tooltip wraps the whole button, so it describes both tap and long-press
                // starts.
                RecordButton(
                    label = "Записать кружок",
                    enabled = enabled,
                    onStart = round,
                ) {
                    Icon(
                        RoundButtonIcon,
                        contentDescription = null,
                        modifier = Modifier.size(19.dp),
                    )
                }
            }
        }
        Tooltip(text = "Голосовое") {
            RecordButton(
                label = "Записать голосовое",
                enabled = enabled,
                onStart = onVoice,
            ) {
                Icon(
                    Icons.Outlined.Mic,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
    }
}

/** Icon of the round-video button. */
internal val RoundButtonIcon: ImageVector
    get() = Icons.Outlined.Videocam

/**
 * Side of the square each record button takes before it is clipped to a circle.
 */
private val ButtonSide = 44.dp

/**
 * Draws one circular record button that starts recording through onStart. It fades to 38% opacity
 * when disabled, and combinedClickable then ignores both tap and long press.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun RecordButton(
    label: String,
    enabled: Boolean,
    onStart: () -> Unit,
    icon: @Composable () -> Unit,
) {
    // Haptics are played before the start callback runs, so the feedback comes even if starting
    // takes a while.
    val haptics = rememberHaptics()
    // rememberUpdatedState makes the remembered lambda below call the latest onStart from the
    // caller, even though that lambda is rebuilt only when haptics changes.
    val startNow by rememberUpdatedState(onStart)
    // A single remembered lambda serves both click and long click, so both gestures do exactly the
    // same thing.
    val start = remember(haptics) {
        {
            haptics.start()
            startNow()
        }
    }
    // Tap and long press both start recording.
    Box(
        modifier = Modifier
            .size(ButtonSide)
            .clip(CircleShape)
            .combinedClickable(
                enabled = enabled,
                onClickLabel = label,
                onLongClick = start,
                onClick = start,
            )
            .semantics { contentDescription = label }
            .alpha(if (enabled) 1f else 0.38f),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is centred in the 44 dp circle and gets no content description of its own. The
        // Box semantics give the label instead.
        icon()
    }
}

/**
 * Bar shown while a voice message is recorded. From left to right it holds delete, elapsed time,
 * waveform, the optional to-text pill and send. Enter on a keyboard does the same as the send
 * button.
 */
@Composable
internal fun VoicePanel(
    recordedMs: Long,
    levels: List<Float>,
    onCancel: () -> Unit,
    /** Null: no button at all, not a greyed-out one. */
    onToText: (() -> Unit)?,
    onSend: () -> Unit,
) {
    // recordingKeys asks for focus when the row first appears, so a hardware Enter sends the
    // recording without a tap first.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .padding(horizontal = 4.dp)
            .recordingKeys(onEnter = onSend),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(
            onClick = onCancel,
            modifier = Modifier.size(48.dp),
        ) {
            Icon(
                Icons.Outlined.Delete,
                contentDescription = "Отменить запись",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        Spacer(Modifier.width(4.dp))

        // clock takes an Int, and toInt keeps only the low 32 bits of the Long. Times above
        // Int.MAX_VALUE ms, about 24.8 days, would wrap.
        RecordTime(PeopleFiles.clock(recordedMs.toInt()))

        // The wave takes whatever is left and right-aligns its bars.
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // widthIn(max = 200.dp) with fillMaxWidth lets the wave grow up to 200 dp. In a wider
            // box, CenterEnd pushes it against the right edge and leaves the gap on the left.
            Waveform(levels, modifier = Modifier.widthIn(max = 200.dp).fillMaxWidth().height(28.dp))
        }

        // The spacer sits inside the same branch, so a missing to-text pill also removes its 8 dp
        // gap before send.
        if (onToText != null) {
            TonalPill(
                text = "В текст",
                onClick = onToText,
                modifier = Modifier.semantics {
                    contentDescription = "В текст: распознать запись и вставить в поле"
                },
            )
            Spacer(Modifier.width(8.dp))
        }

        // Same round send button as elsewhere, always enabled: the recording is what gets sent.
        SendButton(
            canSend = true,
            busy = false,
            hueOverride = null,
            contentDescription = "Отправить голосовое",
            onClick = onSend,
        )
    }
}

/**
 * Shown while a voice recording is being turned into text; when it is split,
 * says which [piece] of [pieces] is in work.
 */
@Composable
internal fun RecognisingPanel(
    recordingMs: Long,
    piece: Int,
    pieces: Int,
    onCancel: () -> Unit,
) {
    // Same 64 dp height and padding as VoicePanel, so switching between the two panels does not
    // change the bar's size.
    Row(
        modifier = Modifier.fillMaxWidth().height(64.dp).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Cancelling here stops recognition only. What happens to the recording is up to the
        // caller's onCancel.
        IconButton(onClick = onCancel, modifier = Modifier.size(48.dp)) {
            Icon(
                Icons.Outlined.Close,
                contentDescription = "Не распознавать",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        Spacer(Modifier.width(6.dp))

        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            strokeWidth = 2.5.dp,
            trackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.2f),
        )

        Spacer(Modifier.width(14.dp))

        Column(modifier = Modifier.weight(1f)) {
            AppText(
                when {
                    // Parts are named only when the recording was split. Example: piece 2, pieces
                    // 3 gives "Распознаём часть 2 из 3…", while pieces 0 or 1 gives the plain
                    // text.
                    pieces > 1 -> "Распознаём часть $piece из $pieces…"
                    else -> "Распознаём…"
                },
                maxLines = 1,
                style = MaterialTheme.typography.bodyLarge,
            )
            // The second line repeats the recording length in the same clock format as VoicePanel
            // uses.
            AppText(
                "голосовое ${PeopleFiles.clock(recordingMs.toInt())} станет текстом в поле",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * The recording kept for a dictation that failed or is still waiting, as a
 * playable voice; null when there is no such recording.
 */
@Composable
internal fun rememberKeptVoice(dictator: Dictator?, dictation: Dictation, chat: String): KeptVoice? {
    // Only Failed or Waiting dictations with a dictator present get a file. Any other case gives
    // null, and the whole function then returns null.
    val file = remember(dictator, dictation) {
        if ((dictation is Dictation.Failed || dictation is Dictation.Waiting) && dictator != null) {
            dictator.recordingFile(dictation)
        } else {
            null
        }
    }
    // produceState is keyed on the path, so a new file starts a fresh read. The old read is
    // cancelled. Until make finishes, or if it returns null, the value stays or becomes null.
    val read by produceState<Pair<String, VoiceClip>?>(null, file?.path) {
        value = file?.let { f -> withContext(Dispatchers.IO) { VoiceMaker.make(f) }?.let { f.path to it } }
    }
    // A clip read for an earlier file doesn't count.
    val clip = read?.takeIf { it.first == file?.path }?.second
    // Collected so the returned playing flag follows the shared player as it changes.
    val now by NowPlaying.state.collectAsState()
    // The item is rebuilt when the clip arrives, so the duration, first 0, and the wave, first
    // null, fill in later. Example: path /x/a.m4a gives the id "kept-recording:/x/a.m4a". The
    // resolver hands back the file itself.
    val item = remember(file?.path, clip) {
        file?.let { f ->
            PlayItem(
                KEPT_PLAY + f.path,
                PlayKind.Voice,
                f.name,
                "Вы",
                "Голосовое",
                clip?.durationMs?.toLong() ?: 0L,
                clip?.wave,
                chat,
            ) { resolve -> resolve(f) }
        }
    }
    // Another kept recording that is still playing is stopped.
    LaunchedEffect(item?.id) {
        // The player state is read once, each time the item id changes, not on every change of the
        // state.
        val playing = NowPlaying.state.value?.item?.id
        // When there is no item, item?.id is null, so any playing kept recording is interrupted.
        // Items whose ids lack the KEPT_PLAY prefix are never stopped here.
        if (playing != null && playing.startsWith(KEPT_PLAY) && playing != item?.id) {
            NowPlaying.interrupt()
        }
    }
    // item is built from file, so file is non-null whenever item is, and the !! holds. playing is
    // true while this item is loading or playing. toggle gets a list with only this item.
    return item?.let { kept ->
        KeptVoice(
            file!!.path,
            clip,
            now?.item?.id == kept.id && (now?.playing == true || now?.loading == true),
            { NowPlaying.toggle(kept.id, { listOf(kept) }) },
        )
    }
}

/** A microphone that failed to start gets a line; every other trouble, a note. */
internal fun recordTrouble(
    t: RecordTrouble,
    line: (String) -> Unit,
    note: (RecordTrouble) -> Unit,
) {
    // MicFailed gets a plain line and returns early, so note never receives it.
    if (t == RecordTrouble.MicFailed) {
        line("Микрофон не включился — попробуйте ещё раз")
        return
    }
    // Every other trouble, MicDenied included, goes to note. This is presumably shown as a
    // RecordNoteCard.
    note(t)
}

/**
 * A recording that could not be turned into text: says why, and lets it be
 * played, dropped or sent as a voice message.
 */
@Composable
internal fun RecognitionTroublePanel(
    trouble: RecognitionTrouble,
    durationMs: Long,
    wave: ByteArray?,
    playing: Boolean,
    onAction: () -> Unit,
    onPlay: () -> Unit,
    onDrop: () -> Unit,
    onSendVoice: () -> Unit,
) {
    // The trouble header sits on top, the held recording as a playable row below it, and a
    // full-width send-as-voice button at the bottom. Play state and all actions come from the
    // caller.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A failed recognition shows an orange hearing icon. Any other trouble shows a grey
            // cloud-off icon.
            IconTile(
                icon = if (trouble.failed) Icons.Outlined.HearingDisabled else Icons.Outlined.CloudOff,
                hue = if (trouble.failed) Hue.Orange else Hue.Grey,
                size = 32.dp,
            )
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                AppText(
                    trouble.title,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                AppText(
                    trouble.text,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Only some troubles offer to drop the recording here.
            trouble.skip?.let {
                // The drop here calls trouble.skip, which is not the same callback as onDrop on
                // the delete button below.
                TextButton(onClick = it) { AppText("Убрать запись") }
            }
            // The action button label comes from the trouble, and its click always goes to
            // onAction.
            TextButton(onClick = onAction) {
                AppText(
                    trouble.action,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
        }

        // ── the held recording, as a voice row ──
        Row(
            modifier = Modifier.fillMaxWidth().height(56.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The delete icon and its description match VoicePanel's cancel button.
            IconButton(onClick = onDrop, modifier = Modifier.size(48.dp)) {
                Icon(
                    Icons.Outlined.Delete,
                    contentDescription = "Отменить запись",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.width(4.dp))
            // The click label and icon swap with playing, so screen readers announce pause or
            // listen to match.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary)
                    .tapClickable(
                        onClickLabel = if (playing) "Пауза" else "Послушать",
                        onClick = onPlay,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (playing) "Пауза" else "Послушать запись",
                    modifier = Modifier.size(22.dp),
                    tint = MaterialTheme.colorScheme.onPrimary,
                )
            }
            // Like VoicePanel's wave, it is right-aligned in the space left over, but capped at
            // 180 dp.
            Box(modifier = Modifier.weight(1f).padding(horizontal = 12.dp), contentAlignment = Alignment.CenterEnd) {
                // Bytes are read as unsigned 0..255 and scaled to 0..1. Byte 0xFF gives 1.0, 0x80
                // gives about 0.502, and 0x00 gives 0. A null wave gives an empty list.
                val levels = wave?.map { (it.toInt() and 0xFF) / 255f }.orEmpty()
                Waveform(levels, modifier = Modifier.widthIn(max = 180.dp).fillMaxWidth().height(28.dp))
            }
            // The duration is clipped to Int just as in VoicePanel.
            AppText(
                PeopleFiles.clock(durationMs.toInt()),
                modifier = Modifier.padding(end = 4.dp),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
            )
        }

        // The full-width button gives the strongest action on the card: sending the recording
        // without the text.
        PillButton(
            text = "Отправить голосовым",
            onClick = onSendVoice,
            modifier = Modifier.fillMaxWidth(),
            leadingIcon = Icons.Outlined.ArrowUpward,
        )
    }
}

/** A note about a recording that could not start: close hides it, the action
 *  tries to resolve what it reports. */
@Composable
internal fun RecordNoteCard(
    trouble: RecordTrouble,
    onAction: () -> Unit,
    onClose: () -> Unit,
) {
    // Each of the three whens is an expression with no else, so together they cover every
    // RecordTrouble. A new value must be added to all three before this compiles.
    val (icon, hue) = when (trouble) {
        // MicFailed shares MicDenied's icon, title and text, even though recordTrouble sends it to
        // a line instead.
        RecordTrouble.MicDenied, RecordTrouble.MicFailed -> Icons.Outlined.MicOff to Hue.Red
        RecordTrouble.CameraDenied -> Icons.Outlined.NoPhotography to Hue.Red
        RecordTrouble.CameraMissing -> Icons.Outlined.VideocamOff to Hue.Grey
    }
    val title = when (trouble) {
        RecordTrouble.MicDenied, RecordTrouble.MicFailed -> "Нет доступа к микрофону"
        RecordTrouble.CameraDenied -> "Нет доступа к камере"
        RecordTrouble.CameraMissing -> "Камера не найдена"
    }
    val text = when (trouble) {
        RecordTrouble.MicDenied, RecordTrouble.MicFailed ->
            "Голосовое не записать, пока телефон не разрешит"
        RecordTrouble.CameraDenied -> "Кружок не записать. Голосовое — можно"
        RecordTrouble.CameraMissing -> "Подключите камеру или закройте программу, которая её заняла"
    }
    // A missing camera gets a retry; a denied permission, the settings.
    val action = if (trouble == RecordTrouble.CameraMissing) "Ещё раз" else "Открыть настройки"

    // The close button sits at the top right, beside the text column. The divider runs under the
    // whole card.
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 6.dp, bottom = 10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            IconTile(icon = icon, hue = hue, size = 32.dp)
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                AppText(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                AppText(
                    text,
                    modifier = Modifier.padding(top = 2.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The action pill sits under the text, inside the weighted column, so it lines up
                // with the title.
                TonalPill(
                    text = action,
                    onClick = onAction,
                    modifier = Modifier.padding(top = 10.dp),
                )
            }
            IconButton(onClick = onClose, modifier = Modifier.size(40.dp)) {
                Icon(
                    Icons.Outlined.Close,
                    contentDescription = "Закрыть",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // The divider is inset 8 dp on each side and drawn at 60% of the outline colour.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 8.dp),
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f),
        )
    }
}

// A secondary action pill, shared by the "В текст" and the settings buttons.
@Composable
private fun TonalPill(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The fill is stronger where the surface is dark.
    val primary = MaterialTheme.colorScheme.primary
    // Missing tokens count as light, so the fill falls back to 14% of primary. Dark gets 26%.
    val isDark = LocalAppTokens.current?.dark == true
    // heightIn(min = 40.dp) keeps the small pill at least 40 dp tall whatever modifier the caller
    // passes.
    PillButton(
        text = text,
        onClick = onClick,
        modifier = modifier.heightIn(min = 40.dp),
        size = ButtonSize.Small,
        colors = ButtonDefaults.buttonColors(
            containerColor = primary.copy(alpha = if (isDark) 0.26f else 0.14f),
            contentColor = primary,
        ),
    )
}

/** Takes focus on entry, so that Enter without Shift calls [onEnter]. */
@Composable
internal fun Modifier.recordingKeys(onEnter: () -> Unit): Modifier {
    // The requester is remembered once per call site, so the LaunchedEffect keyed on it asks for
    // focus only once.
    val focus = remember { FocusRequester() }
    // Key events always call the newest onEnter, even though onKeyEvent is set up with the first
    // one.
    val enter by rememberUpdatedState(onEnter)
    LaunchedEffect(focus) {
        // runCatching drops any exception from requestFocus, so failing to focus leaves the panel
        // working, only without Enter.
        runCatching { focus.requestFocus() }
    }
    return this
        .focusRequester(focus)
        .onKeyEvent { e ->
            if (e.type == KeyEventType.KeyDown &&
                (e.key == Key.Enter || e.key == Key.NumPadEnter) &&
                !e.isShiftPressed
            ) {
                // Only KeyDown is handled and consumed, so one press sends once. Shift+Enter and
                // all other keys return false and pass on.
                enter()
                true
            } else {
                // Unhandled keys return false so parent handlers still see them.
                false
            }
        }
        .focusable()
}

/** Tint for freshly recognised words. */
@Composable
internal fun freshWordsColor(): Color = MaterialTheme.colorScheme.primary.copy(alpha = 0.18f)
