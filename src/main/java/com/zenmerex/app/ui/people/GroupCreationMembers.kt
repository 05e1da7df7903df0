package com.zenmerex.app.ui.people

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.people.People

/**
 * The group-creation editor's catalogue: the people, the connecting assistants,
 * the assistants that can be added, and [bindings].
 */
data class GroupCreationMembers(
    val people: List<People.Person>,
    val connecting: List<Assistants.Assistant>,
    val assistants: List<Assistants.Assistant>,
    val bindings: Map<String, String>,
)
