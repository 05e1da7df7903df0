package com.zenmerex.app.ui.chat

/** Table column alignment. */
enum class CellAlign { Start, Center, End }
