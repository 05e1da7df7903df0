package com.zenmerex.app.ui.chat

/**
 * Platform services the chat composables need: pickers, camera, microphone,
 * clipboard, export and the overlay permission.
 */
interface ChatPlatform {
    // ── photo/file ingest ──────────────────────────────────────────────
    fun pickFiles()

    fun pickPhotos()

    // ── capture ────────────────────────────────────────────────────────
    val hasCamera: Boolean

    /**
     * Has no default body, so every implementation must supply it even when hasCamera is false.
     */
    fun takePhoto()

    /**
     * No-op by default, so platforms without this control can ignore it.
     */
    fun keepScreenOn(on: Boolean) {}

    // ── voice ──────────────────────────────────────────────────────────
    fun startMic()

    /** Runs [then] once the microphone may be used; by default right away. */
    fun withMicrophone(then: () -> Unit) {
        // Runs then synchronously, without asking for any permission. Overrides decide whether and
        // when to call it.
        then()
    }

    // ── files / drag & drop / clipboard ────────────────────────────────
    fun pasteFile()

    // ── composer text ──────────────────────────────────────────────────
    /** `true` if something from the clipboard was pasted. */
    fun pasteFromClipboard(): Boolean

    /** Picks a voice file and hands its name and bytes to [onPicked]; no-op by default. */
    fun pickVoiceFile(onPicked: (String, ByteArray) -> Unit) {}

    // ── transcript ─────────────────────────────────────────────────────
    /** Save transcript markdown. */
    fun saveExport(name: String, markdown: String)

    fun shareExport(name: String, title: String, markdown: String)

    /**
     * Reported separately from shareExport, which every implementation must still provide.
     */
    val canShareExport: Boolean

    // ── overlay ────────────────────────────────────────────────────────
    /** `null` by default, when there is no overlay permission to report. */
    fun overlayAllowed(): Boolean? = null

    /** Asks for the screen-overlay permission; no-op by default. */
    fun askOverlay() {}

    // ── copy (chat bubbles) ────────────────────────────────────────────
    /** Puts text on the clipboard. */
    fun copyText(label: String, text: String)
}
