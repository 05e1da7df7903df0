package com.zenmerex.app.core.model

/** A measured fill of a model's context window: the tokens in use and the
 *  window size, when it is known. */
data class ContextMeasure(val tokens: Long, val window: Long?)
