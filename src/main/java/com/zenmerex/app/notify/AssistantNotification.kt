package com.zenmerex.app.notify

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface

import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.content.LocusIdCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.graphics.drawable.IconCompat

import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.assistants.AssistantAvatars

/**
 * A conversation notification for an assistant: one notification per
 * conversation (same sessionId), spoken by the assistant as a [Person] with
 * its bundled avatar, or its initial on its colour when it has none.
 */
object AssistantNotification {

    private const val SIZE = 192

    /** The shortcut id, person key and locus id of a conversation. */
    fun shortcutId(sessionId: String): String = "assistant-$sessionId"

    /**
     * The bundled avatar's asset path, if this voice's pack ships one
     * ([AssistantAvatars]); null means the voice wears its letter.
     */
    fun pictureOf(context: Context, voice: AssistantVoice): String? {
        // A voice without a pack has no picture and skips the asset lookup entirely.
        for (path in AssistantAvatars.assetPaths(voice.pack ?: return null)) {
            // Existence is probed by opening and closing the asset. The first path that opens
            // wins, and a path that throws just moves on to the next.
            if (runCatching { context.assets.open(path).close() }.isSuccess) return path
        }
        return null
    }

    /**
     * The bundled avatar for this voice, or null when it wears its letter.
     */
    private fun picture(context: Context, voice: AssistantVoice): Bitmap? {
        val path = pictureOf(context, voice)
        val bitmap = path?.let { asset ->
            runCatching { context.assets.open(asset).use(BitmapFactory::decodeStream) }.getOrNull()
        }
        val pack = AssistantAvatars.pack(voice.pack)
        // The logged id reads "letter" when the voice names no pack, and "unknown" when it names
        // one that AssistantAvatars does not resolve.
        val id = pack?.id ?: if (voice.pack == null) "letter" else "unknown"
        val source = if (bitmap != null) "asset" else "letter"
        com.zenmerex.app.core.AppLog.i(
            "AssistantNotification",
            "avatar pack=$id found=${path != null} decoded=${bitmap != null} source=$source",
        )
        return bitmap
    }

    /**
     * The face, centre-cropped round, or the letter on its colour when there
     * is no picture (a missing or corrupt asset costs the photo, not the
     * notification).
     */
    private fun avatar(picture: Bitmap?, voice: AssistantVoice): Bitmap =
        picture?.let(::face) ?: letter(voice)

