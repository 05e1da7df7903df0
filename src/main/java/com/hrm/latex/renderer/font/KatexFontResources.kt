/*
 * Reads each KaTeX TTF listed in fontGroups through a replaceable byte reader, turns every file
 * into a font with its declared weight and style, and collects them into one Compose FontFamily
 * per group. The raw bytes are kept by file name so that selected ones can be passed on alongside
 * the families in a single LatexFontFamilies. Group keys and file names used in the final lookups
 * must match the tables exactly.
 */
@file:OptIn(InternalResourceApi::class)

package com.hrm.latex.renderer.font

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import com.hrm.latex.renderer.model.LatexFontFamilies
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.readResourceBytes

/**
 * Resource paths are this root plus the spec name plus ".ttf", so katex_ams_regular resolves to
 * the root followed by katex_ams_regular.ttf; the trailing slash keeps the two parts apart.
 */
const val KATEX_RESOURCE_ROOT: String = "composeResources/com.hrm.latex.fonts.katex.resources/font/"

/**
 * KaTeX font files grouped by the font family they belong to, in the order
 * the families are built.
 */
private val fontGroups = linkedMapOf(
    "main" to listOf(
        FontSpec("katex_main_regular"),
        FontSpec("katex_main_bold", weight = FontWeight.Bold),
        FontSpec("katex_main_italic", style = FontStyle.Italic),
        FontSpec("katex_main_bolditalic", weight = FontWeight.Bold, style = FontStyle.Italic),
    ),
    "math" to listOf(
        FontSpec("katex_math_italic", style = FontStyle.Italic),
        FontSpec("katex_math_bolditalic", weight = FontWeight.Bold, style = FontStyle.Italic),
    ),
    "ams" to listOf(FontSpec("katex_ams_regular")),
    "sansSerif" to listOf(
        FontSpec("katex_sansserif_regular"),
        FontSpec("katex_sansserif_bold", weight = FontWeight.Bold),
        FontSpec("katex_sansserif_italic", style = FontStyle.Italic),
    ),
    "monospace" to listOf(FontSpec("katex_typewriter_regular")),
    "caligraphic" to listOf(
        FontSpec("katex_caligraphic_regular"),
        FontSpec("katex_caligraphic_bold", weight = FontWeight.Bold),
    ),
    "fraktur" to listOf(
        FontSpec("katex_fraktur_regular"),
        FontSpec("katex_fraktur_bold", weight = FontWeight.Bold),
    ),
    "script" to listOf(FontSpec("katex_script_regular")),
    "size1" to listOf(FontSpec("katex_size1_regular")),
    "size2" to listOf(FontSpec("katex_size2_regular")),
    "size3" to listOf(FontSpec("katex_size3_regular")),
    "size4" to listOf(FontSpec("katex_size4_regular")),
)

/**
 * Loads every KaTeX font into its Compose [FontFamily] and also hands the raw
 * bytes of the main, math, AMS and size fonts to [LatexFontFamilies].
 */
suspend fun loadKatexFonts(
    readBytes: suspend (String) -> ByteArray = { resource -> readResourceBytes(resource) },
): LatexFontFamilies {
    // Both maps are filled in fontGroups order and are read only by key at the end.
    val familiesByGroup = linkedMapOf<String, FontFamily>()
    val bytesByResourceName = linkedMapOf<String, ByteArray>()

    // Files are read one at a time, group by group; if readBytes throws, the exception escapes and
    // no LatexFontFamilies is returned.
    fontGroups.forEach { (group, specs) ->
        val fonts = specs.map { spec ->
            val resource = KATEX_RESOURCE_ROOT + spec.name + ".ttf"
            val bytes = readBytes(resource)
            // Keyed by the bare spec name, not the full path, which is what the byte lookups at
            // the end expect; a repeated name would overwrite the earlier bytes.
            bytesByResourceName[spec.name] = bytes
            fontFromBytes(resource, bytes, spec.weight, spec.style)
        }
        familiesByGroup[group] = FontFamily(fonts)
    }

    // getValue throws NoSuchElementException for a missing key, so renaming a group or a file in
    // fontGroups without updating these lookups fails at load time rather than yielding null.
    return LatexFontFamilies(
        main = familiesByGroup.getValue("main"),
        math = familiesByGroup.getValue("math"),
        ams = familiesByGroup.getValue("ams"),
        sansSerif = familiesByGroup.getValue("sansSerif"),
        monospace = familiesByGroup.getValue("monospace"),
        caligraphic = familiesByGroup.getValue("caligraphic"),
        fraktur = familiesByGroup.getValue("fraktur"),
        script = familiesByGroup.getValue("script"),
        size1 = familiesByGroup.getValue("size1"),
        size2 = familiesByGroup.getValue("size2"),
        size3 = familiesByGroup.getValue("size3"),
        size4 = familiesByGroup.getValue("size4"),
        main_regular = bytesByResourceName.getValue("katex_main_regular"),
        math_italic = bytesByResourceName.getValue("katex_math_italic"),
        ams_regular = bytesByResourceName.getValue("katex_ams_regular"),
        size1_regular = bytesByResourceName.getValue("katex_size1_regular"),
        size2_regular = bytesByResourceName.getValue("katex_size2_regular"),
        size3_regular = bytesByResourceName.getValue("katex_size3_regular"),
        size4_regular = bytesByResourceName.getValue("katex_size4_regular"),
    )
}
