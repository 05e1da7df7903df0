/*
 * Packages the sheet's add handler and its state holders as a no-argument function object, so a
 * caller can run it without passing any arguments.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState

/** The add action of the MCP entry sheet. */
internal class McpAddAction(
    private val onAdd: (List<McpDraft>) -> Unit,
    private val mode: MutableState<String>,
    private val json: MutableState<String>,
    private val name: MutableState<String>,
    private val url: MutableState<String>,
    private val command: MutableState<String>,
    private val env: MutableState<String>,
    private val error: MutableState<String?>,
) : () -> Unit {
    /**
     * Passing the state holders, not their current values, lets each call work with the sheet's
     * contents at the moment it runs.
     */
    override fun invoke() = addMcpSheetAdd(onAdd, mode, json, name, url, command, env, error)
}
