/*
 * Holds one request for a system lens: the spheres asked, their answers by key, and a token taken
 * from the shared nextLitToken counter. Each default construction advances that counter, while
 * copy keeps the existing token.
 */
package com.zenmerex.app.ui.memory

import com.zenmerex.app.core.memory.AreaLight
import com.zenmerex.app.core.memory.SphereLenses

/** Просьба пользователя о системной линзе; [note] — причины по ответам, null пока ответили не все сферы. */
internal data class LensAsk(
    val lens: SphereLenses.Lens,
    val query: String = "",
    val asked: List<AreaLight.Sphere> = emptyList(),
    val views: Map<String, SphereLenses.View> = emptyMap(),
    val answers: Map<String, AreaLight.Answer> = emptyMap(),
    val token: Long = nextLitToken++,
    val noteRead: Boolean = false,
) {
    val note: String?
        get() = if (noteRead || asked.any { it.key !in answers }) {
            null
        } else {
            AreaLight.reasons(
                asked, answers, "линзы",
            ).ifEmpty { null }?.joinToString("\n")
        }
}
