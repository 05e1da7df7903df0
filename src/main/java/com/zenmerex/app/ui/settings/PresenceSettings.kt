/*
 * Builds the settings screen for the on-screen assistant and the sheets that open from it.
 * PresenceSettings collects prefs.presenceLook as state, draws grouped rows from it, and each row
 * writes its choice back through an AppPrefs setter. Two remembered flags open the emotions sheet
 * and the quiet sheet, which are drawn after the main column. PresencePageSheet places either a
 * platform page or PresenceSettings in a scrolling sheet. PresenceQuietSheet stores a quiet-until
 * timestamp or toggles the nightly quiet window.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AcUnit
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.CellTower
import androidx.compose.material.icons.outlined.Face
import androidx.compose.material.icons.outlined.Grain
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Mood
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.NotificationsPaused
import androidx.compose.material.icons.outlined.PictureInPicture
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Wallpaper
import androidx.compose.material.icons.rounded.Checkroom
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.OutfitChoice
import com.zenmerex.app.core.assistants.PresenceBackdrop
import com.zenmerex.app.core.assistants.PresenceIncoming
import com.zenmerex.app.core.assistants.PresenceLayout
import com.zenmerex.app.core.assistants.PresenceLook
import com.zenmerex.app.core.assistants.PresenceStand
import com.zenmerex.app.core.assistants.QuietNight
import com.zenmerex.app.core.outbox.cacheKey
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.ui.assistants.AvatarEmotionsSheet
import com.zenmerex.app.ui.assistants.FaceChoices
import com.zenmerex.app.ui.chat.PresenceLayoutGroup
import com.zenmerex.app.ui.common.ActionItemRow
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.Option
import com.zenmerex.app.ui.common.PickerRow
import com.zenmerex.app.ui.common.RowActionButton
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.SwitchRow

import kotlinx.coroutines.flow.StateFlow

// Настройки помощника на экране, разбитые на группы.
@Composable
fun PresenceSettings(
    prefs: AppPrefs,
    client: HappierClient?,
    layoutDefault: PresenceLayout,
    shown: Boolean = true,
    faces: FaceChoices? = null,
    preferred: String? = null,
    speaker: StateFlow<Speaker.State>? = null,
    top: @Composable ColumnScope.() -> Unit = {},
    // Выбранный ассистент и его сеттер; по умолчанию — из prefs.
    main: Pair<String?, (String) -> Unit>? = null,
    // Дополнительные строки в конце группы «Кто».
    who: @Composable ColumnScope.() -> Unit = {},
    face: @Composable ColumnScope.() -> Unit = {},
    // Дополнительные строки в группе «Где и когда».
    where: @Composable ColumnScope.() -> Unit = {},
    // Показ поверх других приложений; null — строки нет.
    overApps: PresenceOverApps? = null,
    // После всех групп настроек.
    end: @Composable ColumnScope.() -> Unit = {},
) {
    // Every row reads look.value, so when the flow emits a new look the rows recompose with the
    // stored choices.
    val look = prefs.presenceLook.collectAsState()
    // Each flag opens one sheet, and that sheet's dismiss callback sets it back to false; remember
    // keeps the flags across recompositions.
    var emotions by remember { mutableStateOf(false) }
    var quiet by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth()) {
        top()
        if (shown) {
            // With no client the assistant list is built from an empty map and null settings.
            val sessions = client?.sessions?.collectAsState()?.value ?: emptyMap()
            val settings = client?.accountSettings?.collectAsState()?.value
            val assistants = Assistants.list(sessions.values, settings)
            val me = client?.creds
            // The key is recomputed only when the credentials object changes, and it is null when
            // there is no client or no credentials.
            val aid = remember(me) { me?.cacheKey() }
            // A caller-supplied pair takes precedence. Otherwise the key is read from prefs for
            // this account, and the setter writes it back there. When aid is null the key is null
            // and the setter does nothing. The setter is remembered on aid and prefs, so the same
            // lambda is reused across recompositions.
            val (mainKey, setMainKey) = main ?: Pair(
                aid?.let(prefs::presenceMain),
                remember(aid, prefs) { { key: String -> if (aid != null) prefs.setPresenceMain(aid, key) } },
            )
            // When no assistant matches, the form group gets an empty name and a null avatar.
            val assistant = PresenceLook.who(assistants, mainKey)
            PresenceLayoutGroup(prefs, layoutDefault, "Форма", assistant?.name ?: "", assistant?.avatar)
            Group("Фон и эффекты") {
                // Фон есть только у форм Comm и Radio.
                if (look.value.form == PresenceLayout.Comm || look.value.form == PresenceLayout.Radio) {
                    // Light gets the soft-light subtitle, and every other backdrop entry gets the
                    // glass-only subtitle.
                    PickerRow(
                        "Фон",
                        PresenceBackdrop.entries.map {
                            Option(
                                it,
                                it.title,
                                if (it == PresenceBackdrop.Light) "Мягкий свет за лицом в рамке" else "Только стекло рамки",
                            )
                        },
                        look.value.backdrop,
                        icon = Icons.Outlined.Wallpaper,
                        hue = Hue.Blue,
                    ) { prefs.setPresenceBackdrop(it) }
                    // The divider is inside the condition, so no stray divider appears above the
                    // outfit row when the backdrop row is hidden.
                    RowDivider()
                }
                PickerRow(
                    "Образ",
                    OutfitChoice.entries.map { Option(it, it.title) },
                    look.value.outfit,
                    icon = Icons.Rounded.Checkroom,
                    hue = Hue.Orange,
                ) { prefs.setPresenceOutfit(it) }
                RowDivider()
                SwitchRow(
                    "Частицы",
                    "Листья и снег у образа",
                    look.value.particles,
                    Icons.Outlined.AcUnit,
                    hue = Hue.Leaf,
                ) { prefs.setPresenceParticles(it) }
                RowDivider()
                SwitchRow(
                    "Помехи эфира",
                    "Когда разговор начинается и кончается",
                    look.value.noise,
                    Icons.Outlined.Grain,
                    hue = Hue.Violet,
                ) { prefs.setPresenceNoise(it) }
            }
            Group("Кто") {
                // Выбор ассистента и его облика — только при наличии клиента.
                if (client != null) {
                    // Options and the current selection both use Assistants.avatarKey, so the
                    // picker matches the chosen assistant by that key. A null pick is ignored, and
                    // any other pick goes to setMainKey.
                    PickerRow(
                        "Ассистент",
                        assistants.map { Option(Assistants.avatarKey(it.session), it.name) },
                        assistant?.let { Assistants.avatarKey(it.session) },
                        icon = Icons.Outlined.Face,
                        hue = Hue.Pink,
                    ) { id -> if (id != null) setMainKey(id) }
                    RowDivider()
                    // The row only raises the flag. The sheet itself is drawn at the end of the
                    // function, and only when a client exists.
                    NavRow(
                        "Аватар и эмоции",
                        icon = Icons.Outlined.Mood,
                        hue = Hue.Amber,
                    ) { emotions = true }
                    RowDivider()
                }
                SwitchRow(
                    "Другие — только с новостями",
                    checked = look.value.othersWithNews,
                    icon = Icons.Outlined.Group,
                    hue = Hue.Blue,
                ) { prefs.setPresenceOthersWithNews(it) }
                // Caller rows go at the end of the group, after the others-with-news switch: first
                // who, then face.
                who()
                face()
            }
            Group("Разговор") {
                // The option list is built by hand. Only Agreed carries the long explanation.
                PickerRow(
                    "Входящая связь",
                    listOf(
                        Option(
                            PresenceIncoming.Agreed,
                            PresenceIncoming.Agreed.title,
                            "Напоминание, о котором вы просили, и «время вышло» помодоро — " +
                                "ассистент выходит на связь сам. Никогда — в «Не беспокоить».",
                        ),
                        Option(PresenceIncoming.Off, PresenceIncoming.Off.title, "Только уведомления"),
                    ),
                    look.value.incoming,
                    icon = Icons.Outlined.CellTower,
                    hue = Hue.Amber,
                ) { prefs.setPresenceIncoming(it) }
            }
            Group("Где и когда") {
                // A null overApps removes both the row and its divider. Without permission, an
                // action row offers a button that calls ask().
                overApps?.let {
                    if (it.allowed) {
                        // In the switch callback, `it` is the new Boolean and shadows overApps.
                        SwitchRow(
                            "Поверх других приложений",
                            "И без разговора",
                            look.value.shown,
                            Icons.Outlined.PictureInPicture,
                            hue = Hue.Grey,
                        ) { prefs.setPresenceShown(it) }
                    } else {
                        // Нет разрешения — предлагаем его запросить.
                        ActionItemRow(
                            "Поверх других приложений",
                            "Телефон ещё не разрешил",
                            Icons.Outlined.PictureInPicture,
                            Hue.Grey,
                            trailing = {
                                RowActionButton("Разрешить") { it.ask() }
                            },
                        )
                    }
                    RowDivider()
                }
                PickerRow("Где стоит", PresenceStand.entries.map { Option(it, it.title) }, look.value.stand, icon = Icons.Outlined.Place, hue = Hue.Blue) { prefs.setPresenceStand(it) }
                where()
                // This divider separates the caller's where rows from the quiet row.
                RowDivider()
                // The time is read during composition, so the label changes only when the row
                // recomposes, not as the clock passes. A null label shows as off.
                val quietNow = System.currentTimeMillis()
                NavRow(
                    "Не беспокоить",
                    null,
                    Icons.Outlined.NotificationsPaused,
                    QuietNight.label(look.value.quietUntil, look.value.quietNight, quietNow) ?: "Выключено",
                    hue = Hue.Violet,
                ) { quiet = true }
            }
        }
        end()
    }
    // The sheets sit outside the column so they overlay the whole screen, not one row.
    if (emotions && client != null) {
        AvatarEmotionsSheet(prefs, client, preferred, faces, speaker) { emotions = false }
    }
    if (quiet) PresenceQuietSheet(prefs) { quiet = false }
}

// Настройки помощника отдельной шторкой.
@Composable
fun PresencePageSheet(client: HappierClient?, prefs: AppPrefs, onDismiss: () -> Unit) {
    // Supplies an optional platform presence page.
    val ext = rememberSettingsPlatform()
    AdaptiveSheet(onDismiss) {
        // The fill = false weight lets the column shrink to its content inside the sheet, and the
        // vertical scroll handles content taller than the sheet.
        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 20.dp)) {
            // takeIf makes sure client is non-null before client!! runs. The fallback is used only
            // when there is no platform page or no client, and it passes Face as the default
            // layout.
            Text("Помощник на экране", Modifier.padding(horizontal = 4.dp, vertical = 8.dp), style = MaterialTheme.typography.titleLarge)
            // Платформенная страница, если она есть и есть клиент; иначе общие настройки.
            ext.presencePage?.takeIf { client != null }?.invoke(client!!) ?: PresenceSettings(prefs, client, PresenceLayout.Face)
        }
    }
}

// Шторка «Не беспокоить».
@Composable
fun PresenceQuietSheet(prefs: AppPrefs, dismiss: () -> Unit) {
    AdaptiveSheet(dismiss) {
        // One timestamp is taken when the sheet composes, and every button uses it. So "one hour"
        // is 60 * 60_000 = 3,600,000 ms from when the sheet was drawn, not from the tap.
        val now = System.currentTimeMillis()
        Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 20.dp)) {
            Text("Не беспокоить", Modifier.padding(horizontal = 4.dp, vertical = 8.dp), style = MaterialTheme.typography.titleLarge)
            Group {
                // The turn-off row appears only while the stored end time is still in the future.
                if (prefs.presenceQuietUntil() > now) {
                    ActionRow("Выключить «Не беспокоить»", Icons.Outlined.NotificationsActive) {
                        // Zero is below any current time, so the check above fails and quiet
                        // counts as over. Each action writes first and then closes the sheet.
                        prefs.setPresenceQuietUntil(0L)
                        dismiss()
                    }
                    RowDivider()
                }
                ActionRow("На час", Icons.Outlined.Schedule) {
                    // For example, with now = 1,000,000 the stored end is 4,600,000.
                    prefs.setPresenceQuietUntil(now + 60 * 60_000L)
                    dismiss()
                }
                RowDivider()
                ActionRow("До утра", Icons.Outlined.Bedtime) {
                    // The end time comes from QuietNight.morning, based on the same timestamp.
                    prefs.setPresenceQuietUntil(QuietNight.morning(now))
                    dismiss()
                }
                RowDivider()
                // Бессрочно, до ручного выключения.
                ActionRow("Пока не включу", Icons.Outlined.Block) {
                    // Long.MAX_VALUE is never reached by currentTimeMillis, so quiet stays on
                    // until the turn-off row writes 0.
                    prefs.setPresenceQuietUntil(Long.MAX_VALUE)
                    dismiss()
                }
            }
            Group {
                // The nightly switch is stored apart from the quiet-until time and reads prefs
                // directly instead of the look flow. Toggling it does not close the sheet.
                SwitchRow(
                    "Ночью, 23:00–08:00",
                    icon = Icons.Outlined.Bedtime,
                    hue = Hue.Violet,
                    checked = prefs.presenceQuietNight(),
                ) { prefs.setPresenceQuietNight(it) }
            }
        }
    }
}
