/*
 * Returns true for every edited value without reading it, so each one counts as accepted.
 */
package com.zenmerex.app.core.people

internal suspend fun editedAccepted(edited: MessageChanges.Edited): Boolean = true
