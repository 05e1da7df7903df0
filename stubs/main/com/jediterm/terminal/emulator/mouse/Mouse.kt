// Stand-in for JediTerm's mouse modes and report formats (not served here): what the emulator
// hands to TerminalDisplay when a program turns mouse reporting on (DECSET 1000/1002/1003, 1006).
package com.jediterm.terminal.emulator.mouse

enum class MouseMode { MOUSE_REPORTING_NONE, MOUSE_REPORTING_NORMAL, MOUSE_REPORTING_BUTTON_MOTION, MOUSE_REPORTING_ALL_MOTION }

enum class MouseFormat { MOUSE_FORMAT_XTERM, MOUSE_FORMAT_SGR }
