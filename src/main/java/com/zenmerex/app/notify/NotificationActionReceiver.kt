/*
 * Handles the broadcasts sent by notification buttons. It needs a session id and a client, then
 * runs the action on a shared IO scope while goAsync keeps the broadcast open until finish. Allow
 * and Deny go to decide, which sends the answer either to a held peer message or to a permission
 * request and then cancels that request's notification. Reply goes to reply, which takes a chip's
 * text or the typed RemoteInput text and either passes it to people or queues it for the agent.
 * Failures are logged by exception class only, and finish always runs.
 */
package com.zenmerex.app.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import com.zenmerex.app.ZenmeRexApp
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.peers.decidePeerHold
import com.zenmerex.app.core.peers.peerHolds
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The buttons of [AgentNotifier]'s notifications: Allow/Deny of a permission request (or of a
 * message held from another chat) and a reply — typed inline or a suggestion chip — sent to the
 * session's agent or, for a people chat, to its people.
 */
class NotificationActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val sessionId = intent.getStringExtra(AgentNotifier.EXTRA_SESSION_ID) ?: return
        val app = context.applicationContext as? ZenmeRexApp ?: return
        val client = app.container.client.value ?: return
        // Taken only after all three lookups succeed, so an early return leaves nothing pending;
        // the finally below always calls finish.
        val pending = goAsync()
        scope.launch {
            try {
                // An unknown action does nothing, and finish still runs.
                when (intent.action) {
                    AgentNotifier.ACTION_ALLOW -> decide(context, client, sessionId, intent, allow = true)
                    AgentNotifier.ACTION_DENY -> decide(context, client, sessionId, intent, allow = false)
                    AgentNotifier.ACTION_REPLY -> reply(context, client, sessionId, intent)
                }
            } catch (e: Exception) {
                AppLog.w(TAG, "${intent.action} not sent: ${e.javaClass.simpleName}")
            } finally {
                pending.finish()
            }
        }
    }

    private suspend fun decide(context: Context, client: HappierClient, sessionId: String, intent: Intent, allow: Boolean) {
        val requestId = intent.getStringExtra(AgentNotifier.EXTRA_REQUEST_ID) ?: return
        // An unknown session gives false here, so the id is then answered as a permission request.
        val held = client.sessions.value[sessionId]?.peerHolds?.any { it.key == requestId } == true
        if (held) client.decidePeerHold(sessionId, requestId, allow)
        else client.respondPermission(sessionId, requestId, allow)
        // Reached only when the decision call returns without throwing.
        NotificationManagerCompat.from(context).cancel(AgentNotifier.notificationId(sessionId, requestId))
    }

    private suspend fun reply(context: Context, client: HappierClient, sessionId: String, intent: Intent) {
        // A chip carries its text; a typed reply comes back through RemoteInput.
        val text = (intent.getStringExtra(AgentNotifier.EXTRA_TEXT)
            ?: RemoteInput.getResultsFromIntent(intent)?.getCharSequence(AgentNotifier.EXTRA_TEXT)?.toString())
            ?.trim()?.takeIf { it.isNotEmpty() } ?: return
        // The people branch returns without cancelling any notification.
        if (intent.getBooleanExtra(AgentNotifier.EXTRA_PEOPLE, false)) {
            val s = client.sessions.value[sessionId]
            val notifier = AgentNotifier.active
            // The active notifier is used only when both it and the session are known; otherwise
            // the text goes straight to the people through sendToPeople.
            if (s != null && notifier != null) notifier.answeredInNotification(s, text)
            else AgentNotifier.sendToPeople(client, sessionId, text)
            return
        }
        client.enqueue(sessionId, text)
        // The agent's answer comes as a new notification; the answered one goes.
        NotificationManagerCompat.from(context).cancel(AgentNotifier.notificationId(sessionId, "done"))
    }

    private companion object {
        const val TAG = "NotificationAction"
        /**
         * One scope is shared by every receiver instance, and its SupervisorJob keeps one failed
         * launch from cancelling the others.
         */
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
