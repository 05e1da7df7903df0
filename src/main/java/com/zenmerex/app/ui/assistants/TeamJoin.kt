package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.assistants.TeamProfiles

/**
 * What a newly joined Team Member needs to take part in the group chat.
 */
internal class TeamJoin(
    /** The assistants already on this thread. */
    val peers: List<TeamPeer>,
    /** Whether the group waits before speaking. */
    val willWait: Boolean = false,
    /** Called with a profile to add to the team. */
    val onAdd: (TeamProfiles.Profile) -> Unit,
)
