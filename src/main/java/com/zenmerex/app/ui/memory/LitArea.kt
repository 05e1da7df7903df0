/*
 * Records one request to highlight a topic, with the spheres asked, their answers and an optional
 * recipe. marks and note are recomputed from AreaLight on every read.
 */
package com.zenmerex.app.ui.memory

import com.zenmerex.app.core.memory.AreaLight
import com.zenmerex.app.core.memory.MemoryBlocks

/** Просьба пользователя подсветить тему [area]; [token] уникален. */
internal data class LitArea(
    val area: String,
    val title: String,
    val own: Boolean,
    val asked: List<AreaLight.Sphere> = emptyList(),
    val answers: Map<String, AreaLight.Answer> = emptyMap(),
    val recipe: List<MemoryBlocks.Part>? = null,
    val token: Long = nextLitToken++,
    val noteRead: Boolean = false,
) {
    val marks: Map<String, Set<String>>
        get() = AreaLight.marks(answers)

    /**
     * copy(noteRead = true) hides the note but keeps the same token.
     */
    val note: String?
        get() = if (noteRead) null else AreaLight.note(title, asked, answers)
}
