package com.zenmerex.app.core.model

/** One choice of a model option. */
data class ModelOptionChoice(
    val value: String,
    val name: String,
    val description: String?,
)
