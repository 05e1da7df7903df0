/*
 * Builds the callback that puts a picked member into the mention being typed, reports the new
 * field value and keeps focus in the field.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue

import com.zenmerex.app.core.people.Mentions
import com.zenmerex.app.core.people.People

internal fun ColumnScope.mentionPicker(
    typingMention: Mentions.Typing?,
    onValue: (TextFieldValue) -> Unit,
    latestValue: State<TextFieldValue>,
    field: FocusRequester
) = { m: People.Member ->
    val t = typingMention
    if (t != null) {
        // Reads latestValue at pick time, not when the callback was built, so the insert sees the
        // current text.
        val v = Mentions.insert(latestValue.value, t, m)
        onValue(v)
        field.requestFocus()   // keep focus in the field after the pick
    }
}
