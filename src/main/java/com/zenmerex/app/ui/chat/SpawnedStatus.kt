package com.zenmerex.app.ui.chat

/** A spawned item's status text and its running, attention and failed flags. */
internal data class SpawnedStatus(
    val text: String,
    val running: Boolean,
    val attention: Boolean,
    val failed: Boolean,
)
