/*
 * Keeps the app's notification channels in the system and maps each category to the channel id
 * currently in use for it. Android does not let an app change the sound or vibration of a channel
 * that already exists. To apply new settings, a category's channel is therefore copied under a new
 * id with a `_vN` suffix, and the old one is deleted. Every lookup rereads the system's channel
 * list through current, so the highest surviving version always wins. The synchronized methods
 * call ensure first, so the base channels exist before anything is read or copied.
 */
package com.zenmerex.app.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.os.Build
import android.provider.Settings
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.AppLog

object Channels {
    private const val DONE = "agent_done"
    /**
     * These three ids are never versioned and are created under exactly these names.
     */
    const val ATTENTION = "agent_attention"
    const val PACKAGES = "packages"
    const val SERVICE = "background_link"
    private const val PEOPLE = "people_messages"
    private const val ASSISTANT_MESSAGES = "assistant_messages"

    /** Текущий id канала категории: базовый id или его последняя версия `_vN`. */
    fun of(context: Context, c: NotifyCategory): String {
        val m = nm(context)
        return when (c) {
            NotifyCategory.People -> PEOPLE
            NotifyCategory.Assistants -> ASSISTANT_MESSAGES
            NotifyCategory.Work -> DONE
        }.let { current(m, it) }
    }

    /** Текущий канал сообщений людей. */
    fun people(context: Context): String = of(context, NotifyCategory.People)

    /** Текущий канал сообщений ассистентов. */
    fun assistants(context: Context): String = of(context, NotifyCategory.Assistants)

    /** Текущий канал категории [NotifyCategory.Work]. */
    fun done(context: Context): String = of(context, NotifyCategory.Work)

    /**
     * Group 1 is the base and group 2 is the version, e.g. "people_messages_v3" gives
     * "people_messages" and "3". The greedy base with the end anchor takes only the last `_vN`.
     */
    private val versioned = Regex("""^(.+)_v(\d+)$""")

    /**
     * An unversioned base counts as version 0, so "agent_done" gives 0 and "agent_done_v2" gives
     * 2.
     */
    private fun versionOf(id: String): Int = versioned.matchEntire(id)?.groupValues?.get(2)?.toInt() ?: 0

    private fun baseOf(c: NotifyCategory): String = when (c) {
        NotifyCategory.People -> PEOPLE
        NotifyCategory.Assistants -> ASSISTANT_MESSAGES
        NotifyCategory.Work -> "agent_done"
    }

    /** Самый свежий канал с базой [base] или её версией `_vN`; если такого нет — сама база. */
    private fun current(nm: NotificationManager, base: String): String =
        nm.notificationChannels.map { it.id }
            .filter { it == base || versioned.matchEntire(it)?.groupValues?.get(1) == base }
            .maxByOrNull(::versionOf) ?: base

    private fun nm(context: Context): NotificationManager =
        context.getSystemService(NotificationManager::class.java)

