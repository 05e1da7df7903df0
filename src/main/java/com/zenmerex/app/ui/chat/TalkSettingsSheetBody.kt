/*
 * Builds the scrolling body of the talk settings sheet from a Talk object and optional pieces
 * supplied by the caller. Most nullable parameters hide their section when null. The Talk flows
 * listensToMe, whyNotOnlyMe and voiceBarge are read as Compose state, so hints follow them live,
 * and the picker changes go straight back to Talk setters. The screen-share rows, the overlay
 * permission request and opening the overlay settings all go through callbacks or state owned
 * outside this function.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PictureInPicture
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.voice.MachineVoices
import com.zenmerex.app.core.voice.Talk
import com.zenmerex.app.core.voice.TalkAudio
import com.zenmerex.app.core.voice.TalkEndpointer
import com.zenmerex.app.core.voice.TalkFillers
import com.zenmerex.app.core.voice.VoiceBarge
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.ActionItemRow
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hint
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.InfoRow
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.Option
import com.zenmerex.app.ui.common.PickerRow
import com.zenmerex.app.ui.common.RowActionButton
import com.zenmerex.app.ui.common.RowDivider

/**
 * Each nullable parameter except notice, prefs and lastLine/lastLineTwo drives one section. For
 * example, devicesChoice, continuesMs, screenShare and platform each hide their group or row when
 * null.
 */
