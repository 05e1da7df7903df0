package com.zenmerex.app.ui.emoji

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.emoji.EmojiMemory

/**
 * State of the emoji panel: whether it is open, its mode, docking, the remembered
 * keyboard height, recents and skin tones, mirrored to [prefs] where present.
 */
class EmojiKeyboardState internal constructor(
    private val prefs: AppPrefs?,
    open: Boolean,
    private val reactions: Boolean = false,
    // When non-null, skin tones are read from and written to this state instead of
    // this one's own copy.
    private val composer: EmojiKeyboardState? = null,
) {
    var open by mutableStateOf(open)
        internal set

    /** Cleared whenever the panel is opened through [openPanel] or closed. */
    internal var toKeyboard by mutableStateOf(false)

    /** Whether the panel is in search mode. */
    internal var searching by mutableStateOf(false)

    /** System keyboard's height, remembered so the panel can match it. Starts from the saved value when it lies within 160–520 dp, otherwise 290 dp. */
    internal var keyboardHeight: Dp by mutableStateOf(
        Dp(prefs?.emojiKeyboardHeight?.takeIf { it in 160..520 }?.toFloat() ?: 290f)
    )

    /** When the keyboard was last dismissed. 0 = never. */
    internal var dismissedAt: Long = 0

    /**
     * Reaction and regular panels keep separate recents in prefs. Without prefs, reads give an
     * empty string and writes are dropped.
     */
    private var savedRecent: String
        get() = (if (reactions) prefs?.reactionRecent else prefs?.emojiRecent) ?: ""
        set(v) { if (reactions) prefs?.reactionRecent = v else prefs?.emojiRecent = v }
    /**
     * The recents are parsed from the saved string, so a fresh state shows what earlier sessions
     * stored.
     */
    internal var recent by mutableStateOf(EmojiMemory.recent(savedRecent)); private set

    /** base → the variant the user last picked for it, mirrored to prefs. */
    private var ownTones by mutableStateOf(EmojiMemory.tones(prefs?.emojiTones ?: ""))
    /**
     * With a composer, tones are always read from it, so every panel sharing it sees the same
     * picks.
     */
    internal val tones: Map<String, String> get() = composer?.tones ?: ownTones

    /** Whether the panel is docked, mirrored to prefs. */
    var docked by mutableStateOf(prefs?.emojiDocked ?: false); private set

    /** Whether docking is possible in the current layout. */
    var dockable by mutableStateOf(false)

    /**
     * The saved docked choice persists even where the layout cannot dock; both must hold.
     */
    val inColumn get() = docked && dockable

    fun close() { open = false; toKeyboard = false; searching = false }

    /** Closes the panel and docks it. */
    fun dock() { close(); docked = true; prefs?.emojiDocked = true }

    /** Closes the panel and undocks it. */
    fun undock() { close(); docked = false; prefs?.emojiDocked = false }

    /** Opens the panel, clearing [toKeyboard]. */
    internal fun openPanel() { open = true; toKeyboard = false }

    /** Records a use of [emoji] in the recents; mirrored to prefs so it survives the process. */
    internal fun used(emoji: String) {
        // Recents are joined back into the space-separated string form, and the same result is
        // both parsed and saved.
        val updated = EmojiMemory.used(recent.joinToString(" "), emoji)
        recent = EmojiMemory.recent(updated); savedRecent = updated
    }

    /** Remembers the latest variant picked for a base. With a [composer], the composer's memory is updated instead. */
    internal fun toned(base: String, variant: String) {
        if (composer != null) { composer.toned(base, variant); return }
        // Only reached without a composer, so this is ownTones written as space-separated
        // "base=variant" pairs.
        val updated = EmojiMemory.toned(tones.entries.joinToString(" ") { "${it.key}=${it.value}" }, base, variant)
        ownTones = EmojiMemory.tones(updated); prefs?.emojiTones = updated
    }

    /** Remembers the system keyboard's height when it lies within 160–520 dp. Changes of 2 dp or less are ignored. */
    internal fun keyboardSeen(height: Dp) {
        if (height !in Dp(160f)..Dp(520f)) return
        // This skips jitter. With 290 dp stored, 291.5 is ignored, while 293 is stored.
        if ((height - keyboardHeight).value in -2f..2f) return
        keyboardHeight = height
        // Truncated to whole dp: 300.7 is saved as 300 and restored as 300 next launch.
        prefs?.emojiKeyboardHeight = height.value.toInt()
    }
}
