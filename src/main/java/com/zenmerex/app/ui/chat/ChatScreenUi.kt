/*
 * Holds the chat screen's overlay and panel switches as Compose snapshot state, so any composable
 * reading a field recomposes when it changes. Boolean fields open or close a panel, while nullable
 * fields both open a dialog and carry the item it acts on, with null meaning closed. The integer
 * counters are bumped rather than set, so each increment reads as a fresh event. No field is tied
 * to another, so callers decide which combinations may be open together.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.zenmerex.app.core.model.PendingItem
import com.zenmerex.app.core.model.Reaction
import com.zenmerex.app.core.model.ScheduledItem
import com.zenmerex.app.core.term.TerminalLaunch
import com.zenmerex.app.ui.assistants.AssistantPage

/**
 * 聊天页里各个浮层/面板的开关，合成一个构件。
 */
class ChatScreenUi {
    /** 切号时的确认询问，null 为没有。 */
    var switchAsk by mutableStateOf<AccountSwitchAsk?>(null)

    /** 长按提示的计数。 */
    var holdTick by mutableIntStateOf(0)

    /** 正在改的定时消息。 */
    var editingScheduled by mutableStateOf<ScheduledItem?>(null)

    /** 待确认删除的定时消息。 */
    var removingScheduled by mutableStateOf<ScheduledItem?>(null)

    /** 待确认移除的待决事项。 */
    var removingPending by mutableStateOf<PendingItem?>(null)

    /**
     * Plain open/closed flags; false is closed, and nothing here stops two of them being true at
     * once.
     */
    var paramsOpen by mutableStateOf(false)
    var voiceOpen by mutableStateOf(false)
    var trustOpen by mutableStateOf(false)

    /** 正在查看的回应列表，null 为收起。 */
    var reactorsOf by mutableStateOf<List<Reaction>?>(null)

    var queueOpen by mutableStateOf(false)

    /** The chat's trash (its menu's «Корзина»). */
    var trashOpen by mutableStateOf(false)
    var attachOpen by mutableStateOf(false)
    var dirOpen by mutableStateOf(false)
    var menuOpen by mutableStateOf(false)
    var renameOpen by mutableStateOf(false)

    /**
     * Opening assistant settings does not reset assistantSettingsPage; set that to null to land on
     * the root page.
     */
    var portraitOpen by mutableStateOf(false)
    var assistantSettingsOpen by mutableStateOf(false)

    /** 助手设置停在哪一页，null 为根页。 */
    var assistantSettingsPage by mutableStateOf<AssistantPage?>(null)

    /** 新会话是否已问过角色。 */
    var characterAsked by mutableStateOf(false)

    var infoOpen by mutableStateOf(false)
    var profileNotifyOpen by mutableStateOf(false)

    /** 资料卡文件导航的轮次，自增一次即重来一轮。 */
    var profileFileRound by mutableIntStateOf(0)

    /** 待确认回滚的消息时间戳。 */
    var confirmRollback by mutableStateOf<Long?>(null)

    /**
     * Non-null holds the terminal launch being shown for sign-in; null means none.
     */
    var signIn by mutableStateOf<TerminalLaunch?>(null)
    var navigatorOpen by mutableStateOf(false)
    var goalOpen by mutableStateOf(false)
    var delegateOpen by mutableStateOf(false)

    /**
     * The export panel flag is separate from exporting, so the panel's visibility and a running
     * export can change independently.
     */
    var exportOpen by mutableStateOf(false)

    /** 导出正在进行。 */
    var exporting by mutableStateOf(false)

    /** 当前悬停的拖放状态，null 为没有。 */
    var dropHover by mutableStateOf<FileDrop.State?>(null)
}
