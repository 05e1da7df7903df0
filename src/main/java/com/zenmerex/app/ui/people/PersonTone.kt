/*
 * Holds a person's color in two forms, one for light and one for dark.
 */
package com.zenmerex.app.ui.people

import androidx.compose.ui.graphics.Color

class PersonTone(val light: Color, val dark: Color)
