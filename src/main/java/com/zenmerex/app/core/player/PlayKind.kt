/*
 * Sorts a file by name and MIME type into a playback kind, or gives null when it is neither round
 * video nor audio.
 */
package com.zenmerex.app.core.player

import com.zenmerex.app.core.model.MediaRefs

enum class PlayKind { Voice, Music, Round;
    /** What is playing, in words that name no file: the notification's text while content is hidden. */
    fun playing(): String = when (this) {
        Voice -> "Играет голосовое"
        Music -> "Играет музыка"
        Round -> "Играет видеосообщение"
    }

    companion object {
        fun file(name: String, mime: String?): PlayKind? = when {
            MediaRefs.isRound(name) -> Round
            !AudioTags.isAudio(name, mime) -> null
            name.lowercase().let { it.startsWith("voice") && it.endsWith(".wav") } -> Voice
            else -> Music
        }
    }
}
