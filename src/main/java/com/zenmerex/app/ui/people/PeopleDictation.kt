package com.zenmerex.app.ui.people

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import com.zenmerex.app.ui.chat.DictationDraft

/**
 * The constructor is private. Instances come from of, so all callers for one store and sid share
 * one screen list.
 */
class PeopleDictation private constructor(private val store: PeopleDrafts, private val sid: String) :
    DictationDraft {
    override val key: String get() = store.keyOf(sid)

    /** The last attached screen provides the value and receives send and say. */
    private val screens = ArrayList<Screen>()

    /** The top screen's field wins; otherwise the stored draft text with the cursor at its end. */
    override val value: TextFieldValue
        get() {
            // A screen whose field returns null falls through to the stored draft.
            screens.lastOrNull()?.field?.invoke()?.let { return it }
            val text = store.get(sid).text
            return TextFieldValue(text, TextRange(text.length))
        }

    override fun put(v: TextFieldValue) {
        // Only the text is stored; the selection reaches just the attached screens.
        store.update(sid) { it.copy(text = v.text) }
        screens.forEach { it.put(v) }
    }

    override fun stored(text: String): String = store.stored(sid, text)

    override fun send() { screens.lastOrNull()?.send?.invoke() }
    override fun say(message: String) { screens.lastOrNull()?.say?.invoke(message) }

    class Screen {
        var field: () -> TextFieldValue? = { null }
        var put: (TextFieldValue) -> Unit = {}
        var send: () -> Unit = {}
        var say: (String) -> Unit = {}
    }

    internal fun attach(screen: Screen) { screens += screen }
    /**
     * True once no screen remains attached.
     */
    internal fun detach(screen: Screen): Boolean { screens -= screen; return screens.isEmpty() }

    /** One shared instance per draft store and sid. */
    companion object {
        private val drafts = HashMap<Pair<PeopleDrafts, String>, PeopleDictation>()

        internal fun of(store: PeopleDrafts, sid: String): PeopleDictation =
            drafts.getOrPut(store to sid) { PeopleDictation(store, sid) }
    }
}
