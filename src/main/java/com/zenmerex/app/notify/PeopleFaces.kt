/*
 * Builds round face bitmaps for people and group chats and turns them into Person objects and
 * long-lived conversation shortcuts. publish walks the recent chats and, for each one, resolves a
 * name and a face through chat, which hands one-to-one chats to of. It then wraps the face in
 * person and shortcut and pushes the result. Each face source falls back in turn: group photo or
 * avatar bytes, then a downsampled decode, then a letter placeholder. leaveMenu later removes a
 * shortcut by id after a grace delay.
 */
package com.zenmerex.app.notify

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.core.app.Person
import androidx.core.content.LocusIdCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.image.RemotePhotos
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.Http
import com.zenmerex.app.core.people.OwnAssistants
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleGroups
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.math.min

/**
 * Лица собеседников для разговорных уведомлений и ярлыков.
 */
object PeopleFaces {

    /**
     * Target in pixels for the smaller side of a decoded photo; decode only halves the size while
     * the result stays at or above this.
     */
    private const val FACE = 192

    /**
     * The same id is used as the shortcut id and as its LocusId, so both always match for a
     * session.
     */
    fun shortcutId(sessionId: String) = "chat-$sessionId"

    /**
     * Лицо чата: у группы — её фото из метаданных, иначе лицо собеседника.
     * Без фото — буква.
     */
    suspend fun chat(
        context: Context, client: HappierClient, s: SessionInfo, name: String, personId: String?,
    ): Bitmap {
        if (!People.isGroup(s)) return of(context, client, name, personId)
        val photo = PeopleGroups.photo(s.metadata)
        // Uses the thumbnail bytes embedded in the photo metadata first and fetches the file
        // through the client only when those are absent. A failed fetch yields null, which ends in
        // the letter.
        val raw = photo?.let { it.thumbBytes() ?: runCatching { client.peopleFile(s.id, it) }.getOrNull() }
        val face = decode(raw)?.let { AssistantNotification.face(it) }
        return face ?: letter(name)
    }

    /**
     * Лицо собеседника: картинка своего ассистента из assets, иначе фото по адресу аватара,
     * иначе буква.
     */
    suspend fun of(context: Context, client: HappierClient, name: String, personId: String?): Bitmap {
        // When there is no personId or no avatar mapped to it, this returns the letter at once
        // without any network call.
        val avatarUrl = personId?.let { client.avatars.value[it] }
            ?: return letter(name)

        // Свой ассистент: картинка из assets или его буква.
        OwnAssistants.packOf(avatarUrl)?.let { packId ->
            AssistantNotification.pictureOf(context, AssistantVoice(name, packId))
                ?.let { asset ->
                    runCatching { context.assets.open(asset).use { BitmapFactory.decodeStream(it) } }.getOrNull()
                }
                ?.let { AssistantNotification.face(it) }?.let { return it }
            // A pack avatar never falls through to the remote fetch; when its asset is missing or
            // undecodable, the letter is built with the pack id.
            return AssistantNotification.letter(AssistantVoice(name, packId))
        }

        // Any failure while fetching becomes null, which leads to the letter below.
        val raw = runCatching { RemotePhotos.bytes(avatarUrl, { Http.getBytes(it, null) }, emptyList()) }.getOrNull()
        return decode(raw)?.let { AssistantNotification.face(it) } ?: letter(name)
    }

    /** Декодирует с прореживанием так, чтобы меньшая сторона оставалась не меньше FACE. */
    private fun decode(raw: ByteArray?): Bitmap? = raw?.let {
        runCatching {
            // The first pass only reads the dimensions, so no pixels are allocated before the
            // sample size is chosen.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(it, 0, it.size, bounds)
            var sample = 1
            // For a 1000x800 image, 800/2=400 and 800/4=200 both pass, but 800/8=100 does not, so
            // sample is 4 and the smaller side is about 200. If the bounds could not be read, the
            // sizes are negative and sample stays 1.
            while (min(bounds.outWidth, bounds.outHeight) / (sample * 2) >= FACE) sample *= 2
            BitmapFactory.decodeByteArray(
                it, 0, it.size,
                BitmapFactory.Options().apply { inSampleSize = sample },
            )
        }.onFailure { AppLog.w("PeopleFaces", "face not decoded: ${it.javaClass.simpleName}") }.getOrNull()
    }

    /** Буквенная заглушка; для пустого имени — «?». */
    private fun letter(name: String): Bitmap =
        AssistantNotification.letter(AssistantVoice(name.ifBlank { "?" }, null))

    /**
     * The key is prefixed with "person:", so callers pass the raw peer id.
     */
    fun person(name: String, key: String, face: Bitmap): Person =
        Person.Builder().setName(name).setKey("person:$key")
            .setIcon(IconCompat.createWithBitmap(face)).build()

    /**
     * Person is optional and is null for group chats. Opening the shortcut starts MainActivity
     * with the OPEN_SESSION action and the session id as an extra.
     */
    fun shortcut(
        context: Context, sessionId: String, name: String, face: Bitmap, person: Person?,
    ): ShortcutInfoCompat =
        ShortcutInfoCompat.Builder(context, shortcutId(sessionId))
            .setShortLabel(name.ifBlank { "Чат" })
            .setLongLabel(name.ifBlank { "Чат" })
            .setIsConversation()
            .setCategories(setOf(android.content.pm.ShortcutInfo.SHORTCUT_CATEGORY_CONVERSATION))
            .setLongLived(true)
            .setIcon(IconCompat.createWithAdaptiveBitmap(AssistantNotification.adaptiveAvatar(face)))
            .apply { person?.let { setPerson(it) } }
            .setLocusId(LocusIdCompat(shortcutId(sessionId)))
            .setIntent(Intent(context, MainActivity::class.java)
                .setAction("com.zenmerex.app.OPEN_SESSION").putExtra("sessionId", sessionId))
            .build()

    /**
     * Publishes the people chats as long-lived conversation shortcuts, the most recent first and
     * as many as the launcher takes, so the system can offer them as conversations.
     */
    suspend fun publish(context: Context, client: HappierClient, sessions: Map<String, SessionInfo>, settings: JsonObject?) {
        val me = client.me.value?.id
        // The count is forced to at least 1, so one chat is published even if the manager reports
        // zero.
        val max = ShortcutManagerCompat.getMaxShortcutCountPerActivity(context).coerceAtLeast(1)
        val chats = sessions.values.filter { People.isChat(it) && !it.inArchive }
            .sortedByDescending { it.lastActivityAt }.take(max)
        for (s in chats) {
            val name = People.chatName(s, me, client.names.value)
            // Groups get no peer id, so they get no Person and their face comes from the group
            // photo path.
            val peer = if (People.isGroup(s)) null else People.peerOf(s, me)?.id
            val face = chat(context, client, s, name, peer)
            val shortcut = shortcut(context, s.id, name, face, peer?.let { person(name, it, face) })
            // A failed push is swallowed, so one bad shortcut does not stop the rest.
            runCatching { ShortcutManagerCompat.pushDynamicShortcut(context, shortcut) }
        }
    }

    /** Пауза перед удалением динамического ярлыка. */
    private const val MENU_GRACE_MS = 5_000L

    fun leaveMenu(context: Context, scope: CoroutineScope, id: String) {
        // The removal runs in the caller's scope, so cancelling that scope within the grace period
        // leaves the shortcut in place.
        scope.launch {
            delay(MENU_GRACE_MS)
            runCatching { ShortcutManagerCompat.removeDynamicShortcuts(context, listOf(id)) }
        }
    }
}
