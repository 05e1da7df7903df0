package com.zenmerex.app.core.model

/** The labels of a model's on/off thinking switch, for models without effort levels. */
class ReasoningSwitch(val onName: String, val summary: String)

/** The model's on/off thinking option ("thinking", or any yes/no option about reasoning); null when it has none. */
fun reasoningSwitch(m: ModelInfo?): ReasoningSwitch? {
    val o = m?.options?.firstOrNull { it.id == "thinking" || (it.type == "boolean" && "reason" in it.id) } ?: return null
    val on = o.choices.firstOrNull { it.value == "max" || it.value == "true" || it.value == "on" }
    return ReasoningSwitch(on?.name ?: o.name, on?.description ?: o.choices.firstNotNullOfOrNull { it.description } ?: "")
}
