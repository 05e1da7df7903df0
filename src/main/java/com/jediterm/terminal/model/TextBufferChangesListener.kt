package com.jediterm.terminal.model

/**
 * Every method has an empty default body, so implementers override only the events they care
 * about.
 */
interface TextBufferChangesListener {
  /**
   * Called if lines were discarded from history
   * @param lines
   */
  fun linesDiscardedFromHistory(lines: List<TerminalLine>) {}

  fun historyCleared() {}

  fun widthResized() {}

  fun linesChanged(fromIndex: Int) {}
}
