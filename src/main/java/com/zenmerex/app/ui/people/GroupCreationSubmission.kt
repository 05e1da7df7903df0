/*
 * Immutable value holding one group creation request: title, chosen people, optional photo, the
 * bindings and profiles maps, and connecting ids.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

/**
 * As a data class, submissions with equal fields compare equal.
 */
data class GroupCreationSubmission(
    val title: String,
    val people: List<People.Person>,
    val photo: HappierClient.GroupPhoto?,
    val bindings: Map<String, String>,
    val profiles: Map<String, TeamProfiles.Profile>,
    val connecting: List<String>,
)
