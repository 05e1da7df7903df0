// Stand-in for JediTerm's hyperlinks.LinkResult (not served here): only the type that the
// first commit's AsyncHyperlinkFilter names; the links a filter found in one line.
package com.jediterm.terminal.model.hyperlinks

class LinkResult(val links: List<IntRange>)
