package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

// Skills whose name starts with the query come first.
private class SkillPrefixComparator(private val query: String) : Comparator<HappierClient.Skill> {
  override fun compare(a: HappierClient.Skill, b: HappierClient.Skill): Int {
    // Only the lowercased name is compared; the query must already be lowercase; ties return 0.
    val ap = !a.name.lowercase().startsWith(query)
    val bp = !b.name.lowercase().startsWith(query)
    return ap.compareTo(bp)
  }
}
