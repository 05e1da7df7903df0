package com.zenmerex.app.ui.chat

import androidx.compose.ui.layout.LayoutCoordinates

/** Хранит координаты узла в [at]. */
internal class NodePlace {
    /**
     * Stays null until coordinates are recorded, so readers must handle the unset case.
     */
    var at: LayoutCoordinates? = null
}
