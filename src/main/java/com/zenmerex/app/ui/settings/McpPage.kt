/*
 * Composable texts for the MCP server page: a note on which chats a server still serves,
 * row-scoped delete and cancel button labels, and sample values for a server name, npx command,
 * token variable and URL.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.common.AppText

/**
 * Has no receiver scope, unlike the button labels, so it can be called from any composable
 * content.
 */
internal val serverRestartNoteText: @Composable () -> Unit = {
    AppText(
        "Сервер перестанет подключаться к новым чатам. В уже открытых чатах он работает, пока их не перезапустят.",
    )
}

internal val deleteButtonText: @Composable RowScope.() -> Unit = {
    AppText("Удалить")
}

internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    AppText("Отмена")
}

internal val githubText: @Composable () -> Unit = {
    AppText("github")
}

internal val npxCommandText: @Composable () -> Unit = {
    AppText("npx -y @modelcontextprotocol/server-github")
}

internal val githubTokenText: @Composable () -> Unit = {
    AppText("GITHUB_TOKEN=…")
}

internal val exampleUrlText: @Composable () -> Unit = {
    AppText("https://mcp.example.com/mcp")
}
