/*
 * Keeps the people chat screen's view state in one object, with every property backed by Compose
 * snapshot state so that composables reading a field recompose when it is assigned. There are no
 * methods, so callers read and write the fields directly and no call order applies. Every nullable
 * field starts null, every flag starts false and the Long counters start at zero.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.Reaction
import com.zenmerex.app.core.people.People
import com.zenmerex.app.ui.video.RecordTrouble

internal class PeopleChatUi {
    var dropping by mutableStateOf<PeopleOutbox.Outgoing?>(null)
    var droppingUnsent by mutableStateOf<PeopleOutbox.Outgoing?>(null)
    var freshTarget by mutableStateOf<Long?>(null)
    var unreadAfter by mutableStateOf<Long?>(null)
    var cursorTaken by mutableStateOf(false)
    var membersOpen by mutableStateOf(false)
    var cardOf by mutableStateOf<String?>(null)
    var personOpen by mutableStateOf(false)
    var typingSentAt by mutableStateOf(0L)
    /**
     * The value is a read-only set, so a change must assign a new set to this field for readers to
     * be notified.
     */
    var belowSeqs by mutableStateOf(emptySet<Long>())
    var seenUpTo by mutableStateOf(0L)
    var notice by mutableStateOf<String?>(null)
    var recordNote by mutableStateOf<RecordTrouble?>(null)
    var askingKeptDrop by mutableStateOf<Pair<String, Long>?>(null)
    var info by mutableStateOf<String?>(null)
    var highlight by mutableStateOf<String?>(null)
    var forwarding by mutableStateOf<ForwardRef?>(null)
    /** Null means no selection is in progress. */
    var selecting by mutableStateOf<Set<String>?>(null)
    var ready by mutableStateOf(false)
    var deleting by mutableStateOf<People.Message?>(null)
    var editing by mutableStateOf<People.Message?>(null)
    var stashed by mutableStateOf<TextFieldValue?>(null)
    var readersOf by mutableStateOf<People.Message?>(null)
    var reactorsOf by mutableStateOf<List<Reaction>?>(null)
    var placed by mutableStateOf(false)
    var touched by mutableStateOf(false)
    var knownSeq by mutableStateOf<Long?>(null)
    var readSent by mutableStateOf(0L)
    var picked by mutableStateOf<String?>(null)
    /** The files asked to be saved, each kept by its [SaveChatFile] until it is done. */
    val saving = mutableStateListOf<PeopleSave>()
    /**
     * Nullable Boolean, so null is a third state kept apart from true and false.
     */
    var muteWanted by mutableStateOf<Boolean?>(null)
    var muteWriting by mutableStateOf(false)
    var freshWords by mutableStateOf<TextRange?>(null)
}
