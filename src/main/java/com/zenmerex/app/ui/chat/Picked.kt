package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.people.People

/** A chat picked to open: its session id, its title, and the person or assistant it belongs to. */
class Picked(val sessionId: String, val title: String, val person: People.Member?, val assistant: Assistants.Assistant?)
