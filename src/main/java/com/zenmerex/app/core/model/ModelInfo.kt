package com.zenmerex.app.core.model

/** A model the server exposes, plus its available tuning options. */
data class ModelInfo(
    val id: String,
    val name: String,
    val description: String?,
    val options: List<ModelOption>,
    /** The model's context window in tokens. */
    val contextWindow: Long? = null,
    /** The concrete model ID this model resolves to. */
    val resolvedModelId: String? = null,
) {
    /** The `reasoning_effort` option, when the model exposes one. */
    val effortOption: ModelOption? get() = options.find { it.id == "reasoning_effort" }
}
