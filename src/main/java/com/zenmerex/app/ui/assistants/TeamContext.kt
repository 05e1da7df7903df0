package com.zenmerex.app.ui.assistants

/** A team's chat and its title. */
private class TeamContext(val chat: String?, val title: String)
