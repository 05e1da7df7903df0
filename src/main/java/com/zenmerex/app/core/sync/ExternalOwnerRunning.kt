package com.zenmerex.app.core.sync

/**
 * Send refused: the chat is open in another local Claude program.
 */
class ExternalOwnerRunning(
    /** null when the owner is unknown: the message then names no program. */
    val owner: ExternalOwner?,
) : IllegalStateException(
    buildString {
        append("Чат открыт ")
        /**
         * With no owner, generic wording still yields a complete sentence that names no program.
         */
        append(owner?.where ?: "в Claude на компьютере")
        append(". Чтобы продолжить здесь, ")
        append(owner?.howToClose ?: "закройте его там")
        append(": два Claude в одном чате не видят сообщений друг друга, и ответы разойдутся")
    },
)
