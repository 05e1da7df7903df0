package com.zenmerex.app.ui.notes

import androidx.compose.ui.text.input.TextFieldValue

import com.zenmerex.app.ui.chat.MarkdownInput

/** The heading stepper of the given input, as a function. */
internal fun cycleHeadingOf(input: MarkdownInput): (TextFieldValue) -> TextFieldValue =
    input::cycleHeading
