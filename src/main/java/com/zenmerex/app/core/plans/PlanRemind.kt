/*
 * Value pairing a chat with a machine; before and after default to null.
 */
package com.zenmerex.app.core.plans

data class PlanRemind(
    val chat: String,
    val machine: String,
    val before: Int? = null,
    val after: Boolean? = null,
)
