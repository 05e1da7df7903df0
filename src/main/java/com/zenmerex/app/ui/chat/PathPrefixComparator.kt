package com.zenmerex.app.ui.chat

// Paths whose last segment starts with the query come first.
private class PathPrefixComparator(private val query: String) : Comparator<String> {
  override fun compare(a: String, b: String): Int {
    // With query "ma", "src/Main.kt" matches but "main/x.kt" does not.
    val ap = !a.substringAfterLast('/').lowercase().startsWith(query)
    val bp = !b.substringAfterLast('/').lowercase().startsWith(query)
    return ap.compareTo(bp)
  }
}
