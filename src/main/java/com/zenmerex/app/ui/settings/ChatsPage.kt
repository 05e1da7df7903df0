/*
 * Shows the account's chat defaults from the client's accountSettings flow, with a local override
 * state for each switch and for the archive choice. The override is null until the user taps, and
 * then the row shows the tapped value at once while a save action runs in the composition's scope.
 * Each save action is given the failed state and its row's override state. A failure message
 * stored in failed appears as a danger notice. The upload folder field is backed by its own state,
 * taken from prefs when first composed.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.inbox.InboxChannel
import com.zenmerex.app.core.model.UsageReset
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.sync.AutoArchive
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.ChoiceRow
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.NoticeTone
import com.zenmerex.app.ui.common.SwitchRow
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/** «Чаты», the account's defaults: going on after a limit, the «Входящие» feed, auto-archive, the upload folder; each row saves through its action. */
@Composable
fun ChatsPage(client: HappierClient, prefs: AppPrefs) {
    val settings by client.accountSettings.collectAsState()
    val scope = rememberCoroutineScope()
    // Holds the message of the failed save; while it is null no notice is shown.
    val failed = remember { mutableStateOf<String?>(null) }
    // While an override is non-null it takes precedence over the server's value; while it is null
    // the row follows settings.
    val going = remember { mutableStateOf<Boolean?>(null) }
    val channel = remember { mutableStateOf<Boolean?>(null) }
    val archive = remember { mutableStateOf<Int?>(null) }
    // Read from prefs only on first composition; later changes to prefs.uploadDir made elsewhere
    // are not picked up while this stays remembered.
    val dir = remember { mutableStateOf(prefs.uploadDir) }
    Group {
        // Comparing with true makes a missing key, or settings still null, read as off.
        SwitchRow("Продолжать после лимита", "Чат продолжит сам, когда лимит сбросится", going.value ?: (settings?.get(UsageReset.SETTING_KEY).getBool() == true)) { on ->
            going.value = on
            scope.launch { AutoContinueRowSaveAction(client, on, failed, going)() }
        }
        SwitchRow("Лента событий", "Готовые ответы, расписания и новости чатов", channel.value ?: InboxChannel.shown(settings)) { on ->
            channel.value = on
            scope.launch { ChannelRowSaveAction(client, on, failed, channel)() }
        }
    }
    Group("Автоархив", "Чат без дела столько времени уходит в архив") {
        // With settings null or no HOURS_KEY the value is 0, so «Не убирать» is selected. A stored
        // value such as 48 matches none of the four options, and then no row is selected.
        val hours = archive.value ?: (settings?.get(AutoArchive.HOURS_KEY).long?.toInt() ?: 0)
        for ((h, title) in listOf(0 to "Не убирать", 24 to "Через сутки", 72 to "Через 3 дня", 168 to "Через неделю")) {
            ChoiceRow(title, selected = hours == h, radio = true, onSelect = {
                archive.value = h
                scope.launch { AutoArchiveRowSaveAction(client, h, failed, archive)() }
            })
        }
    }
    failed.value?.let { Notice("Не сохранилось: $it", tone = NoticeTone.Danger) }
    Group("Папка загрузок") {
        // UNDISPATCHED runs the action right away inside the text-change callback, up to its first
        // suspension, so an update it makes to dir before suspending keeps the field in step with
        // typing.
        AppTextField(dir.value, { s -> scope.launch(start = CoroutineStart.UNDISPATCHED) { ChatsPageDirAction(prefs, dir)(s) } }, Modifier.fillMaxWidth(), singleLine = true)
    }
}
