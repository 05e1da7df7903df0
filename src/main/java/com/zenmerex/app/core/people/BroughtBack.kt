/*
 * Always throws UnsupportedOperationException, so callers never receive a change list from it.
 */
package com.zenmerex.app.core.people

internal suspend fun broughtBack(parent: String, text: String): List<MessageChanges.Change> = throw UnsupportedOperationException("nothing is brought back here")
