package com.zenmerex.app.ui.chat

/**
 * One taken screen reading.
 *   - [jpeg]: the main picture.
 *   - [note]: an optional note, or null.
 *   - [what]: an optional description, or null.
 *   - [more]: further pictures; empty by default.
 */
class WholeShot(
    val jpeg: ByteArray,
    val note: String? = null,
    val what: String? = null,
    val more: List<ByteArray> = emptyList(),
) {
    /** The main picture followed by the rest. */
    val pictures: List<ByteArray> get() = listOf(jpeg) + more
}
