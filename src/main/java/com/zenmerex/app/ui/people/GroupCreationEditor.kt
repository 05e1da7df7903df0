/*
 * Immutable value pairing an OwnPick with TeamPeer peers and a willWait flag.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.ui.assistants.TeamPeer

data class GroupCreationEditor(
    val own: OwnPick,
    val peers: List<TeamPeer>,
    val willWait: Boolean,
)
