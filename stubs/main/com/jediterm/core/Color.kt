// Stand-in for JediTerm's core.Color (not served here): an RGB colour, as TermColors reads it.
package com.jediterm.core

data class Color(val red: Int, val green: Int, val blue: Int)
