package com.zenmerex.app.core.model

/** A tunable option on a model, with its choices. */
data class ModelOption(
    val id: String,
    val name: String,
    val type: String,
    val currentValue: String?,
    val choices: List<ModelOptionChoice>,
)
