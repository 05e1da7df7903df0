/*
 * Holds one emoji reaction with its author `by`, an optional name, a `mine` flag and a `key`.
 */
package com.zenmerex.app.core.model

data class Reaction(
    val emoji: String,
    val by: String,
    val name: String?,
    val mine: Boolean,
    val key: String,
)
