package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.people.PeopleKeys

// Builds a [TrustSnapshot] of the given transcript rows for one chat.
internal suspend fun trustSnapshotOf(
    rows: List<RawMessage>,
    directory: PeopleKeys.Directory,
    chatId: String
): TrustSnapshot = TrustSnapshot.of(rows, directory, chatId)
