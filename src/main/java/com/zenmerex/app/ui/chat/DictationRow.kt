/*
 * Draws the dictation UI around the chat composer: a bar that replaces the composer while a take
 * records or transcribes, notices for a failed or waiting take, a centred status line, and a live
 * waveform. Each part reads a Dictator and the current Dictation, and routes every tap back to a
 * Dictator method such as cancelDictation, finishDictation, retryDictation or dropRecording.
 * Dropping a recording at or past KEPT_LONG_MS goes through DropRecordingDialog first. That dialog
 * stays up only while its remembered id still equals dictator.recordingOf(dictation), so it
 * vanishes once the take moves on. Kept recordings are loaded on the IO dispatcher and tagged with
 * the Dictation they were loaded for.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.rounded.Square
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.voice.PcmWav
import com.zenmerex.app.ui.common.AlertDialog
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.LocalTalkHost
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.rememberFileActions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The dictation bar that stands in for the composer while a take is recording or being transcribed: cancel, the live
 * waveform and timer (or the transcription progress), stop into the draft, and stop and send.
 */
@Composable
internal fun DictationRow(dictator: Dictator, dictation: Dictation, buzz: () -> Unit) {
    val host = LocalChatRegistry.current
    // places is null when no chat registry is provided, and then nothing is shown elsewhere.
    val places = host?.awayDictation
    val talkHost = LocalTalkHost.current
    // Shown elsewhere while this row is on screen, hidden again once the row goes away.
    if (places != null) {
        // show returns its own hide callback. A change to any of the three keys runs the old hide
        // before showing again.
        DisposableEffect(places, dictator, talkHost) {
            val hide = places.show(dictator, talkHost)
            onDispose { hide() }
        }
    }
    // Collected as State so the waveform redraws on every new level list.
    val levels = dictator.levels.collectAsState()
    val elapsed = remember { mutableLongStateOf(0L) }
    // Keyed on the boolean, so a new Recording instance does not restart the loop. The loop polls
    // the clock every 250 ms and ends when the key turns false and the effect is cancelled.
    // elapsed then keeps its last value.
    LaunchedEffect(dictation is Dictation.Recording) {
        while (dictation is Dictation.Recording) {
            elapsed.longValue = dictator.elapsedMs()
            delay(250)
        }
    }
    val recording = dictation is Dictation.Recording
    // Non-null only while transcribing. It carries the opId, the piece counters and sendAfter.
    val busy = dictation as? Dictation.Transcribing
    val sending = busy?.sendAfter == true
    // A long recording whose cancellation waits for confirmation: its opId and its length.
    val abandonment = remember { mutableStateOf<Pair<String, Long>?>(null) }
    Row(Modifier.fillMaxWidth().height(64.dp).padding(horizontal = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(
            {
                buzz()
                // Past a minute the recording is not dropped silently: the user confirms it first.
                val recordedMs = busy?.opId?.let(dictator::recordingMs) ?: 0L
                if (busy != null && recordedMs >= KEPT_LONG_MS) abandonment.value = busy.opId to recordedMs
                else dictator.cancelDictation()
            },
            Modifier.size(48.dp),
        ) {
            Icon(
                Icons.Outlined.Close,
                contentDescription = if (recording) "Отменить запись" else "Отменить распознавание",
            )
        }
        Column(Modifier.weight(1f).padding(horizontal = 4.dp)) {
            if (recording) {
                Waveform(levels.value, Modifier.fillMaxWidth().height(28.dp))
                // Whole seconds split into minutes and seconds. For example, 125_400 ms gives 125
                // s and "02:05", and 3_725 s gives "62:05", because minutes are not capped.
                val s = (elapsed.longValue / 1000).let { "%02d:%02d".format(it / 60, it % 60) }
                AppText(s, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                    // A single piece shows no counter. Piece 2 of 3 reads "Распознаём часть 2 из
                    // 3".
                    val working = if (busy == null || busy.pieces <= 1) "Распознаём"
                    else "Распознаём часть ${busy.piece} из ${busy.pieces}"
                    AppText(
                        if (sending) "$working · отправим" else "$working…",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
        // false stops into the draft, not sending. The button is enabled only while recording.
        IconButton({ buzz(); dictator.finishDictation(false) }, enabled = recording, modifier = Modifier.size(48.dp)) {
            // Dimmed until there is something to stop.
            Icon(
                Icons.Rounded.Square,
                contentDescription = "Закончить запись в черновик",
                modifier = Modifier.size(if (recording) 20.dp else 14.dp),
                tint = if (recording) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.outline,
            )
        }
        Spacer(Modifier.width(4.dp))
        // Locked once the take is being sent, so a second tap cannot queue the same thing twice.
        Box(
            Modifier.size(44.dp).clip(CircleShape)
                .background(if (sending) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.primary)
                .clickable(enabled = !sending) { buzz(); dictator.finishDictation(true) }
                .semantics { contentDescription = "Закончить запись и отправить" },
            contentAlignment = Alignment.Center,
        ) {
            if (sending) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            else Icon(Icons.Outlined.ArrowUpward, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimary)
        }
    }
    // The stored opId must still be the dictation's current recording. A stale choice stays in
    // state but is not shown. canKeep is false, so the text offers no send-or-save hint.
    abandonment.value?.takeIf { it.first == dictator.recordingOf(dictation) }?.let { (opId, recordedMs) ->
        DropRecordingDialog(
            ms = recordedMs,
            canKeep = false,
            onDismiss = { abandonment.value = null },
            onDrop = { abandonment.value = null; dictator.dropRecording(opId) },
        )
    }
}

/** Milliseconds past which a recording is kept and dropping it has to be confirmed. */
internal const val KEPT_LONG_MS = 60_000L

/** Confirms dropping a recording; [text] replaces the generated explanation. */
@Composable
internal fun DropRecordingDialog(ms: Long, canKeep: Boolean, onDismiss: () -> Unit, text: String? = null, onDrop: () -> Unit) {
    // Used only in the long-recording wording. 89_999 ms rounds to 1 minute.
    val minutes = recordingMinutes(ms)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onDrop) {
                Icon(Icons.Outlined.DeleteOutline, contentDescription = null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                AppText("Удалить")
            }
        },
        dismissButton = { TextButton(onDismiss) { AppText("Оставить") } },
        title = { AppText("Удалить запись?") },
        text = {
            AppText(
                text ?: if (ms >= KEPT_LONG_MS) buildString {
                    append("Запись на ").append(minutes).append(" мин пропадёт из этого чата.")
                    if (canKeep) append(" Сначала её можно отправить или сохранить.")
                } else buildString {
                    append("Запись").append(" пропадёт из этого чата.")
                    if (canKeep) append(" Сначала её можно отправить или сохранить.")
                },
            )
        },
        danger = true,
    )
}

/**
 * What became of a take that did not go through: a failed one with its retry, skip and dismiss, or one waiting for the
 * connection, together with the recordings kept of it.
 */
@Composable
internal fun DictationNotices(dictator: Dictator, dictation: Dictation) {
    // Kept recordings are looked up on the IO dispatcher, and only for a failed or waiting take.
    val takesState = produceState<Pair<Dictation, KeptRecordings>?>(initialValue = null, dictator, dictation) {
        // Only a failed or waiting take touches storage. Every other state resolves to None
        // without switching dispatchers.
        val takes = if (dictation is Dictation.Failed || dictation is Dictation.Waiting) {
            withContext(Dispatchers.IO) { loadKeptRecordings(dictator) }
        } else KeptRecordings.None
        // The result is paired with the dictation it was computed for, so a result for an earlier
        // take can be told apart below.
        value = dictation to takes
    }
    // Whether the lookup above has caught up with this very take.
    val current = takesState.value?.first === dictation
    val takes: KeptRecordings = takesState.value?.takeIf { it.first === dictation }?.second ?: KeptRecordings.None
    // The recording offered to be dropped, if any.
    val dropping = remember { mutableStateOf<String?>(null) }
    // The longest of this device's own kept recordings. It is 0 when there are none or the lookup
    // has not caught up.
    val archiveMs = takes.own.maxOfOrNull(PcmWav::durationMs) ?: 0L

    // Asks before dropping the recording unless it is known to be short; otherwise dismisses right away.
    fun drop(dismiss: () -> Unit) {
        // With no recording, the notice is dismissed. While the lookup lags, the length is
        // unknown, so the dialog is shown. Once caught up, 45_000 ms dismisses at once and 60_000
        // ms or more asks first.
        val recording = dictator.recordingOf(dictation)
        if (recording != null && (!current || archiveMs >= KEPT_LONG_MS)) dropping.value = recording
        else dismiss()
    }

    (dictation as? Dictation.Failed)?.let { failed ->
        Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            AppText(failed.message, Modifier.weight(1f), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            // Retry needs the audio and either a retryable error or a transcription job id.
            if (failed.audio != null && (failed.retryable || failed.jobId != null)) {
                TextButton({ dictator.retryDictation() }) { AppText("Повторить") }
            }
            // Skipping is offered only when the failure names a piece to skip.
            if (failed.audio != null && failed.skipPiece != null) {
                TextButton({ dictator.skipPiece() }) { AppText("Пропустить часть") }
            }
            IconButton({ drop { dictator.dismissDictationError() } }) {
                Icon(Icons.Outlined.Close, contentDescription = "Убрать сообщение")
            }
        }
        // A failed take shows its keep actions at any length. A waiting take shows them only when
        // the recording is long.
        KeptRecordingActions(dictator, takes)
    }
    (dictation as? Dictation.Waiting)?.let { waiting ->
        Row(Modifier.fillMaxWidth().padding(start = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // A spinner while busy. Otherwise a cloud-off icon when offline, else a mic.
            if (waiting.busy) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            else Icon(
                if (waiting.offline) Icons.Outlined.CloudOff else Icons.Outlined.Mic,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                AppText(if (waiting.offline) "Запись ждёт связи" else "Запись сохранена", style = MaterialTheme.typography.labelLarge)
                AppText(waiting.message, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // No action button while busy. A supplied action shows its own label and runs through
            // runSttAction, and with none, Retry is offered.
            if (!waiting.busy) {
                waiting.action?.let {
                    TextButton({ dictator.runSttAction(it) }) { AppText(it.label) }
                } ?: TextButton({ dictator.retryDictation() }) { AppText("Повторить") }
            }
            IconButton({ drop { dictator.cancelDictation() } }) {
                Icon(Icons.Outlined.Close, contentDescription = "Убрать")
            }
        }
        // Only a long recording gets its keep actions here.
        if (archiveMs >= KEPT_LONG_MS) KeptRecordingActions(dictator, takes)
    }
    // The dialog shows only while the chosen recording is still the dictation's current one.
    val marker = dropping.value?.takeIf { it == dictator.recordingOf(dictation) }
    if (marker != null) {
        DropRecordingDialog(
            ms = archiveMs,
            canKeep = takes.all.isNotEmpty(),
            onDismiss = { dropping.value = null },
            onDrop = { dropping.value = null; dictator.dropRecording(marker) },
        )
    }
}

/** Rounds milliseconds to whole minutes. */
internal fun recordingMinutes(ms: Long): Long = (ms + 30_000L) / 60_000L

/**
 * The take's kept recordings offered as actions: sending (when this device sends files, [Dictator.sendsFiles]), saving,
 * and sharing.
 */
@Composable
private fun KeptRecordingActions(dictator: Dictator, kept: KeptRecordings) {
    val all = kept.all
    // Nothing is drawn without kept recordings.
    if (all.isEmpty()) return
    val scope = rememberCoroutineScope()
    // One action set per take, keyed by path so each stays bound to its file. The list's indexes
    // match all.
    val actionsList = all.map { take ->
        key(take.path) {
            rememberFileActions(
                FileTarget.local(take, recordingName(take), mimeType = "audio/wav"),
                onCancel = {}, onKept = { _, _ -> }, onNotice = { dictator.tell(it) },
            )
        }
    }
    // Set on tap to block repeat saves. It is handed to saveRecordings together with done.
    val saved = remember { mutableStateOf(false) }
    // Paths already saved; the rest is what one more tap saves, or everything once all of them are.
    val done = remember(all.map { it.path }) { mutableStateOf(emptySet<String>()) }
    // With 3 kept and 1 saved, 2 are pending and the label reads "Сохранить (2)". Once all 3 are
    // saved, pending falls back to all 3.
    val pending = all.filterNot { it.path in done.value }.ifEmpty { all }
    // Reset when this device's own paths change. After a tap the button stays disabled and reads
    // "Отправлено".
    val sent = remember(kept.own.map { it.path }) { mutableStateOf(false) }

    // "Отправить (2)"; no count for a single recording.
    fun counted(label: String, count: Int): String = if (count > 1) "$label ($count)" else label

    FlowRow(Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
        // Sending needs a device that sends files and at least one own recording.
        if (dictator.sendsFiles && kept.own.isNotEmpty()) {
            TextButton(
                {
                    sent.value = true
                    dictator.sendRecordings(kept.own)
                },
                enabled = !sent.value,
            ) {
                Icon(Icons.AutoMirrored.Outlined.Send, contentDescription = null, Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
                AppText(if (sent.value) "Отправлено" else counted("Отправить", kept.own.size))
            }
        }
        // saved is set before launching, so a second tap cannot start another save before the
        // coroutine runs.
        TextButton({ saved.value = true; scope.launch { saveRecordings(pending, actionsList, all, dictator, done, saved) } }, enabled = !saved.value) {
            Icon(Icons.Outlined.Download, contentDescription = null, Modifier.size(16.dp))
            Spacer(Modifier.width(4.dp))
            AppText(counted("Сохранить", pending.size))
        }
        // Shares this device's own recording when there is one, else the first kept one.
        val shareTake = kept.own.firstOrNull() ?: all.first()
        // The action set is found by the take's position in all. A take not found there falls back
        // to the first entry's actions.
        val shareActions = actionsList[all.indexOf(shareTake).coerceAtLeast(0)]
        if (shareActions.canShare) TextButton({ shareActions.share(shareTake) }) { AppText("Поделиться") }
    }
}

/** A status line while a take is recording or being transcribed, with where it is going. */
@Composable
internal fun DictationStatus(dictator: Dictator, dictation: Dictation, textModifier: Modifier = Modifier) {
    val recording = dictation is Dictation.Recording
    if (!recording && dictation !is Dictation.Transcribing) return
    // The destination text is appended only when not blank.
    val where = dictator.where.collectAsState().value
    Box(Modifier.fillMaxWidth().padding(top = 6.dp), contentAlignment = Alignment.Center) {
        AppText(buildString {
            // Past the early return, a dictation that is not recording is Transcribing, so the
            // cast holds.
            append(if (recording) "Запись" else if ((dictation as Dictation.Transcribing).sendAfter) "Распознаём · затем отправим" else "Распознаём")
            if (where.isNotBlank()) append(" · ").append(where)
        }, textModifier, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium, textAlign = TextAlign.Center)
    }
}

/** Live amplitude, a thin bar per recent sample. */
@Composable
internal fun Waveform(levels: List<Float>, modifier: Modifier) {
    val color = MaterialTheme.colorScheme.primary
    Canvas(modifier) {
        val gap = 3.dp.toPx()
        // As many 3 dp bars with 3 dp gaps as fit, clamped to 1..40. At density 1, a 200 px width
        // gives 203 / 6 = 33 bars, each (200 − 96) / 33 ≈ 3.15 px wide.
        val bars = ((size.width + gap) / (3.dp.toPx() + gap)).toInt().coerceIn(1, 40)
        val barWidth = ((size.width - gap * (bars - 1)) / bars).coerceAtLeast(2f)
        // Fewer samples than bars are drawn right-aligned, the newest on the right.
        val recent = levels.takeLast(bars)
        repeat(bars) { index ->
            val level = recent.getOrNull(index - (bars - recent.size)) ?: 0f
            // Level 0 gives 4 dp and level 1 the full height. Anything larger is capped at the
            // canvas height.
            val height = (4.dp.toPx() + level * (size.height - 4.dp.toPx())).coerceAtMost(size.height)
            // Each bar is centred vertically.
            val top = (size.height - height) / 2
            val x = index * (barWidth + gap)
            drawRoundRect(
                color = color,
                topLeft = Offset(x, top),
                size = Size(barWidth, height),
                cornerRadius = CornerRadius(barWidth / 2),
            )
        }
    }
}
