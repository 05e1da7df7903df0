package com.zenmerex.app.ui.chat

/** What the picker is choosing, and what to do with the picks. [max] (default unbounded)
 *  caps the total picks; [note] is an optional line of text for the picker; [link] is an
 *  optional extra action besides [action]. [recent] is the last chat names the person
 *  shared. */
internal class ForwardPick(
    val title: String,
    val action: String,
    val groups: Set<Int> = setOf(0, 1),
    val max: Int = Int.MAX_VALUE,
    val note: String? = null,
    val link: Triple<String, String, () -> Unit>? = null,
    val recent: List<String> = emptyList(),
    val onPick: (List<Picked>) -> Unit,
)
