/*
 * Always throws UnsupportedOperationException; parent and text are ignored and no changes are
 * returned.
 */
package com.zenmerex.app.core.people

internal suspend fun deletedForGood(parent: String, text: String): List<MessageChanges.Change> = throw UnsupportedOperationException("nothing is deleted for good here")
