/*
 * Two Compose settings screens for games. Each reads the client's session and account-settings
 * streams and derives a GameSettings view with GameSettings.of. Each writes changes back through
 * client.updateAccountSettings from a coroutine. GameSettingsPage shows a look preview, the shared
 * game model, sound switches and table timers; GameModelsPage lists assistants with their game
 * model and can clear every per-assistant choice. Both pages take the summary label from
 * commonModel, so they agree on what "as everyone" means. A failed write sets a local flag that
 * keeps an error notice up until the user dismisses it.
 */
package com.zenmerex.app.ui.games

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.EventBusy
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.grants.CosmeticCatalog
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.common.AlertDialog
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.Option
import com.zenmerex.app.ui.common.PickerRow
import com.zenmerex.app.ui.common.SettingsPageColumn
import com.zenmerex.app.ui.common.SwitchRow
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.common.UnderBars
import com.zenmerex.app.ui.games.tables.CardFace
import com.zenmerex.app.ui.games.tables.DeckArt
import com.zenmerex.app.ui.games.tables.Felt
import com.zenmerex.app.ui.games.tables.LookRoom
import com.zenmerex.app.ui.games.tables.TableCard
import com.zenmerex.app.ui.games.tables.TableStyle

import kotlinx.coroutines.launch

/**
 * Общие игровые настройки аккаунта: оформление, модель для игр, звук и столы.
 */
