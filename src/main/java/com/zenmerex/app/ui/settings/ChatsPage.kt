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
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.NoticeTone
import com.zenmerex.app.ui.common.SwitchRow
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/** «Чаты», the account's defaults: going on after a limit, the «Входящие» feed, the upload folder; each row saves through its action. */
@Composable
fun ChatsPage(client: HappierClient, prefs: AppPrefs) {
    val settings by client.accountSettings.collectAsState()
    val scope = rememberCoroutineScope()
    val failed = remember { mutableStateOf<String?>(null) }
    val going = remember { mutableStateOf<Boolean?>(null) }
    val channel = remember { mutableStateOf<Boolean?>(null) }
    val dir = remember { mutableStateOf(prefs.uploadDir) }
    Group {
        SwitchRow("Продолжать после лимита", "Чат продолжит сам, когда лимит сбросится", going.value ?: (settings?.get(UsageReset.SETTING_KEY).getBool() == true)) { on ->
            going.value = on
            scope.launch { AutoContinueRowSaveAction(client, on, failed, going)() }
        }
        SwitchRow("Лента событий", "Готовые ответы, расписания и новости чатов", channel.value ?: InboxChannel.shown(settings)) { on ->
            channel.value = on
            scope.launch { ChannelRowSaveAction(client, on, failed, channel)() }
        }
    }
    failed.value?.let { Notice("Не сохранилось: $it", tone = NoticeTone.Danger) }
    Group("Папка загрузок") {
        AppTextField(dir.value, { s -> scope.launch(start = CoroutineStart.UNDISPATCHED) { ChatsPageDirAction(prefs, dir)(s) } }, Modifier.fillMaxWidth(), singleLine = true)
    }
}
