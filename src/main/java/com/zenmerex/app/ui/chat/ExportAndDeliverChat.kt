package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.contracts.AccountRef
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.ChatExport
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.files.FileContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches the session's rows, builds the chat export on the default dispatcher and then
 * copies, saves or shares the text depending on [target]. Reports an incomplete export
 * and any failure through [controller], and always clears the exporting flag at the end.
 */
suspend fun exportAndDeliverChat(
    ui: ChatScreenUi,
    client: HappierClient,
    info: SessionInfo,
    contentAccount: AccountRef,
    fileCtx: FileContext,
    agent: AgentKind,
    opts: ChatExport.Options,
    target: String,
    platform: ChatPlatform,
    controller: ChatController,
) {
    // Set inside the runCatching block but read only on success, so a failed fetch never triggers
    // the long-chat notice.
    var deepProbeUnknown = false
    val result = runCatching {
        val rows = client.exportRows(info.id)
        // rows.second false means the export holds only the chat's last messages.
        deepProbeUnknown = !rows.second
        withContext(Dispatchers.Default) {
            exportChatMarkdown(rows.first, client, info, contentAccount, fileCtx, agent, opts)
        }
    }
    result.onSuccess { text ->
        val file = ChatExport.fileName(info.title)
        when (target) {
            "copy" -> {
                // Copy at most 400K chars and say so; the full text goes out via «Файл».
                val cap = 400_000
                // A 500,000-char chat copies its first 400,000 chars.
                platform.copyText(info.title, if (text.length > cap) text.take(cap) else text)
                controller.emit(
                    if (text.length > cap) "Скопировано начало чата — целиком используйте «Файл»"
                    else "Скопировано",
                )
            }
            "save" -> platform.saveExport(file, text)
            else -> platform.shareExport(file, info.title, text)
        }
        // The copy path reports its own length cut; this note covers older messages missing from
        // the fetched rows, for every target.
        if (deepProbeUnknown) {
            controller.emit(
                if (target == "copy") "Чат очень длинный: скопированы его последние сообщения"
                else "Чат очень длинный: в файл вошли его последние сообщения",
            )
        }
        // The panel closes only on success and stays open after a failure.
        ui.exportOpen = false
    }.onFailure { e -> controller.emit("Экспорт не удался: ${ErrorText.of(e)}") }
    // Runs after both outcomes, because runCatching keeps errors from leaving early.
    ui.exporting = false
}
