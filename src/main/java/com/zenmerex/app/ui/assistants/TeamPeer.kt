package com.zenmerex.app.ui.assistants

/** A person or assistant in a group, as the assistant's team profile names them: [id] and display [name]. */
data class TeamPeer(val id: String, val name: String)
