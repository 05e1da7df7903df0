/*
 * Holds a recipient's id, machine and path; equality compares all three.
 */
package com.zenmerex.app.ui.chat

internal data class NewRecipient(val id: String, val machine: String, val path: String)
