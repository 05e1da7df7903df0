/*
 * Checks that RichCopy.toHtml keeps $…$ formulas out of emphasis parsing and leaves dollars inside
 * inline code as plain text.
 */
package com.zenmerex.app.core.text

import org.junit.Assert.assertEquals
import org.junit.Test

class RichCopyTest {
    @Test
    fun formulasSurviveTheMarkdownAndCodeKeepsItsDollars() {
        assertEquals(
            "<p>Площадь \$x_1 * y_2\$ и <em>курсив</em>, <code>\$5 и \$6</code></p>",
            RichCopy.toHtml("Площадь \$x_1 * y_2\$ и *курсив*, `\$5 и \$6`"),
        )
    }
}