    /** Создаёт (или обновляет) все каналы приложения. */
    @Synchronized
    fun ensure(context: Context) {
        val nm = nm(context)
        // This must be read before the channel below is created; after that call the lookup would
        // always find it.
        val freshInstall = nm.getNotificationChannel(current(nm, DONE)) == null
        // Creating an existing id again only updates text such as the name and description, so
        // calling ensure repeatedly leaves the user's choices in place.
        nm.createNotificationChannel(
            NotificationChannel(current(nm, DONE), "Ответы агентов", NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = "Агент закончил ход" },
        )
        nm.createNotificationChannel(
            NotificationChannel(ATTENTION, "Нужно ваше решение", NotificationManager.IMPORTANCE_HIGH)
                .apply { description = "Запросы разрешений, вопросы и ошибки" },
        )
        nm.createNotificationChannel(
            NotificationChannel(PACKAGES, "Пакеты и обновления", NotificationManager.IMPORTANCE_LOW)
                .apply { description = "ZenmeRex обновлён, голос и распознавание речи готовы" },
        )
        nm.createNotificationChannel(
            NotificationChannel(SERVICE, "Связь в фоне", NotificationManager.IMPORTANCE_MIN)
                .apply {
                    description = "Постоянное уведомление фоновой связи с агентами"
                    setShowBadge(false)
                },
        )
        nm.createNotificationChannel(
            NotificationChannel(current(nm, PEOPLE), "Сообщения людей", NotificationManager.IMPORTANCE_HIGH)
                .apply {
                    description = "Личные чаты в «Людях»"
                    enableVibration(true)
                },
        )
        // Канал ассистентов при первом создании копирует настройки канала «Работа».
        if (nm.getNotificationChannel(current(nm, ASSISTANT_MESSAGES)) == null) {
            val work = nm.getNotificationChannel(current(nm, DONE))
            if (work != null) {
                // No version of the assistants channel exists yet, so current returned the plain
                // base id and the copy is created under that base.
                nm.createNotificationChannel(
                    copySettings(work, ASSISTANT_MESSAGES, "Сообщения ассистентов").apply {
                        description = "Сообщения в чатах ваших ассистентов"
                        // На свежей установке вибрация включена.
                        if (freshInstall) enableVibration(true)
                    },
                )
            }
        }
    }

    /**
     * Применяет выбор звука и вибрации к каналу категории.
     *
     * Если настройки текущего канала расходятся с выбором, канал пересоздаётся
     * под следующей версией `_vN` с нужными звуком и вибрацией.
     */
    @Synchronized
    fun apply(context: Context, c: NotifyCategory, sound: Boolean, vibrate: Boolean) {
        // Without this, a missing channel would make the lookup below return silently and nothing
        // would be applied.
        ensure(context)
        val nm = nm(context)
        val channel = nm.getNotificationChannel(current(nm, baseOf(c))) ?: return
        // "Sound on" means any non-null sound URI. Example: a channel with a URI that vibrates,
        // given sound=true and vibrate=false, fails the vibration check and is rebuilt.
        if ((channel.sound != null) == sound && channel.shouldVibrate() == vibrate) return
        rebuild(nm, c, sound, vibrate)
    }

    private fun rebuild(nm: NotificationManager, c: NotifyCategory, sound: Boolean, vibrate: Boolean) {
        val base = baseOf(c)
        val oldId = current(nm, base)
        val old = nm.getNotificationChannel(oldId) ?: return
        // "people_messages" becomes "people_messages_v1", and "people_messages_v1" becomes
        // "people_messages_v2".
        val newId = "${base}_v${versionOf(oldId) + 1}"
        // Every setting of the old channel is copied, then tune overrides only sound and
        // vibration.
        val neo = copySettings(old, newId, old.name.toString())
            .apply {
                description = old.description
                tune(this, sound, vibrate)
            }
        // The new channel exists before the old one is deleted, and its higher version makes
        // current pick it from now on.
        nm.createNotificationChannel(neo)
        // На 30+ дочерние каналы диалогов переносятся под новый канал.
        if (Build.VERSION.SDK_INT >= 30) {
            // A child keeps its conversation id and gets the id newId_conversation, the same form
            // that conversation builds from a parent id and shortcut id.
            for (child in nm.notificationChannels.filter { it.parentChannelId == oldId }) {
                val conv = child.conversationId ?: continue
                nm.createNotificationChannel(
                    copySettings(child, "${newId}_$conv", child.name.toString())
                        .apply { setConversationId(newId, conv); tune(this, sound, vibrate) },
                )
                nm.deleteNotificationChannel(child.id)
            }
        }
        nm.deleteNotificationChannel(oldId)
        AppLog.i("Channels", "${c.key} channel=$newId sound=$sound vibrate=$vibrate")
    }

    /** Переносит текущие звук и вибрацию каналов в настройки приложения. */
    fun readBack(context: Context, prefs: AppPrefs) {
        // This pulls changes the user made in system settings back into prefs, writing only for
        // categories whose stored values differ.
        ensure(context)
        val nm = nm(context)
        for (c in NotifyCategory.entries) {
            val ch = nm.getNotificationChannel(current(nm, baseOf(c))) ?: continue
            val w = prefs.categoryNotify(c)
            val sound = ch.sound != null
            if (w.sound == sound && w.vibrate == ch.shouldVibrate()) continue
            prefs.setCategoryNotify(c, w.copy(sound = sound, vibrate = ch.shouldVibrate()))
        }
    }

