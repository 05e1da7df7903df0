/*
 * Turns one chat's thread into an Android conversation notification. build first pushes the chat's
 * shortcut through publish, then gets a channel id from Channels.conversation. It fills a
 * MessagingStyle from the thread and sets the card, grouping and alert fields before building.
 * Each step writes one diagnostic log line: publish records what the shortcut manager now holds,
 * and build records the channel's importance and conversation state. Together these lines explain
 * a card that the system hides or shows flat. Shortcut failures are caught inside publish and
 * never stop the build.
 */
package com.zenmerex.app.notify

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import com.zenmerex.app.core.AppLog
import com.zenmerex.shared.R

/**
 * A message rendered as an Android conversation rather than a flat banner: the dialog
 * carries its person's photo and a [NotificationCompat.MessagingStyle] tied to the
 * chat's shortcut.
 */
internal object ConversationNotification {

    /**
     * Everything one conversation's notification draws from: its shortcut, its
     * category, its name and face, the notification group, and an optional group title.
     */
    class Chat(
        val shortcut: ShortcutInfoCompat,
        val section: NotifyCategory,
        val name: String,
        val face: Bitmap,
        val group: String,
        val groupTitle: String? = null,
    )

    /**
     * One message inside the conversation. A null person is the user's own turn.
     */
    class Said(
        val text: String,
        val at: Long,
        val from: Person?,
    )

    fun build(
        context: Context,
        chat: Chat,
        thread: List<Said>,
        open: PendingIntent,
        reply: NotificationCompat.Action?,
        quiet: Boolean,
    ): Notification {
        /**
         * The shortcut is pushed before the builder references it through setShortcutInfo, since
         * Android links a conversation notification to a published shortcut with the same id.
         */
        publish(context, chat.shortcut)
        val channelId = Channels.conversation(context, chat.section, chat.shortcut.id, chat.name)
        /**
         * This person is the user's side of the style; every Said whose from is null is drawn as
         * this person's message.
         */
        val style = NotificationCompat.MessagingStyle(Person.Builder().setName("Вы").build())
        /**
         * The conversation is marked as a group with a title only when groupTitle is set;
         * otherwise the style stays one-to-one.
         */
        chat.groupTitle?.let { style.setConversationTitle(it).setGroupConversation(true) }
        /**
         * Each Said becomes one message, in list order.
         */
        for (said in thread) style.addMessage(said.text, said.at, said.from)
        /**
         * The content text is the last message's text, or empty for an empty thread. The number
         * counts non-null senders, so a thread of three messages with one user turn shows 2.
         */
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_stat_agent)
            // The person's photo on the card's large icon, beside the name and text.
            .setLargeIcon(chat.face)
            .setContentTitle(chat.name)
            .setContentText(thread.lastOrNull()?.text.orEmpty())
            .setStyle(style)
            .setShortcutInfo(chat.shortcut)
            .setGroup(chat.group)
            // Counts only the messages from other people.
            .setNumber(thread.count { it.from != null })
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setContentIntent(open)
        /**
         * A quiet update makes no sound and alerts only once at low priority; otherwise high
         * priority is asked for. On Android 8 and later, channel importance governs this instead.
         */
        if (quiet) {
            builder.setSilent(true).setOnlyAlertOnce(true).setPriority(NotificationCompat.PRIORITY_LOW)
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        }
        /**
         * The reply action is added only when one is given.
         */
        reply?.let(builder::addAction)
        val notification = builder.build()
        // One line that explains an invisible card: the channel the notification was
        // posted to, its importance, and whether the system treats it as a conversation.
        val channel = context.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(channelId)
        /**
         * isConversation and conversationId exist only from API 30, so older devices log null.
         * importance is null when no channel with that id is found.
         */
        AppLog.i(
            TAG,
            "channelId=$channelId groupKey=${notification.group} " +
                "shortcutId=${notification.shortcutId} " +
                "importance=${channel?.importance} " +
                "isConversation=${if (Build.VERSION.SDK_INT >= 30) channel?.isConversation else null} " +
                "conversationId=${if (Build.VERSION.SDK_INT >= 30) channel?.conversationId else null}",
        )
        return notification
    }

    /**
     * Pushes the chat's shortcut and logs what the system holds for it afterwards.
     * Failures are absorbed here; the caller builds its notification either way.
     */
    private fun publish(context: Context, shortcut: ShortcutInfoCompat) {
        // The manager can be null, so every later use is null-safe and wrapped in runCatching.
        val manager = context.getSystemService(ShortcutManager::class.java)
        // Whether the system is currently rate limiting shortcut updates for this app.
        val rateLimited = runCatching {
            manager?.isRateLimitingActive
        }.getOrNull()
        // A throwing push is logged and counted as not pushed (false).
        val pushed = runCatching { ShortcutManagerCompat.pushDynamicShortcut(context, shortcut) }
            .onFailure { AppLog.w(TAG, "shortcut publish failed error=${it.javaClass.simpleName}") }
            .getOrDefault(false)
        // Read back what the system actually holds: a shortcut that was evicted or
        // disabled is as invisible as one that was never registered.
        val registered = runCatching {
            // From Android 11 the lookup covers dynamic, pinned and cached shortcuts; earlier
            // versions can only list dynamic ones.
            val live = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                manager?.getShortcuts(
                    ShortcutManager.FLAG_MATCH_DYNAMIC or
                        ShortcutManager.FLAG_MATCH_PINNED or
                        ShortcutManager.FLAG_MATCH_CACHED,
                )
            } else {
                @Suppress("DEPRECATION")
                manager?.dynamicShortcuts
            }
            // Matched by id; null when the system does not hold the shortcut, which is logged as
            // registered=false.
            live?.firstOrNull { it.id == shortcut.id }
        }.onFailure { AppLog.w(TAG, "shortcut lookup failed error=${it.javaClass.simpleName}") }.getOrNull()
        AppLog.i(
            TAG,
            "shortcutId=${shortcut.id} pushed=$pushed rateLimited=$rateLimited " +
                "registered=${registered != null} enabled=${registered?.isEnabled} " +
                "requestedLongLived=true",
        )
    }

    private const val TAG = "ConversationNotification"
}
