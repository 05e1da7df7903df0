/*
 * Collects the controller's build, agent CLI, update-progress, restart and account state and folds
 * them, together with the session, into one ChatUpkeep for the chat screen. A restart reason is
 * produced only for active sessions, and the update action is remembered per session and
 * controller.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.AgentTools

@Composable
internal fun rememberChatUpkeep(controller: ChatController, session: SessionInfo): ChatUpkeep {
    val nodeBuilds by controller.nodeBuilds.collectAsState()
    val agentCli by controller.agentCli.collectAsState()
    val updating by controller.agentCliUpdating.collectAsState()
    val restartSuggested by controller.restartSuggested.collectAsState()
    val account by controller.accountSettings.collectAsState()
    // The installed CLI is looked up under the key "machineId|agentId"; it is null when the
    // session lacks either id.
    val installed = session.machineId?.let { mid -> session.agent?.let { a -> agentCli["$mid|${a.id}"] } }
    val agentTitle = session.agent?.let { a -> AgentTools.all.firstOrNull { it.id == a.id }?.title }
    val liveBuild = session.machineId?.let { nodeBuilds[it] }
    // A restart suggestion aimed at this session takes precedence over a build mismatch. The
    // mismatch case needs both builds known, so a runner build of 41 against a live build of 42
    // yields the version message.
    val restartReason = when {
        !session.active -> null
        restartSuggested == session.id -> "${agentTitle ?: "Агент"} на компьютере обновлён — новая версия заработает в чате после перезапуска"
        session.runnerBuild != null && liveBuild != null && session.runnerBuild != liveBuild ->
            "Чат идёт на прежней версии ZenmeRex (${session.runnerBuild}), а на компьютере уже $liveBuild: новых моделей и исправлений в нём не будет до перезапуска"
        else -> null
    }
    val agentUpdate = session.agent?.let {
        controller.agentCliUpdate(it, installed, agentTitle ?: "Агент", account)
    }
    return ChatUpkeep(
        restartReason = restartReason,
        agentUpdate = agentUpdate,
        updating = updating,
        update = remember(session, controller) {
            {
                // Does nothing when the session has no agent or no machine id.
                val a = session.agent
                val mid = session.machineId
                if (a != null && mid != null) controller.updateAgentCli(a, mid)
            }
        },
    )
}
