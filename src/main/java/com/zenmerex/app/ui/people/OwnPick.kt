package com.zenmerex.app.ui.people

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.people.People

/** One of the user's own assistants, with its bot person if there is one. */
class OwnPick(val id: String, val name: String, val bot: People.Person?, val assistant: Assistants.Assistant)
