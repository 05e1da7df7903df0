package com.zenmerex.app.core.kv

/** Three-way merge for text blobs: if only one side changed, that side wins; if both changed,
 *  the text mine added past [base] is appended to theirs. */
fun mergeText(base: String?, mine: String?, theirs: String?): String? = when {
  mine == base -> theirs   // only theirs moved
  theirs == base -> mine   // only mine moved
  else -> {     // diverged on both sides: mine's unique tail (what it added past the shared base) rides theirs
    val tail = (mine ?: "").removePrefix(base ?: "").trim().takeIf(String::isNotEmpty)
    listOfNotNull(theirs?.trimEnd(), tail).joinToString("\n\n")
  }
}
