/*
 * Pairs an assistant's name, which shortcut sync compares against labels, with an optional pack.
 */
package com.zenmerex.app.notify

data class AssistantVoice(val name: String, val pack: String?)