    /** Канал категории отключён в системных настройках. */
    fun blocked(context: Context, c: NotifyCategory): Boolean =
        nm(context).getNotificationChannel(of(context, c))?.importance ==
            NotificationManager.IMPORTANCE_NONE

    /** Открывает системные настройки канала категории. */
    fun openSystem(context: Context, c: NotifyCategory) {
        // The context may not be an activity, so the settings screen is started in a new task.
        val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .putExtra(Settings.EXTRA_CHANNEL_ID, of(context, c))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If no activity handles the intent, only the exception's class name is logged.
        runCatching { context.startActivity(intent) }
            .onFailure { AppLog.w("Channels", "channel settings did not open: ${it.javaClass.simpleName}") }
    }

    /**
     * Дочерний канал диалога на API 30+, созданный по настройкам канала категории.
     * На старых версиях или при ошибке возвращается канал категории.
     */
    @Synchronized
    fun conversation(context: Context, c: NotifyCategory, shortcutId: String, name: String): String {
        ensure(context)
        val nm = nm(context)
        val parent = current(nm, baseOf(c))
        // Below API 30, all conversations post to the category channel itself.
        if (Build.VERSION.SDK_INT < 30) return parent
        // The child id is the current parent id plus the shortcut id, e.g.
        // "people_messages_v2_abc".
        val childId = "${parent}_$shortcutId"
        return runCatching {
            val existing = nm.getNotificationChannel(childId)
            if (existing != null) {
                // У существующего канала обновляется только имя.
                if (existing.name.toString() != name) {
                    existing.name = name
                    nm.createNotificationChannel(existing)
                }
            } else {
                // If the parent is missing, this throws; the error is caught below and the parent
                // id is returned.
                val parentChannel = nm.getNotificationChannel(parent)!!
                nm.createNotificationChannel(
                    copySettings(parentChannel, childId, name)
                        .apply { setConversationId(parent, shortcutId) },
                )
            }
            // Existence is checked again, so the parent id is returned unless the child channel is
            // actually present.
            if (nm.getNotificationChannel(childId) != null) childId else parent
        }.getOrElse {
            AppLog.w("ConversationNotification", "conversation channel failed error=${it.javaClass.simpleName}")
            parent
        }
    }

    /** Новый канал с заданными id и именем и настройками канала [source]. */
    private fun copySettings(source: NotificationChannel, id: String, name: String): NotificationChannel =
        NotificationChannel(id, name, source.importance).apply {
            setSound(source.sound, source.audioAttributes)
            source.vibrationPattern?.let(::setVibrationPattern)
            if (Build.VERSION.SDK_INT >= 35) source.vibrationEffect?.let(::setVibrationEffect)
            // A non-null vibration pattern already switches vibration on. This line restores the
            // source's actual on/off flag after the pattern is set.
            enableVibration(source.shouldVibrate())
            enableLights(source.shouldShowLights())
            lightColor = source.lightColor
            lockscreenVisibility = source.lockscreenVisibility
            setShowBadge(source.canShowBadge())
            setBypassDnd(source.canBypassDnd())
            source.group?.let(::setGroup)
            if (Build.VERSION.SDK_INT >= 29) setAllowBubbles(source.canBubble())
        }

    private fun tune(channel: NotificationChannel, sound: Boolean, vibrate: Boolean) {
        // Turning sound off clears both the URI and the attributes. Turning it on keeps an
        // existing URI and falls back to the default notification sound only when there is none.
        if (!sound) {
            channel.setSound(null, null)
        } else if (channel.sound == null) {
            channel.setSound(
                Settings.System.DEFAULT_NOTIFICATION_URI,
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
        }
        channel.enableVibration(vibrate)
    }
}
