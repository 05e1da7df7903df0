package com.zenmerex.app.core.phone

/** Undo options for a phone action. */
enum class PhoneUndo { Cancel, OpenAlarms, OpenTimers }
