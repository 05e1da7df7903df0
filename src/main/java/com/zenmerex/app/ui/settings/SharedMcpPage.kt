/*
 * Shows the account's shared MCP servers, each with an on/off switch and a delete button, plus a
 * sheet that adds new ones. SharedMcpPage loads the list with client.mcpServers() in an effect
 * keyed on a reload counter. Every change goes through act, which runs the suspend work, turns a
 * failure into the error notice, and then bumps the counter so the list is fetched again.
 * McpAddSheet keeps its draft fields in remembered states and gives them, with onAdd, to
 * McpAddAction, which becomes the sheet's Add button action; the page then closes the sheet and
 * adds the drafts through act.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AlertDialog
import com.zenmerex.app.ui.common.AppChip
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.PillButton
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.SwitchRow
import com.zenmerex.app.ui.common.TextButton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * «Общие MCP-серверы»: the account's MCP servers that every computer connects to its agents' new
 * chats. Each can be switched off or deleted; the sheet adds one by command, by address or from a
 * pasted `mcpServers` config.
 */
@Composable
fun SharedMcpPage(client: HappierClient) {
    val scope = rememberCoroutineScope()
    // Null until the first load succeeds; a null or empty list shows no Servers group.
    var servers by remember { mutableStateOf<List<HappierClient.CatalogMcp>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Incrementing this restarts the LaunchedEffect below, which is the only place the list is
    // fetched.
    val reload = remember { mutableIntStateOf(0) }
    var adding by remember { mutableStateOf(false) }
    // The server waiting for delete confirmation; while non-null the dialog is shown.
    var deleting by remember { mutableStateOf<HappierClient.CatalogMcp?>(null) }
    // Cancellation is rethrown so leaving the page cancels the load quietly. Any other failure
    // only sets the error, and the previous list stays on screen.
    LaunchedEffect(reload.intValue) {
        runCatching { client.mcpServers() }
            .onSuccess { servers = it }
            .onFailure { if (it is CancellationException) throw it; error = ErrorText.of(it, "Список не загрузился") }
    }
    // Clears the old error first, so the notice reflects only this action's outcome.
    fun act(work: suspend () -> Unit) {
        scope.launch {
            error = null
            runCatching { work() }.onFailure { error = ErrorText.of(it, "Не получилось") }
            // Runs after success and after failure alike, so the list is re-read from the account
            // either way.
            reload.intValue++
        }
    }

    AppText("Общие MCP-серверы подключаются ко всем вашим компьютерам.", Modifier.padding(horizontal = 4.dp, vertical = 8.dp))
    error?.let { Notice(it, error = true) }
    Group {
        ActionRow("Добавить сервер", Icons.Outlined.Add) { adding = true }
    }
    // A local copy so the null and empty checks smart-cast; the delegated property can't be
    // smart-cast.
    val list = servers
    if (list != null && list.isNotEmpty()) Group("Серверы", modifier = Modifier.padding(top = 12.dp)) {
        list.forEachIndexed { i, s ->
            if (i > 0) RowDivider()
            Row {
                Column(Modifier.weight(1f)) {
                    // The subtitle is the url when set; otherwise it is the command followed by
                    // its args, with a null command dropped. For example, command "npx" with args
                    // ["-y", "pkg"] gives "npx -y pkg".
                    SwitchRow(s.name, s.url ?: listOfNotNull(s.command, *s.args.toTypedArray()).joinToString(" "), s.enabled) { on ->
                        act { setSharedMcpEnabled(client, s, on) }
                    }
                }
                // Only marks the server; the deletion itself waits for the dialog's confirm
                // button.
                IconButton(onClick = { deleting = s }, icon = { Icon(Icons.Outlined.DeleteOutline, "Удалить ${s.name}") })
            }
        }
    }

    // The sheet is closed before the add work starts, so a failure shows up as the page's notice,
    // not inside the sheet.
    if (adding) McpAddSheet(onDismiss = { adding = false }) { drafts ->
        adding = false
        act { addSharedMcpServers(drafts, client) }
    }
    deleting?.let { s ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = {
                TextButton(onClick = { deleting = null; act { deleteSharedMcpServer(client, s) } }, content = deleteButtonText)
            },
            dismissButton = { TextButton(onClick = { deleting = null }, content = cancelButtonText) },
            title = { AppText("Удалить «${s.name}»?") },
            text = serverRestartNoteText,
            danger = true,
        )
    }
}

/** The sheet that stages servers to add: a command line, an address or a pasted config. */
@Composable
private fun McpAddSheet(onDismiss: () -> Unit, onAdd: (List<McpDraft>) -> Unit) {
    // Holds one of "command", "url" or "json"; the chips set it and the input field below follows
    // it.
    val mode = remember { mutableStateOf("command") }
    val json = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val url = remember { mutableStateOf("") }
    val command = remember { mutableStateOf("") }
    val env = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    // Remembered once and given the state holders rather than their values, so this single
    // instance sees every later edit when Add is pressed.
    val add = remember { McpAddAction(onAdd, mode, json, name, url, command, env, error) }
    AdaptiveSheet(onDismiss = onDismiss) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AppChip(mode.value == "command", { mode.value = "command" }, { AppText("Команда") })
                AppChip(mode.value == "url", { mode.value = "url" }, { AppText("Адрес") })
                AppChip(mode.value == "json", { mode.value = "json" }, { AppText("JSON") })
            }
            AppTextField(name.value, { name.value = it }, Modifier.fillMaxWidth().testTag("mcp-name"), singleLine = true, placeholder = githubText)
            // Any mode other than "url" or "json" falls through to the command field, including
            // the default "command".
            when (mode.value) {
                "url" -> AppTextField(url.value, { url.value = it }, Modifier.fillMaxWidth().testTag("mcp-url"), singleLine = true, placeholder = exampleUrlText)
                "json" -> AppTextField(json.value, { json.value = it }, Modifier.fillMaxWidth().testTag("mcp-json"), minLines = 4)
                else -> AppTextField(command.value, { command.value = it }, Modifier.fillMaxWidth().testTag("mcp-command"), singleLine = true, placeholder = npxCommandText)
            }
            // In JSON mode the env field is hidden, but the text already typed into it stays in
            // its state.
            if (mode.value != "json") {
                AppTextField(env.value, { env.value = it }, Modifier.fillMaxWidth().testTag("mcp-env"), minLines = 2, placeholder = githubTokenText)
            }
            error.value?.let { Notice(it, error = true) }
            PillButton("Добавить", add, Modifier.fillMaxWidth())
        }
    }
}
