/*
 * Three independent forwarding flags, each off by default.
 */
package com.zenmerex.app.core.model

data class ForwardOptions(val hideSender: Boolean = false, val hideCaptions: Boolean = false, val wrapInAgentTask: Boolean = false)
