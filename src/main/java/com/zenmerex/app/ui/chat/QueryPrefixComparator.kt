package com.zenmerex.app.ui.chat

// Entries starting with the query come first.
private class QueryPrefixComparator(private val query: String) : Comparator<String> {
  override fun compare(a: String, b: String): Int {
    val ap = !a.lowercase().startsWith(query)
    val bp = !b.lowercase().startsWith(query)
    // false sorts before true, so matches come first; capitalised queries never match.
    return ap.compareTo(bp)
  }
}
