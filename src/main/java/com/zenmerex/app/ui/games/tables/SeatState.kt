package com.zenmerex.app.ui.games.tables

/**
 * How the playing seat stands.
 */
enum class SeatState { Thinking, Long, NoMove, Away }
