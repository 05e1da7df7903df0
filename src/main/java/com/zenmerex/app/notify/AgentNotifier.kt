/*
 * Turns agent, chat and package events into Android notifications and in-app banners. An
 * AgentEventWatcher classifies incoming session activity and calls back into onWatcherEvent, which
 * either posts one content-free notice while the app lock is active or routes each event kind to
 * its own builder. Chat and assistant messages are first recorded in NotificationThreads, and the
 * conversation notification is rebuilt from that whole thread each time. Every notification id and
 * PendingIntent request code comes from notificationId, so a repost or a cancel for the same
 * session and key always hits the same slot. Call start before any posting, because it creates the
 * channels, registers this instance as active and starts the watchers; stop undoes this.
 */
package com.zenmerex.app.notify

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.lock.AppLock
import com.zenmerex.app.core.model.QuestionSummary
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.push.PushCheck
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.update.PackageWatch
import com.zenmerex.app.phone.PhoneActionRunner
import com.zenmerex.app.ui.people.PeopleOutbox
import com.zenmerex.shared.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import java.util.UUID

/** Watches for pending permission/done events and posts notifications. */
class AgentNotifier(
    internal val context: Context,
    private val prefs: AppPrefs,
    private val client: HappierClient,
    latestRows: suspend (String, Int) -> List<RawMessage> = { sessionId, limit -> client.latestRows(sessionId, limit) },
    turnSettleMs: Long = 1200L,
    catchUpPauses: List<Long> = AgentEventWatcher.CATCH_UP_PAUSES,
) {
    // SupervisorJob keeps one failing launch, such as a notifyDone that throws, from cancelling
    // the other launches or the shortcut collector; work runs on Dispatchers.Default, off the main
    // thread.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // Every event the watcher classifies comes back through onWatcherEvent; the three tuning
    // values are passed through unchanged from the constructor.
    internal val watcher = AgentEventWatcher(
        prefs, client,
        latestRows = latestRows,
        turnSettleMs = turnSettleMs,
        catchUpPauses = catchUpPauses,
        onEvent = ::onWatcherEvent,
    )
    // Package events are read from client.inbox and end up as low-priority notices through
    // notifyPackage.
    private val packages = PackageWatch(client, scope, onEvent = ::onPackageEvent, feed = client.inbox)
    private val phone = PhoneActionRunner(context, client)
    // Holds the shortcut collector so start can cancel a previous one and stop can end it.
    private var shortcuts: Job? = null

    // A non-null lockedFrom means the app lock hides content, so every event becomes the generic
    // locked notice instead of its usual notification.
    private fun onWatcherEvent(e: AgentEvent) {
        val from = watcher.lockedFrom(e)
        if (from != null && e is AgentEvent.Message) {
            // Message events are handled in a launched coroutine even while locked; every other
            // locked event is handled synchronously on the caller's thread.
            scope.launch { notifyLocked(e, from) }
        } else if (from != null) {
            // While locked only a finished turn is told, not its intermediate steps.
            if (e !is AgentEvent.Done || !e.more) notifyLocked(e, from)
        } else when (e) {
            is AgentEvent.Request -> notifyPermission(e.session, e.requestId, e.tool, e.described)
            is AgentEvent.Resolved -> NotificationManagerCompat.from(context)
                .cancel(notificationId(e.session.id, e.requestId))
            is AgentEvent.Issue -> notifyIssue(e.session)
            is AgentEvent.Done -> scope.launch { notifyDone(e) }
            is AgentEvent.Message -> scope.launch { notifyMessage(e.session) }
            is AgentEvent.PeerHold -> notifyPeerHold(e)
            is AgentEvent.ReadElsewhere -> ForegroundChat.chatShown(e.session.id)
            is AgentEvent.Gone -> retellMessages(e.session, e.left)
            is AgentEvent.Edited -> retellMessages(e.session, e.lines)
        }
    }

    // Only the event's title and text are used; nothing else from the package event reaches the
    // notification.
    private fun onPackageEvent(e: PackageWatch.PackageEvent) {
        notifyPackage(e.title, e.text)
    }

    // Start order matters: channels must exist before the first notify, and the active instance
    // and PushCheck hook must be set before the watchers start delivering events.
    fun start() {
        active = this
        Channels.ensure(context)
        // The push check posts its trial notification through this notifier.
        PushCheck.local = ::showTrial
        // Once this runs, events can arrive at onWatcherEvent.
        watcher.start()
        packages.start()
        phone.start()
        // Chat shortcuts are rebuilt when the sessions or the account's
        // settings change.
        shortcuts?.cancel()
        // Cancelling the previous job first means calling start twice does not leave two
        // collectors publishing shortcuts.
        shortcuts = scope.launch {
            // combine emits only after both flows have produced a value, and debounce(3000) lets
            // only the latest pair through after 3 seconds of quiet, so a burst of session updates
            // rebuilds the shortcuts once.
            combine(client.sessions, client.accountSettings) { sessions, settings -> sessions to settings }
                .debounce(3000)
                .collect { (sessions, settings) ->
                    PeopleFaces.publish(context, client, sessions, settings)
                    // The assistants' shortcuts follow the same changes.
                    AssistantSync(this@AgentNotifier).emit(sessions to settings)
                }
        }
    }

    // The identity check stops an older notifier that is being stopped from clearing a newer one
    // that has already registered as active.
    fun stop() {
        if (active === this) active = null
        watcher.stop()
        packages.stop()
        phone.stop()
        shortcuts?.cancel()
    }

    /** Low-priority notice for a [PackageWatch] event. */
    private fun notifyPackage(title: String, text: String) {
        // Without the runtime permission on API 33+, the notice is dropped silently.
        if (!canPost()) return
        // The request code is the title's hash, so notices with the same title share one
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras.
        val pending = PendingIntent.getActivity(
            context, title.hashCode(),
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, "packages")
            .setSmallIcon(R.drawable.ic_stat_agent)
            .setContentTitle(title)
            .setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // Keying the id on both title and text makes an identical notice replace itself, while a
        // changed text posts a separate one.
        NotificationManagerCompat.from(context)
            .notify("pkg:$title:$text".hashCode(), notification)
    }

    /**
     * Tells a friend's new messages: as an in-app banner while the app is
     * shown, otherwise as the chat's conversation notification built from the
     * whole thread.
     */
    internal suspend fun notifyMessage(s: SessionInfo, caughtUp: Boolean = false) {
        // A failed read is logged with only the exception's class name, which keeps message
        // content out of the log; the null result then ends the method at the lastOrNull check.
        val news = runCatching { watcher.friendNewsToTell(s.id) }
            .onFailure { AppLog.w(TAG, "a friend's message was not told: ${it.javaClass.simpleName}") }
            .getOrNull()
        // An empty or failed read leaves nothing to tell, so the next line returns.
        val told = news?.messages.orEmpty()
        val last = told.lastOrNull() ?: return
        val name = watcher.friendName(s, last)
        // Ringing with call sound is asked for only when the read succeeded and flagged a call.
        val calling = news != null && news.calling

        // While the chat is shown in the app, no system notification is posted; a caught-up batch
        // shows no banner at all, and the banner sounds only if ringsNow allows it.
        if (watcher.inApp(s)) {
            if (!caughtUp) tellInApp(s, name, watcher.friendLine(s, last), last.fromId, null, watcher.ringsNow(s.id, sound = calling))
            return
        }
        // Below this point a system notification is posted, so the runtime permission is required.
        if (!canPost()) return

        // Record the whole backlog in the thread before posting it.
        for (m in told) {
            // A message with no timestamp (zero or negative) is stamped with the current time, so
            // it still sorts into the thread.
            NotificationThreads.add(s.id, watcher.friendLine(s, m), m.at.takeIf { it > 0 } ?: System.currentTimeMillis(), m.id, watcher.friendAuthor(s, m), m.fromId)
        }
        // Sound is allowed only when the chat is not muted, the batch is not a catch-up, and
        // ringsNow agrees; && short-circuits, so ringsNow is called only when the first two hold.
        // A caught-up batch is also posted as low.
        postPeopleThread(s, name, last.fromId, NotificationThreads.lines(s.id), quiet = !(!watcher.quietFor(s) && !caughtUp && watcher.ringsNow(s.id, sound = calling)), low = caughtUp)
    }

    /** The person answered from the notification itself: send the reply, add
     *  it to the thread as their own line and repost the thread quietly. */
    internal suspend fun answeredInNotification(s: SessionInfo, text: String) {
        // The returned id is the outbox's logical id for the line, which keeps the thread entry
        // tied to the message that was sent.
        val own = sendToPeople(client, s.id, text)
        // The "mine:" prefix keeps the person's own line ids apart from incoming message ids in
        // the thread.
        NotificationThreads.add(s.id, text, System.currentTimeMillis(), "mine:$own", mine = true)
        // The repost is both quiet and low, so the person's own reply does not make the phone
        // alert them.
        postPeopleThread(s, People.chatName(s, client.me.value?.id, client.names.value), People.peerOf(s, client.me.value?.id)?.id, NotificationThreads.lines(s.id), quiet = true, low = true)
    }

    /**
     * Posts a trial notification on the people channel. Returns why it could
     * not be shown, or null when the system accepted it.
     */
    @SuppressLint("MissingPermission")
    internal fun showTrial(title: String, text: String): String? {
        // The checks run from broadest to narrowest: runtime permission, the app-wide switch, then
        // the people channel. The first one that fails names the reason shown to the user.
        if (!canPost()) return "приложению не разрешены уведомления в настройках телефона"
        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled()) return "уведомления приложения выключены в настройках телефона"
        val channelId = Channels.people(context)
        // The channel can be null, for example when it has not been created yet; this check lets
        // that case through and lets notify decide.
        val channel = manager.getNotificationChannel(channelId)
        // A channel the user switched off cannot show the trial.
        if (channel != null && channel.importance == NotificationManager.IMPORTANCE_NONE)
            return "уведомления «Люди» выключены в настройках телефона"
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_stat_agent)
            .setContentTitle(title)
            .setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        // Any exception from the system turns into a reason string instead of propagating to
        // PushCheck.
        return try {
            manager.notify(TRIAL_ID, notification)
            null
        } catch (_: Throwable) {
            "система не приняла уведомление"
        }
    }

    /**
     * Rebuilds the chat's conversation notification from the thread and
     * posts it: the person's own lines carry no author, others carry theirs.
     */
    private suspend fun postPeopleThread(
        s: SessionInfo,
        name: String,
        from: String?,
        lines: List<NotificationThreads.Line>,
        quiet: Boolean,
        low: Boolean,
    ) {
        // The same "message" key is used by retellMessages, so every repost of a chat replaces its
        // one conversation notification.
        val requestCode = notificationId(s.id, "message")
        // In a group every author gets their own Person; a private chat uses
        // its single peer.
        val group = People.isGroup(s)
        // This face stands for the chat as a whole; in a private chat the incoming lines reuse it
        // as their author.
        val conversationFace = PeopleFaces.chat(context, client, s, name, from)
        val category = NotifyCategory.of(s, client.accountSettings.value)
        val conversation = PeopleFaces.person(name, from ?: s.id, conversationFace)

        val saids = mutableListOf<ConversationNotification.Said>()
        // The cache is keyed by fromId, or by the display name when there is no id, so each group
        // author gets one Person per build even across many lines.
        val faces = mutableMapOf<String, Person>()
        for (line in lines) {
            // A null author marks the person's own line.
            val who = if (line.mine) null else {
                when {
                    // A group line with no sender name falls through to the chat's own Person.
                    group && line.from != null -> faces.getOrPut(line.fromId ?: line.from) { PeopleFaces.person(line.from, line.fromId ?: line.from, PeopleFaces.of(context, client, line.from, line.fromId)) }
                    else -> conversation
                }
            }
            // Each line goes through preview, the same hook the other notifications use for their
            // visible text.
            saids += ConversationNotification.Said(watcher.preview(s, line.words), line.at, who)
        }
        // The shortcut carries the peer's face only for a private chat.
        val shortcut = PeopleFaces.shortcut(context, s.id, name, conversationFace, if (group) null else conversation)
        // No inline reply while the lock hides content.
        val hidden = AppLock.current?.contentHidden() == true
        // The reply field's label names the group for a group chat, and the peer for a private
        // chat.
        val input = RemoteInput.Builder(EXTRA_TEXT)
            .setLabel(if (group) "Сообщение в «$name»" else "Ответ: $name")
            .build()
        // The reply intent uses requestCode + 9, the same offset the agent notifications use for
        // their reply. The action does not open the app.
        val replyAction = if (hidden) null else NotificationCompat.Action.Builder(
            0, "Ответить",
            replyIntent(s.id, text = null, requestCode = requestCode + 9, people = true),
        ).addRemoteInput(input)
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
            .setShowsUserInterface(false)
            .build()
        // Quiet or low both go to the builder as one flag, so the builder cannot tell the two
        // apart.
        val notification = ConversationNotification.build(
            context,
            ConversationNotification.Chat(shortcut, category, name, conversationFace, NotificationGroups.people(s.id), if (group) name else null),
            saids, openIntent(s.id, requestCode),
            replyAction,
            quiet || low,
        )
        NotificationManagerCompat.from(context).notify(requestCode, notification)
        // Runs after notify with the shortcut's id, so it works on a shortcut that has already
        // been published.
        PeopleFaces.leaveMenu(context, scope, shortcut.id)
    }

    /**
     * Re-tells the chat's thread with the given lines while its notification
     * is still shown; otherwise removes it.
     */
    private fun retellMessages(s: SessionInfo, lines: List<NotificationThreads.Line>) {
        // Must match the id postPeopleThread used, or this could neither find nor cancel that
        // notification.
        val requestCode = notificationId(s.id, "message")
        // When the shade cannot be read, assume the notification is still shown.
        val shown = try {
            // getSystemService returning null and any exception from reading the shade both end up
            // as true through the elvis operator.
            ContextCompat.getSystemService(context, NotificationManager::class.java)
                ?.activeNotifications?.any { it.id == requestCode }
        } catch (_: Throwable) { null } ?: true
        // An empty line list means nothing is left to show, so that case, a dismissed notification
        // and a missing permission all cancel instead of reposting.
        if (lines.isNotEmpty() && shown && canPost()) {
            val s2 = People.chatName(s, client.me.value?.id, client.names.value)
            // The repost is quiet and low because it only edits or removes lines that were already
            // told.
            scope.launch { postPeopleThread(s, s2, People.peerOf(s, client.me.value?.id)?.id, lines, quiet = true, low = true) }
        } else {
            NotificationManagerCompat.from(context).cancel(requestCode)
        }
    }

    /** Shows the in-app banner instead of a system notification. */
    private fun tellInApp(s: SessionInfo, title: String, text: String, personId: String?, pack: String?, sound: Boolean = true) {
        // The banner is shown even when sound is off; the sound depends on the caller's flag and
        // then on the inAppNotify preference.
        watcher.showInApp(s, title, text, personId, pack)
        if (sound) InAppSound.play(context, prefs.inAppNotify)
    }

    private fun notifyIssue(s: SessionInfo) {
        // Without the permission, the issue is not shown at all.
        if (!canPost()) return
        val requestCode = notificationId(s.id, "issue")
        // issueText receives whether the session continues by itself, so the wording can differ
        // for that case.
        val (title, text) = AgentEventWatcher.issueText(s, client.continuesByItself(s))
        // Issues share the requests group with permission and peer-hold notices for the same
        // session.
        val notification = NotificationCompat.Builder(context, "agent_attention")
            .setGroup(NotificationGroups.requests(s.id))
            .setSmallIcon(R.drawable.ic_stat_agent)
            .setContentTitle(title)
            .setContentText(watcher.preview(text))
            .setStyle(NotificationCompat.BigTextStyle().bigText(watcher.preview(text)))
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .let { applyForeground(it) }
            .setAutoCancel(true)
            .setContentIntent(openIntent(s.id, requestCode))
            .build()
        NotificationManagerCompat.from(context).notify(requestCode, notification)
    }

    private fun notifyAssistant(s: SessionInfo, voice: AssistantVoice, quiet: Boolean) {
        // Every line gathered in the thread, in order.
        val lines = NotificationThreads.lines(s.id)
        if (lines.isEmpty()) return
        val text = lines
        // Shares the "done" key with notifyDone, so an assistant notification and a plain done
        // notification for one session replace each other.
        val requestCode = notificationId(s.id, "done")

        val reply = RemoteInput.Builder(EXTRA_TEXT)
            .setLabel("Ответ: ${voice.name}")
            .build()

        // Generated replies are allowed, so the system may offer suggested answers in this reply
        // field.
        val action = NotificationCompat.Action.Builder(
            0,
            "Ответить",
            replyIntent(s.id, text = null, requestCode = requestCode + 9, people = false),
        ).addRemoteInput(reply)
            .setAllowGeneratedReplies(true)
            .build()

        // The notification also stays quiet whenever the watcher mutes this chat, whatever the
        // caller passed.
        NotificationManagerCompat.from(context).notify(
            requestCode,
            AssistantNotification.build(context, s.id, voice, text, { watcher.preview(s, it) }, openIntent(s.id, requestCode), action, watcher.quietFor(s) || quiet).notification,
        )
    }

    // The order of steps is fixed: read the replies, record them in the thread, then either let
    // the assistant voice speak or post the plain done notification.
    internal suspend fun notifyDone(e: AgentEvent.Done) {
        val s = e.session
        val failed = e.failed
        // A failed turn tells no replies; a failed read counts as none.
        val items = if (failed) emptyList() else runCatching { watcher.repliesToTell(s, !e.more) }.getOrElse { emptyList() } ?: return
        // An intermediate turn with nothing new posts nothing, while a finished turn with no
        // replies still reaches the done notification.
        if (e.more && items.isEmpty()) return

        // An unfinished or caught-up turn is told quietly.
        val quiet = e.more || e.caughtUp
        // Null when there are no replies; doneText and assistantLine then get null.
        val last = items.lastOrNull()
        // Record every reply in the thread.
        for (line in items) {
            // Replies that have no line text are skipped, and so are left out of the thread.
            val text = AgentEventWatcher.assistantLine(line) ?: continue
            NotificationThreads.add(s.id, text, line.createdAt.takeIf { it > 0 } ?: System.currentTimeMillis())
        }

        // With a voice, the reply is told as the assistant speaking, not as a done notice.
        val voice = watcher.assistantVoice(s)
        // A failed turn is never spoken.
        val utterance = AgentEventWatcher.assistantLine(last)
        // speaks is true only when there is a voice, the turn did not fail, and the last reply has
        // text; in every other case the plain notification below is used.
        val speaks = voice != null && !failed && utterance != null
        if (speaks) {
            if (watcher.inApp(s)) {
                if (!quiet) tellInApp(s, voice.name, utterance, null, voice.pack)
            } else if (canPost()) {
                notifyAssistant(s, voice, quiet)
            }
            // The method ends here even when nothing was posted (quiet in-app, or no permission),
            // so a speaking turn never also gets the plain notice.
            return
        }
        if (!canPost()) return

        // A failed turn gets no suggestion buttons: its last line is the error,
        // not a next move to pick.
        val suggestions = if (failed) emptyList() else last?.options.orEmpty()
        // Slots derived from this code: for example, with requestCode 1000 the content opens with
        // 1000, the reply uses 1009 and the two chips use 1010 and 1011.
        val requestCode = notificationId(s.id, "done")
        val (title, text) = AgentEventWatcher.doneText(s, failed, last)
        val preview = watcher.preview(text)

        // The conversation is built from the whole thread; a failed turn or
        // one with no replies reads as just its text.
        val lines = if (failed || items.isEmpty()) emptyList() else NotificationThreads.lines(s.id)

        // A failed turn goes to the attention channel, while a normal one uses the channel that
        // Channels.done picks.
        val notification = NotificationCompat.Builder(
            context, if (failed) "agent_attention" else Channels.done(context)
        )
            .setGroup(NotificationGroups.agent(s.id))
            .setSmallIcon(R.drawable.ic_stat_agent)
            .setContentTitle(title)
            .setContentText(preview)
            .setStyle(
                if (lines.isEmpty()) NotificationCompat.BigTextStyle().bigText(preview) else {
                    // Every line of the thread, titled by the session and
                    // attributed to the agent.
                    val user = Person.Builder().setName("Вы").build()
                    // The key ties the agent's Person to this session, so agents in different
                    // sessions are not merged.
                    val ai = Person.Builder().setName(s.agent?.title ?: "Агент").setKey("agent:${s.id}").build()
                    // Every thread line is added as said by the agent, with its recorded
                    // timestamp.
                    NotificationCompat.MessagingStyle(user).setConversationTitle(s.title).also { style ->
                        lines.forEach { line ->
                            style.addMessage(watcher.preview(line.text), line.at, ai)
                        }
                    }
                }
            )
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .let {
                // applyForeground may already have silenced the builder; a quiet turn also gets
                // setOnlyAlertOnce, so updating an existing notification does not alert again.
                val notification = applyForeground(it)
                if (quiet) notification.setSilent(true).setOnlyAlertOnce(true) else notification
            }
            .setAutoCancel(true)
            .setContentIntent(openIntent(s.id, requestCode))
            .apply {
                // Up to two suggestion chips, sent with one tap.
                suggestions.take(2).forEachIndexed { i, option ->
                    addAction(0, option.take(40), replyIntent(s.id, option, requestCode + 10 + i, false))
                }
                // The free-text reply is added after the chips, so it is always the last action.
                val reply = RemoteInput.Builder(EXTRA_TEXT)
                    .setLabel("Ответ агенту")
                    .build()
                addAction(
                    NotificationCompat.Action.Builder(
                        0, "Ответить",
                        replyIntent(s.id, text = null, requestCode = requestCode + 9, people = false),
                    ).addRemoteInput(reply)
                        .setAllowGeneratedReplies(true)
                        .build()
                )
            }
            .build()

        NotificationManagerCompat.from(context).notify(requestCode, notification)
    }

    // Changes the given builder in place and returns it, so it can sit inside a builder chain
    // through let.
    private fun applyForeground(builder: NotificationCompat.Builder): NotificationCompat.Builder {
        // While the watcher reports a quiet period, the notification is both silent and low
        // priority.
        if (watcher.quietNow()) builder.setSilent(true).setPriority(NotificationCompat.PRIORITY_LOW)
        return builder
    }

    private fun canPost(): Boolean {
        // Below API 33 (Tiramisu), posting needs no runtime permission, so the check always
        // passes.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    }

    private fun openIntent(sessionId: String, requestCode: Int): PendingIntent {
        // MainActivity reads the session id from the extra when it receives ACTION_OPEN_SESSION;
        // SINGLE_TOP reuses the activity if it is already on top.
        val intent = Intent(context, MainActivity::class.java)
            .setAction(ACTION_OPEN_SESSION)
            .putExtra(EXTRA_SESSION_ID, sessionId)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        // FLAG_UPDATE_CURRENT rewrites the extras of an existing PendingIntent that has the same
        // request code, so reusing a slot always carries the current session id.
        return PendingIntent.getActivity(
            context, requestCode, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun actionIntent(sessionId: String, requestId: String, action: String, requestCode: Int): PendingIntent {
        // The receiver tells a request apart by both ids, and tells Allow from Deny by the
        // intent's action.
        val intent = Intent(context, NotificationActionReceiver::class.java)
            .setAction(action)
            .putExtra(EXTRA_SESSION_ID, sessionId)
            .putExtra(EXTRA_REQUEST_ID, requestId)
        return PendingIntent.getBroadcast(
            context, requestCode, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    // One receiver action serves the chip replies (fixed text), the free-text replies (text null)
    // and, when the people flag is set, replies to the chat's people.
    private fun replyIntent(sessionId: String, text: String?, requestCode: Int, people: Boolean): PendingIntent {
        val intent = Intent(context, NotificationActionReceiver::class.java)
            .setAction(ACTION_REPLY)
            .putExtra(EXTRA_SESSION_ID, sessionId)
            .apply { if (text != null) putExtra(EXTRA_TEXT, text) }
            .apply { if (people) putExtra(EXTRA_PEOPLE, true) }
        // A free-text reply must stay mutable so the system can fill in the
        // RemoteInput result.
        val flags =
            (if (text == null) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE) or
                // A chip's text is fixed in the intent, so its PendingIntent can stay immutable.
                PendingIntent.FLAG_UPDATE_CURRENT
        return PendingIntent.getBroadcast(context, requestCode, intent, flags)
    }

    // Successive locked events for one session replace a single "locked" notification, whose text
    // is only AppLock's notice built from from; no message content is shown.
    internal fun notifyLocked(e: AgentEvent, from: String, quiet: Boolean = false) {
        if (!canPost()) return
        val s = e.session
        val requestCode = notificationId(s.id, "locked")
        // Attention events keep the attention channel; the rest use the
        // chat's category channel.
        val channel = when {
            // Attention events keep the high-importance attention channel while locked.
            watcher.lockedAttention(e) -> "agent_attention"
            else -> Channels.of(context, NotifyCategory.of(s, client.accountSettings.value))
        }
        val builder = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_stat_agent)
            .setContentTitle("ZenmeRex")
            .setContentText(AppLock.lockedNotice(from))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        // The quiet flag is applied after applyForeground, so it adds silence on top of a quiet
        // period without ever turning it off.
        val notification = applyForeground(builder)
            .also { if (quiet) it.setSilent(true) }
            .setAutoCancel(true)
            .setContentIntent(openIntent(s.id, requestCode))
            .build()
        NotificationManagerCompat.from(context).notify(requestCode, notification)
    }

    // Each request gets its own notification slot from its request id, which is the same id the
    // Resolved event cancels.
    internal fun notifyPermission(s: SessionInfo, requestId: String, tool: String, described: Pair<String, String?>) {
        if (!canPost()) return
        val requestCode = notificationId(s.id, requestId)
        // A null second part leaves just the first; for example, ("Run", "ls") becomes "Run: ls"
        // and ("Run", null) becomes "Run".
        val text = listOfNotNull(described.first, described.second).joinToString(": ")

        // A question is answered in the app, so it gets no Allow/Deny buttons and a different
        // title.
        val isQuestion = QuestionSummary.isTool(tool)
        val builder = NotificationCompat.Builder(context, "agent_attention")
            .setGroup(NotificationGroups.requests(s.id))
            .setSmallIcon(R.drawable.ic_stat_agent)
            .setContentTitle(
                if (isQuestion) "Вопрос · ${s.title}"
                else "Нужно разрешение · ${s.title}"
            )
            .setContentText(watcher.preview(text))
            .setStyle(NotificationCompat.BigTextStyle().bigText(watcher.preview(text)))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .let { applyForeground(it) }
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setContentIntent(openIntent(s.id, requestCode))
        // Allow/Deny only for a permission, not for a question.
        if (!isQuestion) {
            // Allow and Deny use requestCode + 1 and + 2, which keeps their broadcasts apart from
            // each other.
            builder
                .addAction(0, "Разрешить", actionIntent(s.id, requestId, ACTION_ALLOW, requestCode + 1))
                .addAction(0, "Отклонить", actionIntent(s.id, requestId, ACTION_DENY, requestCode + 2))
        }

        NotificationManagerCompat.from(context).notify(
            requestCode,
            builder.build(),
        )
    }

    /** Heads-up with accept/decline for a message held from another chat. */
    private fun notifyPeerHold(e: AgentEvent.PeerHold) {
        // Follows the same pattern as a permission request: its own slot per request id, and
        // accept or decline sent as ALLOW and DENY.
        if (!canPost()) return
        val s = e.session
        // Because the slot comes from the request id, a Resolved event for this request id cancels
        // this notification too.
        val requestCode = notificationId(s.id, e.requestId)
        val builder = NotificationCompat.Builder(context, "agent_attention")
            .setGroup(NotificationGroups.requests(s.id))
            .setSmallIcon(R.drawable.ic_stat_agent)
            .setContentTitle("Сообщение из чата «${e.sender}»")
            .setSubText(s.title)
            .setContentText(watcher.preview(e.preview))
            .setStyle(NotificationCompat.BigTextStyle().bigText(watcher.preview(e.preview)))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .let { applyForeground(it) }
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setContentIntent(openIntent(s.id, requestCode))
            .addAction(0, "Принять", actionIntent(s.id, e.requestId, ACTION_ALLOW, requestCode + 1))
            .addAction(0, "Отклонить", actionIntent(s.id, e.requestId, ACTION_DENY, requestCode + 2))

        NotificationManagerCompat.from(context).notify(requestCode, builder.build())
    }

    // The action and extra strings form the contract with NotificationActionReceiver and
    // MainActivity; changing one breaks that side.
    companion object {
        const val ACTION_ALLOW = "com.zenmerex.app.ALLOW"
        const val ACTION_DENY = "com.zenmerex.app.DENY"
        const val ACTION_OPEN_SESSION = "com.zenmerex.app.OPEN_SESSION"
        const val ACTION_REPLY = "com.zenmerex.app.REPLY"
        const val EXTRA_SESSION_ID = "sessionId"
        const val EXTRA_REQUEST_ID = "requestId"
        const val EXTRA_TEXT = "text"
        /** The reply goes to the people in the chat, not to the session's agent. */
        const val EXTRA_PEOPLE = "people"

        /** The running notifier, if any. */
        @Volatile
        internal var active: AgentNotifier? = null

        /** Sends a line to the chat's people through the outbox. Returns the
         *  logical id of the sent line. */
        internal fun sendToPeople(client: HappierClient, sessionId: String, text: String): String {
            // The id is made before sending so the caller can record the line under it right away.
            val own = UUID.randomUUID().toString()
            PeopleOutbox.of(client).send(PeopleOutbox.Outgoing(sessionId, own, text))
            return own
        }

        /**
         * Fixed, so each new trial replaces the previous one; it is larger than any value
         * notificationId can return, so it never collides with a session notification.
         */
        private const val TRIAL_ID = 1073742081
        private const val TAG = "AgentNotifier"

        /**
         * The mask clears the top two bits, so the result always falls in 0..0x3FFFFFFF; for
         * example, a hash of -1 (0xFFFFFFFF) becomes 1073741823. That leaves room for the +1 to
         * +11 request-code offsets without overflow.
         */
        fun notificationId(sessionId: String, key: String): Int =
            (sessionId + key).hashCode() and 0x3FFFFFFF
    }
}