    /**
     * The photo centre-cropped to a square and cut round.
     */
    internal fun face(picture: Bitmap): Bitmap {
        val out = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        val side = minOf(picture.width, picture.height)
        // The centred square is as large as the shorter side. For example, 300×200 gives side 200
        // and the source rect (50, 0, 250, 200).
        val src = Rect(
            (picture.width - side) / 2, (picture.height - side) / 2,
            (picture.width + side) / 2, (picture.height + side) / 2,
        )
        Canvas(out).drawBitmap(picture, src, android.graphics.RectF(0f, 0f, SIZE.toFloat(), SIZE.toFloat()), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        return round(out)
    }

    /**
     * The photo inset on a light plate, for the shortcut icon. Pixels are
     * left alone. The letter bakes its own plate.
     */
    internal fun square(src: Bitmap): Bitmap {
        val out = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(0xFFF3FBF7.toInt())
        val inset = SIZE * 0.08f
        // With no source rect, the whole picture is scaled into the square inset 0.08 × 192 =
        // 15.36 px from each edge.
        canvas.drawBitmap(src, null, android.graphics.RectF(inset, inset, SIZE - inset, SIZE - inset), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        return out
    }

    /** An assistant without a face wears their initial on their own colour. */
    fun letter(voice: AssistantVoice): Bitmap {
        val bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawCircle(
            SIZE / 2f, SIZE / 2f, SIZE / 2f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AssistantAvatars.color(voice.name, voice.pack).toInt() },
        )
        val glyph = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFFFFF.toInt()
            textSize = SIZE * 0.5f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        canvas.drawText(
            AssistantAvatars.initial(voice.name), SIZE / 2f,
            SIZE / 2f - (glyph.descent() + glyph.ascent()) / 2f,
            glyph,
        )
        return bitmap
    }

    /** Square source, circular result. */
    private fun round(src: Bitmap): Bitmap {
        val out = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val canvas = Canvas(out)
        canvas.drawCircle(src.width / 2f, src.height / 2f, minOf(src.width, src.height) / 2f, paint)
        // SRC_IN keeps the photo only where the disc was already drawn. The disc must be painted
        // first, or nothing survives.
        paint.xfermode = android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(src, 0f, 0f, paint)
        return out
    }

    /**
     * The avatar centred on a frame half again its size, so launcher masks
     * cut the rim, not the subject. The plate fills the frame's corners:
     * a transparent corner would show as no icon at all under some masks.
     */
    internal fun adaptiveAvatar(avatar: Bitmap): Bitmap {
        // The frame is 3 × 192 / 2 = 288 px square. Drawing the 192 px avatar at 192 / 4 = 48 px
        // from each edge leaves a 48 px rim on every side, so the avatar sits exactly centred.
        val out = Bitmap.createBitmap(3 * SIZE / 2, 3 * SIZE / 2, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(0xFFF3FBF7.toInt())
        canvas.drawBitmap(
            avatar, SIZE / 4f, SIZE / 4f,
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )
        return out
    }

    /** The assistant as a person: its name, its face, keyed by the conversation's shortcut id. */
    private fun person(sessionId: String, voice: AssistantVoice, avatar: Bitmap): Person =
        Person.Builder()
            .setName(voice.name)
            .setKey(shortcutId(sessionId))
            .setIcon(IconCompat.createWithBitmap(avatar))
            .setImportant(true)
            .build()

    /**
     * The long-lived conversation shortcut for this session, with the same
     * person as the notification. Adaptive, because the framework masks the
     * icon itself and a pre-cropped disc would be cropped again.
     */
    fun shortcut(
        context: Context,
        sessionId: String,
        voice: AssistantVoice,
        picture: Bitmap? = picture(context, voice),
        person: Person = person(sessionId, voice, avatar(picture, voice)),
        rank: Int? = null,
    ): ShortcutInfoCompat {
        val builder = ShortcutInfoCompat.Builder(context, shortcutId(sessionId))
            .setShortLabel(voice.name)
            .setLongLabel(voice.name)
            .setIsConversation()
            .setCategories(setOf(android.content.pm.ShortcutInfo.SHORTCUT_CATEGORY_CONVERSATION))
            .setLongLived(true)
            // the photo seated on its plate, or the letter when there is none
            .setIcon(IconCompat.createWithAdaptiveBitmap(adaptiveAvatar(picture?.let(::square) ?: letter(voice))))
            .setPerson(person)
            // the shortcut id doubles as the locus id linking to the conversation
            .setLocusId(LocusIdCompat(shortcutId(sessionId)))
            .setIntent(
                Intent(context, MainActivity::class.java)
                    .setAction("com.zenmerex.app.OPEN_SESSION")
                    .putExtra("sessionId", sessionId),
            )
        // The rank is set only when given. A null leaves the builder's default.
        rank?.let(builder::setRank)
        return builder.build()
    }

    /** The built notification, its shortcut and the avatar drawn for both. */
    data class Built(
        val notification: Notification,
        val shortcut: ShortcutInfoCompat,
        val avatar: Bitmap,
    )

    fun build(
        context: Context,
        sessionId: String,
        voice: AssistantVoice,
        thread: List<NotificationThreads.Line>,
        preview: (String) -> String,
        open: PendingIntent,
        reply: NotificationCompat.Action?,
        quiet: Boolean,
    ): Built {
        val picture = picture(context, voice)
        val avatar = avatar(picture, voice)
        com.zenmerex.app.core.AppLog.i("AssistantNotification", "face=${if (picture != null) "round" else "letter"} bitmap=${avatar.width}x${avatar.height}")
        val person = person(sessionId, voice, avatar)
        /**
         * The already decoded picture and built person are passed on, so the asset is read once
         * and the shortcut shows the same face and key as the notification.
         */
        val shortcut = shortcut(context, sessionId, voice, picture, person, AssistantShortcuts.rankOf(sessionId))
        val notification = ConversationNotification.build(
            context,
            ConversationNotification.Chat(
                shortcut = shortcut,
                section = NotifyCategory.Assistants,
                name = voice.name,
                face = avatar,
                group = NotificationGroups.assistant(sessionId),
            ),
            thread.map { line ->
                ConversationNotification.Said(
                    preview(line.text),
                    line.at,
                    person.takeUnless { line.mine },
                )
            },
            open,
            reply,
            quiet,
        )
        return Built(notification, shortcut, avatar)
    }
}
