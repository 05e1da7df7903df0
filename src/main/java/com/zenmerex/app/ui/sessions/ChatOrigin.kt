/*
 * Pairs a text string with a live flag; equality compares both fields.
 */
package com.zenmerex.app.ui.sessions

data class ChatOrigin(val text: String, val live: Boolean)
