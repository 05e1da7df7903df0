package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.movies.FilmLinks

/** Одно вложение под текстом пузыря. */
sealed interface BubbleAttachment {
    /** Photos, videos and rounds stand above the text; the other attachments go below it. */
    val overText: Boolean get() = this is Photos || this is Video || this is Round

    /**
     * Photos, Round, Audio and File wrap plain classes, so these attachments are equal only when
     * they hold the same instance.
     */
    data class Photos(val value: BubblePhotos) : BubbleAttachment

    data class Video(val value: BubbleVideo) : BubbleAttachment
    data class Round(val value: BubbleRound) : BubbleAttachment

    data class Audio(val value: BubbleAudio) : BubbleAttachment

    /** Голосовое сообщение. */
    data class Voice(val value: BubbleVoice) : BubbleAttachment
    data class File(val value: BubbleFile) : BubbleAttachment

    /** Ссылка на фильм. */
    data class Film(val link: FilmLinks.Link) : BubbleAttachment
}
