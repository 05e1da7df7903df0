/*
 * Always throws UnsupportedOperationException instead of returning an EditAnswer for the given
 * edit.
 */
package com.zenmerex.app.core.people

internal suspend fun editNotSent(edit: MessageChanges.Edit): MessageChanges.EditAnswer = throw UnsupportedOperationException("edits are not sent here")
