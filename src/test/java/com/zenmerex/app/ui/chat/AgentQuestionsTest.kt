/*
 * A unit test gives QuestionSpec.parseAll a JSON arguments object and checks the questions,
 * options and flags it yields.
 */
package com.zenmerex.app.ui.chat

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** An agent's questions become button choices: options in order, reported values, multi-select and typing only where allowed. */
class AgentQuestionsTest {
    @Test
    fun questionsTurnIntoButtonsWithTheirValues() {
        // The third question has no question text, and the result size of 2 shows it is dropped.
        // The description-only option is dropped as well.
        val args = Json.parseToJsonElement(
            """{"questions":[
                {"header":"Tests","question":"Run the tests?","options":["Yes",{"label":"No, skip","value":"no"},{"description":"lost"}]},
                {"question":"Which files?","options":[],"multiSelect":true},
                {"options":["orphan"]}
            ]}""",
        ).jsonObject
        val (first, second) = QuestionSpec.parseAll(args).also { assertEquals(2, it.size) }
        assertEquals("Run the tests?", first.key)
        // A bare string option serves as both label and value, while an object option supplies
        // each one.
        assertEquals(listOf("Yes" to "Yes", "No, skip" to "no"), first.options.map { it.label to it.value })
        assertFalse(first.allowsFreeform)
        assertTrue(second.multi)
        // The question with an empty options list allows typing, but the first question, which has
        // options, does not.
        assertTrue(second.allowsFreeform)
    }
}
