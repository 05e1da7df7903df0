package com.zenmerex.app.ui.settings

/** An MCP server entry staged in the add sheet. */
internal data class McpDraft(
    val name: String,
    val command: String?,
    val args: List<String>,
    val url: String?,
    val env: Map<String, String>,
)
