package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * One question the agent asked us: the prompt, an optional short `header`, the predefined
 * [options] (label/value/description, in the order the agent gave them), whether several may be
 * chosen at once ([multi], a `multiSelect`/`multiple` flag), and whether the user may also
 * [allowsFreeform] type a reply (a `freeform` value that is neither `false` nor null, or whenever
 * no usable options were given). [key] is what to report the picks under: the prompt when present,
 * else the header.
 */
data class QuestionSpec(
    val header: String?,
    val question: String?,
    val key: String,
    val options: List<Option>,
    val multi: Boolean,
    val allowsFreeform: Boolean,
    val placeholder: String?,
) {
    /** One predefined choice: the visible [label], the [value] reported back, and an optional [description]. */
    data class Option(val label: String, val value: String, val description: String?)

    companion object {
        /** Parses every question object in the `questions` array, payload order kept; malformed entries skipped. */
        fun parseAll(arguments: JsonObject): List<QuestionSpec> =
            (arguments["questions"].getArr() ?: emptyList()).mapNotNull { parse(it) }

        private fun String?.nonBlank(): String? = takeUnless { it.isNullOrBlank() }

        /**
         * Reads one question. The shape: `{ header?, question, options: [{label?, value?, choice?, description?}, …],
         * multiSelect?, multiple?, freeform?: {placeholder?} | false }`. A string option is treated as its
         * own label/value; an object option needs a value/choice/label to identify it. Returns null when
         * there's neither a question nor a header.
         */
        private fun parse(q: JsonElement): QuestionSpec? {
            val question = q["question"].getStr().nonBlank()
            val header = q["header"].getStr().nonBlank()
            // Without a prompt or header there is nothing to report picks under, so the whole
            // entry is skipped.
            val key = question ?: header ?: return null
            val options = (q["options"].getArr() ?: emptyList()).mapNotNull { o ->
                if (o is JsonPrimitive) {
                    // Blank strings are dropped, and "Yes" becomes Option("Yes", "Yes", null).
                    o.content.takeIf { it.isNotBlank() }?.let { Option(it, it, null) }
                } else {
                    // The reported value prefers value, then choice, then label. An object with
                    // none of these non-blank is skipped, and its label falls back to the value.
                    val v = o["value"].getStr().nonBlank() ?: o["choice"].getStr().nonBlank() ?: o["label"].getStr().nonBlank()
                        ?: return@mapNotNull null
                    Option(o["label"].getStr().nonBlank() ?: v, v, o["description"].getStr().nonBlank())
                }
            }
            val freeformEl = q["freeform"]
            // An absent, null or false freeform disables typing unless every option was dropped,
            // since typing is then the only way to answer.
            val allowsFreeform = (freeformEl != null && freeformEl.getBool() != false && freeformEl !is JsonNull) || options.isEmpty()
            // Either flag name turns on multi-select, and anything other than true leaves it off.
            val multi = q["multiSelect"].getBool() == true || q["multiple"].getBool() == true
            return QuestionSpec(header, question, key, options, multi, allowsFreeform, freeformEl["placeholder"].getStr().nonBlank())
        }
    }
}
