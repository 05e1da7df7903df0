package com.zenmerex.app.core.term

/** Keys the terminal view can emit bytes for. */
enum class TermKey { Esc, Tab, Enter, Backspace, Up, Down, Left, Right, Home, End, PageUp, PageDown, Delete, CtrlC, CtrlD, CtrlZ }
