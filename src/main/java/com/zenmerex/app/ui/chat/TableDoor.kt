package com.zenmerex.app.ui.chat

/** Holds a replaceable [enter] callback. */
class TableDoor {
    /** The default does nothing and returns false. */
    var enter: (fromHardware: Boolean) -> Boolean = { false }
}