@Composable
fun GameSettingsPage(
    client: HappierClient,
    onBack: () -> Unit,
    onLook: () -> Unit = {},
    onModels: () -> Unit = {},
    /** Без него строки профиля нет. */
    onProfile: (() -> Unit)? = null,
) {
    // Collecting both flows recomposes the page whenever sessions or account settings change.
    val sessions by client.sessions.collectAsState()
    val account by client.accountSettings.collectAsState()
    // Keyed on both values, so Assistants.list reruns only when sessions or settings actually
    // change, not on every recomposition.
    val list = remember(sessions, account) { Assistants.list(sessions.values, account) }
    // Not remembered: it is rebuilt from the latest account on each recomposition, so switches and
    // pickers show stored values.
    val me = GameSettings.of(account)
    val scope = rememberCoroutineScope()
    // Only a failed put sets this flag, and only the notice's action clears it; a later successful
    // save leaves it set.
    val fail = remember { mutableStateOf(false) }

    // The change is applied to the settings that updateAccountSettings passes into its lambda, not
    // to the `me` snapshot taken at composition. Each call launches its own coroutine, so quick
    // toggles can be in flight at once.
    fun put(change: (GameSettings) -> GameSettings) {
        scope.launch {
            // Any exception from the update is caught and turned into the notice flag; nothing is
            // rethrown to the scope.
            runCatching { client.updateAccountSettings { GameSettings.with(it, change(GameSettings.of(it))) } }
                .onFailure { fail.value = true }
        }
    }

    UnderBars(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding(),
        { GamesPageBar("Настройки игр", onBack) },
    ) {
        SettingsPageColumn(maxWidth = 664.dp) {
            Column(Modifier.fillMaxWidth().navigationBarsPadding()) {
                if (fail.value) {
                    Notice("Не сохранилось — проверьте связь и попробуйте ещё раз",
                        action = "Понятно", onAction = { fail.value = false })
                }

                CardSurface(Modifier.fillMaxWidth().padding(top = 10.dp)) {
                    Column(Modifier.padding(bottom = 6.dp)) {
                        // The preview is fixed at 120 dp high and fills the card width above the
                        // row that opens the look screen.
                        LookPreview(me, Modifier.fillMaxWidth().height(120.dp))
                        NavRow(
                            "Оформление", lookWords(me), Icons.Outlined.Palette,
                            hue = Hue.Pink, onClick = onLook,
                        )
                    }
                }

                // The shared-model row is hidden when there are no assistants to vote on a model.
                if (list.isNotEmpty()) {
                    Group(footer = "Свою модель можно дать любому ассистенту — на том же экране.") {
                        NavRow(
                            "Модель для игр", "у всех ассистентов · бережёт лимиты", Icons.Outlined.Bolt,
                            value = commonModel(list, me), hue = Hue.Violet, onClick = onModels,
                        )
                    }
                }

                Group("Звук") {
                    SwitchRow(
                        "Озвучивать реплики ассистентов", checked = me.voice, icon = Icons.Outlined.RecordVoiceOver,
                        hue = Hue.Blue, onChange = { v -> put { it.copy(voice = v) } },
                    )
                    SwitchRow(
                        "Звуки игр", checked = me.sounds, icon = Icons.Outlined.MusicNote,
                        hue = Hue.Orange, onChange = { v -> put { it.copy(sounds = v) } },
                    )
                }

                Group(
                    "Столы",
                    footer = "Если за стол так никто и не сел, он закроется сам, а приглашения отменятся.",
                ) {
                    // Zero means no limit and is prepended to TableItem.TIMERS. With integer
                    // division, 30 gives "30 секунд" / "30 с", 120 gives "2 мин", and 90 also
                    // gives "1 мин".
                    PickerRow(
                        "Время на ход",
                        options = listOf(Option(0, "Без ограничений", short = "Нет")) + TableItem.TIMERS.map {
                            Option(it, if (it < 60) "$it секунд" else "${it / 60} мин", short = if (it < 60) "$it с" else "${it / 60} мин")
                        },
                        selected = me.tableTimer,
                        icon = Icons.Outlined.Timer, hue = Hue.Green,
                        onChange = { v -> put { it.copy(tableTimer = v) } },
                    )
                    PickerRow(
                        "Неначатый стол закрыть",
                        options = GameSettings.LOBBY_CLOSES.map {
                            // Values under 60 are shown as minutes; every value of 60 or more gets
                            // the same one-hour wording.
                            Option(it, if (it < 60) "Через $it минут" else "Через час", short = if (it < 60) "Через $it мин" else "Через час")
                        },
                        selected = me.lobbyClose,
                        icon = Icons.Outlined.EventBusy, hue = Hue.Grey,
                        onChange = { v -> put { it.copy(lobbyClose = v) } },
                    )
                }

                // The profile group appears only when a callback is supplied, and `it` is that
                // callback.
                onProfile?.let {
                    Group(
                        footer = "Достижения и то, что вы носите, — в общем профиле, как у всех.",
                    ) {
                        NavRow(
                            "Достижения и профиль", icon = Icons.Outlined.EmojiEvents,
                            value = "В профиле", hue = Hue.Amber, onClick = it,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Превью оформления: стол, доска с шашками и две карты колоды.
 */
@Composable
private fun LookPreview(p: GameSettings, modifier: Modifier) {
    // The theme counts as dark when the background's luminance is below one half.
    val dark = MaterialTheme.colorScheme.background.luminance() < .5f
    val style = TableStyle.of(p.tableStyle)
    val look = p.look
    // Takes the catalog id's text after its first colon; for example, "x:wood" yields "wood", and
    // an id with no colon is kept whole. It falls back to "classic" when there is no look, no
    // draughts entry or no catalog match. The same value dresses both sides.
    val draughts = CosmeticCatalog.of(look?.draughts)?.id?.substringAfter(':') ?: "classic"
    // With no chosen deck, the preview uses "deck:classic"; both cards share this deck art.
    val left = DeckArt.of(look?.cards ?: "deck:classic")
    val felt = Felt.of(look?.cloth)

    LookRoom(style, dark, felt, modifier, round = 6.dp) {
        Row(horizontalArrangement = Arrangement.spacedBy(48.dp), verticalAlignment = Alignment.CenterVertically) {
            FramedBoard(
                BoardPictures.draughtsMove, true, Modifier.size(92.dp), frame = 4.dp, true,
                dress = BoardDress(board = BoardLook.of(p.board), white = draughts, black = draughts),
            )
            // Две карты веером, внахлёст.
            Box(Modifier.size(80.dp, 64.dp), contentAlignment = Alignment.TopStart) {
                // The ten of spades goes first and the king of hearts second, so the king draws on
                // top. The 30 dp horizontal shift and mirrored ±8° tilt make the fan.
                TableCard(CardFace.Play("TS", left), 40.dp, Modifier.offset(4.dp, 6.dp).graphicsLayer { rotationZ = -8f })
                TableCard(CardFace.Play("KH", left), 40.dp, Modifier.offset(34.dp, 6.dp).graphicsLayer { rotationZ = 8f })
            }
        }
    }
}

/** Оформление словами: стол, колода и шашки. */
private fun lookWords(p: GameSettings): String = listOfNotNull(
    TableStyle.of(p.tableStyle).title,
    p.look?.cards?.let { CosmeticCatalog.of(it) }?.short?.let { "колода «$it»" },
    p.look?.draughts?.let { CosmeticCatalog.of(it) }?.short?.let { "шашки «$it»" },
).joinToString(" · ")

/**
 * Модель, которой играет большинство ассистентов; если считать не из чего — «лёгкая».
 */
private fun commonModel(assistants: List<Assistants.Assistant>, prefs: GameSettings): String {
    // Assistants without an avatar key cast no vote. Each vote is the display label, not the raw
    // engine, so different engines with the same label count together.
    val votes = assistants.mapNotNull { a ->
        val key = Assistants.avatarKey(a.session) ?: return@mapNotNull null
        engineLabel(a, prefs.engineOf(key, a.session.agent))
    }
    // Votes are tallied per label and the largest count wins. On a tie, the label seen first wins,
    // e.g. [A, B] gives A, and [A, B, B] gives B. No votes gives "лёгкая".
    return votes.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key ?: "лёгкая"
}

/**
 * Модель для игр: общий сброс для всех ассистентов и выбор для каждого по отдельности.
 */
@Composable
fun GameModelsPage(client: HappierClient, onBack: () -> Unit) {
    val sessions by client.sessions.collectAsState()
    val account by client.accountSettings.collectAsState()
    val list = remember(sessions, account) { Assistants.list(sessions.values, account) }
    val prefs = GameSettings.of(account)
    val scope = rememberCoroutineScope()

    // The assistant whose model sheet is open; null means no sheet.
    val picking = remember { mutableStateOf<Assistants.Assistant?>(null) }
    // Raw search text; it is trimmed only when matching.
    val asking = remember { mutableStateOf("") }
    // Whether the reset confirmation dialog is showing.
    val resetting = remember { mutableStateOf(false) }
    val fail = remember { mutableStateOf(false) }
    // Recomputed on each recomposition from the same list and prefs the rows use, so the
    // comparison below stays consistent.
    val common = commonModel(list, prefs)

    UnderBars(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding(),
        { GamesPageBar("Модель для игр", onBack) },
    ) {
        SettingsPageColumn(maxWidth = 664.dp) {
            Column(Modifier.fillMaxWidth().navigationBarsPadding()) {
                if (fail.value) {
                    Notice("Не сохранилось — проверьте связь и попробуйте ещё раз",
                        action = "Понятно", onAction = { fail.value = false })
                }
                Group(
                    footer = "Ассистент играет в своей игровой сессии этой моделью. Свою — нажмите на ассистента.",
                ) {
                    NavRow(
                        "Для всех", "бережёт лимиты", Icons.Outlined.Bolt,
                        value = common, hue = Hue.Violet, onClick = { resetting.value = true },
                    )
                }
                AppTextField(
                    asking.value, { asking.value = it }, Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp),
                    placeholder = { AppText("Найти ассистента") },
                    leading = { Icon(Icons.Filled.Search, null, tint = MaterialTheme.colorScheme.onSurfaceVariant) },
                    singleLine = true,
                )
                // Case-insensitive substring match on the name; an empty or blank query shows
                // everyone.
                val shown = list.filter { it.name.contains(asking.value.trim(), ignoreCase = true) || asking.value.isBlank() }
                Group {
                    shown.forEach { a ->
                        val key = Assistants.avatarKey(a.session) ?: return@forEach
                        val mine = prefs.engineOf(key, a.session.agent)
                        val words = engineLabel(a, mine)
                        // The comparison is by label text: an assistant whose own choice has the
                        // same label as the majority shows "как у всех" rather than its model.
                        val own = words != common
                        NavRow(
                            a.name, onClick = { picking.value = a },
                            leading = { AssistantAvatar(a.name, a.avatar, 40.dp) },
                            trailing = {
                                AppText(
                                    if (own) words else "как у всех",
                                    color = if (own) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                                    weight = if (own) FontWeight.SemiBold else null,
                                    style = MaterialTheme.typography.bodyMedium.copy(fontSize = 15.sp),
                                )
                            },
                        )
                    }
                }
            }
        }
    }

    // The sheet is shown only when the picked assistant has an avatar key; its dismiss callback
    // clears picking, which closes it.
    picking.value?.let { a ->
        val key = Assistants.avatarKey(a.session) ?: return@let
        GameModelSheet(client, a, key) { picking.value = null }
    }
    if (resetting.value) {
        // On confirm, the dialog is closed first and the write is then launched; a failure shows
        // the same notice as other saves.
        AlertDialog(
            onDismissRequest = { resetting.value = false },
            confirmButton = {
                TextButton(onClick = {
                    resetting.value = false
                    scope.launch {
                        runCatching {
                            client.updateAccountSettings { a ->
                                val s = GameSettings.of(a).copy(engines = emptyMap())
                                GameSettings.with(a, s)
                            }
                        }.onFailure { fail.value = true }
                    }
                }) { AppText("Сбросить всем") }
            },
            dismissButton = { TextButton(onClick = { resetting.value = false }) { AppText("Отмена") } },
            title = { AppText("Раздать всем «лёгкую»?") },
            text = {
                AppText("Ассистенты, которых вы поднастроили под игры, вернутся к лёгким моделям. Настраивается и дальше — но уже каждый сам.")
            },
        )
    }
}
