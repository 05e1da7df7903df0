/*
 * Asynchronous hyperlink filter contract: given a line's text, it completes a future with a
 * LinkResult.
 */
package com.jediterm.terminal.model.hyperlinks

import java.util.concurrent.CompletableFuture

interface AsyncHyperlinkFilter {
  interface LineInfo {
    val line: String
  }

  fun apply(lineInfo: LineInfo): CompletableFuture<LinkResult>
}
