package com.zenmerex.app.core.auth

/** One saved server: its id, display name and URL. */
data class ServerEntry(val id: String, val name: String, val url: String)
