/*
 * Reads one sphere's members for a lit area and records the answer under the sphere's key.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.memory.AreaLight
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun askLight(
    area: LitArea,
    sphere: AreaLight.Sphere,
    recipe: List<MemoryBlocks.Part>?,
    client: HappierClient,
    litState: MutableState<LitArea?>,
) {
    // An own area with a non-block sphere and no recipe fails without a request, and block spheres
    // get the recipe dropped.
    val answer = if (!area.own || sphere.block || recipe != null) {
        runCatching {
            MemoryBlocks.members(
                client, sphere.machineId, sphere.key, area.area,
                recipe.takeUnless { sphere.block },
            )
        }.let(AreaLight::answerOf)
    } else {
        AreaLight.Answer.Failed("состав области «${area.title}» не прочитался")
    }
    // A changed token or null state means the area was replaced, so the answer is dropped.
    val current = litState.value?.takeIf { it.token == area.token } ?: return
    litState.value = current.copy(answers = current.answers + (sphere.key to answer))
}
