package com.zenmerex.app.ui.term

/** Effect that reports the grid size. */
internal class ReportTerminalSize(
    private val onSize: (cols: Int, rows: Int) -> Unit,
    private val cols: Int,
    private val rows: Int,
) {
    /**
     * Passes the column and row counts given at construction.
     */
    suspend fun run() { onSize(cols, rows) }
}
