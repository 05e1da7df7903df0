package com.zenmerex.app.core.voice

/**
 * Слова экрана вокруг одной и той же механики.
 */
class SttWords(
    val noMachine: String,
    val message: (MachineStt.Status, machine: String) -> String,
) {
    /**
     * Dictation is what SttRoutes.choose uses when no words are passed.
     */
    companion object {
        /** Слова для диктовки в чате. */
        val Dictation = SttWords(
            noMachine = SttRoutes.NO_MACHINE,
            message = MachineStt::message,
        )
    }
}