@Composable
internal fun TalkSettingsSheetBody(
    notice: String?,
    talk: Talk,
    prefs: AppPrefs?,
    noVoiceprint: Boolean,
    extraContent: (@Composable () -> Unit)?,
    devicesChoice: TalkDeviceChoice?,
    continuesMs: Int?,
    screenShare: Pair<Boolean, (Boolean) -> Unit>?,
    platform: ChatPlatform?,
    lastLine: String?,
    lastLineTwo: String?,
    fillers: TalkFillers,
    mode: TalkAudio.MicMode,
    devicesOn: Boolean?,
    voiceBargeAvailable: Boolean,
    overlaySettingsOpen: MutableState<Boolean>,
    endSilenceMs: Int,
    whole: WholeScreenChoice?,
) {
    // verticalScroll comes before the paddings, so the padding scrolls with the content.
    // navigationBarsPadding keeps the last group clear of the system navigation bar.
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp).padding(bottom = 24.dp).navigationBarsPadding(),
    ) {
        AppText("Настройки разговора", Modifier.padding(horizontal = 4.dp), style = MaterialTheme.typography.titleLarge)

        notice?.let { Notice(it, true) }

        // collectAsState recomposes the sheet whenever these flows emit. Their nullable values
        // give three cases below: true, false and null.
        val listensToMe by talk.listensToMe.collectAsState()
        val whyNotOnlyMe by talk.whyNotOnlyMe.collectAsState()

        // Голос не узнан, а слушать велено только вас — поясняем почему.
        if (listensToMe == false && prefs?.talkOnlyMe() == true) {
            // Shown only when listensToMe is exactly false and prefs exist with talkOnlyMe on. No
            // hint appears if whyNotLine returns null.
            MachineVoices.whyNotLine(whyNotOnlyMe, talk.machineName, true)?.let { Hint(it) }
        }

        // When listensToMe is null, neither this hint nor the one above is shown.
        if (listensToMe == true) Hint("Ассистент слушает только ваш голос. Если он часто не узнаёт вас — нажимайте «Это я» или «Мой голос → Дозаписать на этом устройстве».")

        val voiceBarge by talk.voiceBarge.collectAsState()
        // The tap-only barge hint appears just when barge is set to Tap and no voiceprint is
        // recorded.
        if (voiceBarge == VoiceBarge.Tap && noVoiceprint) {
            Hint("Перебить ассистента голосом сможете только вы — запишите свой голос: «Настройки → Голос и речь → Мой голос». Пока перебивайте нажатием на лицо.")
        }

        extraContent?.invoke()

        Group {
            TalkSettingsSheetGroupBody(fillers, talk, noVoiceprint, mode, devicesOn, voiceBargeAvailable)
        }

        devicesChoice?.let { TalkDevicesGroup(it, devicesOn) }

        // Without prefs the link is hidden. Clicking only sets the caller's overlaySettingsOpen
        // flag, and the caller decides what to show.
        if (prefs != null) Group { NavRow("Помощник на экране", "Форма, размер, фон и эффекты", Icons.Outlined.PictureInPicture, accent = Hue.Pink, onClick = { overlaySettingsOpen.value = true }) }

        // The continue-window sentence is added to the subtitle only when continuesMs is given,
        // matching the second picker below.
        Group(
            title = "Фраза",
            subtitle = "Пауза — сколько помолчать, чтобы фраза ушла." +
                (if (continuesMs != null) " Заговорите снова, пока можно договорить, — обе части уйдут одним сообщением." else "") +
                " Чем дольше, тем позже ответ.",
        ) {
            // Options come from TalkEndpointer.END_SILENCES_MS, each labelled through seconds().
            // The selection is endSilenceMs, and a change calls talk.setEndSilence directly.
            PickerRow(
                "Пауза в конце фразы",
                TalkEndpointer.END_SILENCES_MS.map { Option(it, seconds(it)) },
                endSilenceMs,
                onChange = talk::setEndSilence,
            )
            if (continuesMs != null) {
                RowDivider()
                PickerRow(
                    "Можно договорить",
                    TalkEndpointer.CONTINUES_MS.map { Option(it, if (it == 0) "Нет" else "ещё ${seconds(it)}") },
                    continuesMs,
                    onChange = talk::setContinueWindow,
                )
            }
        }

        // The pair carries the initial sharing state and the callback that receives each new
        // value.
        screenShare?.let { (on, onChange) ->
            val shareScreen = remember { mutableStateOf(on) }
            val wholeScreen = remember { mutableStateOf(whole?.on == true) }
            // This is null when whole is null or has no screen, and that picks the "else" subtitle
            // below.
            val shareWindows = whole?.screen?.windows

            Group(
                subtitle = "Когда вы просите «посмотри на экран», и когда ассистенту нужно увидеть, о чём " +
                    "вы говорите. " + when {
                    // The subtitle has three cases: no whole-screen choice means app-only sharing,
                    // known windows means snapshot sharing, and otherwise it is the per-call phone
                    // permission.
                    whole == null -> "Видно только ZenmeRex, не другие приложения."
                    shareWindows != null ->
                        "Ассистент видит снимок всех экранов (тот, где мышь, — первым) или " +
                            "выбранного окна — только в тот момент, когда смотрит; мелкое он может " +
                            "рассмотреть ближе. Пока ему можно смотреть, у его лица есть значок — " +
                            "нажмите его, чтобы скрыть."
                    else ->
                        "Чтобы ассистент видел весь экран, телефон спросит разрешение в каждом " +
                            "разговоре. Пока он видит экран, у его лица и в уведомлении есть значок — " +
                            "нажмите его, чтобы скрыть."
                },
            ) {
                // The rows share the same two states and the callback, so their toggles stay in
                // sync with each other.
                talkSettingsSheetScreenRows(onChange, whole, shareWindows, shareScreen, wholeScreen)
            }
        }

        platform?.let { p ->
            var overlayAllowed by remember { mutableStateOf(p.overlayAllowed()) }
            // The initial read happens during composition. The effect reads it again on first
            // launch and whenever the platform object changes.
            LaunchedEffect(p) { overlayAllowed = p.overlayAllowed() }
            // Пока разрешение неизвестно, раздел не показывается.
            overlayAllowed?.let { value ->
                Group(
                    subtitle = "Уйдёте из ZenmeRex — разговор продолжится, а лицо ассистента останется " +
                        "поверх других приложений. Без разрешения разговор слышно и видно в уведомлении.",
                ) {
                    if (value) InfoRow("Поверх других приложений", "Разрешено")
                    else ActionItemRow("Поверх других приложений", "Лицо ассистента над другими приложениями") {
                        // Keyed on p so the button keeps one lambda instance for the same
                        // platform.
                        val ask = remember(p) { { p.askOverlay() } }
                        RowActionButton("Разрешить", onClick = ask)
                    }
                }
            }
        }

        // The group appears if either line exists. The divider is drawn only between two present
        // lines.
        if (lastLine != null || lastLineTwo != null) {
            Group(title = "Последняя фраза") {
                lastLine?.let { AppText(it, Modifier.padding(horizontal = 16.dp, vertical = 10.dp), style = MaterialTheme.typography.bodyMedium) }
                if (lastLine != null && lastLineTwo != null) RowDivider()
                lastLineTwo?.let { AppText(it, Modifier.padding(horizontal = 16.dp, vertical = 10.dp), style = MaterialTheme.typography.bodyMedium) }
            }
        }
    }
}
