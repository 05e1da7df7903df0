/*
 * Declares one lazily built FontResource per bundled KaTeX TrueType font as an extension on
 * Res.font, and registers all twenty of them by short name into a caller-supplied map. Each
 * property pairs an id of the form font:<name> with a single ResourceItem whose path is the shared
 * prefix plus font/<name>.ttf. The collector at the end reads every property, so one call
 * initialises all fonts together, and the allFontResources map in ActualResourceCollectors.kt is
 * the caller that does so.
 */
@file:OptIn(InternalResourceApi::class, ExperimentalResourceApi::class)

package com.hrm.latex.fonts.katex.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Root directory of this module's packaged resources; it must stay identical to the prefix written
 * out in Res.readBytes and Res.getUri. For example, Res.readBytes("font/katex_main_regular.ttf")
 * then reaches the same file as Res.font.katex_main_regular, namely
 * composeResources/com.hrm.latex.fonts.katex.resources/font/katex_main_regular.ttf.
 */
private const val MD: String = "composeResources/com.hrm.latex.fonts.katex.resources/"

/**
 * Built on first read and cached by the lazy delegate, which by default synchronises
 * initialisation across threads. The single item has an empty qualifier set, so this font has no
 * locale, theme or density alternatives. Every other property here has the same shape and differs
 * only in name and file.
 */
@ExperimentalResourceApi
public val Res.font.katex_ams_regular: FontResource by lazy { FontResource("font:katex_ams_regular", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/katex_ams_regular.ttf", -1, -1),
)) }

@ExperimentalResourceApi
public val Res.font.katex_caligraphic_bold: FontResource by lazy { FontResource("font:katex_caligraphic_bold", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/katex_caligraphic_bold.ttf", -1, -1),
)) }

@ExperimentalResourceApi
public val Res.font.katex_caligraphic_regular: FontResource by lazy { FontResource("font:katex_caligraphic_regular", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/katex_caligraphic_regular.ttf", -1, -1),
)) }

@ExperimentalResourceApi
public val Res.font.katex_fraktur_bold: FontResource by lazy { FontResource("font:katex_fraktur_bold", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/katex_fraktur_bold.ttf", -1, -1),
)) }

@ExperimentalResourceApi
public val Res.font.katex_fraktur_regular: FontResource by lazy { FontResource("font:katex_fraktur_regular", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/katex_fraktur_regular.ttf", -1, -1),
)) }

@ExperimentalResourceApi
public val Res.font.katex_main_bold: FontResource by lazy { FontResource("font:katex_main_bold", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/katex_main_bold.ttf", -1, -1),
)) }

@ExperimentalResourceApi
public val Res.font.katex_main_bolditalic: FontResource by lazy { FontResource("font:katex_main_bolditalic", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/katex_main_bolditalic.ttf", -1, -1),
)) }

@ExperimentalResourceApi
public val Res.font.katex_main_italic: FontResource by lazy { FontResource("font:katex_main_italic", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/katex_main_italic.ttf", -1, -1),
)) }

@ExperimentalResourceApi
public val Res.font.katex_main_regular: FontResource by lazy { FontResource("font:katex_main_regular", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/katex_main_regular.ttf", -1, -1),
)) }

@ExperimentalResourceApi
public val Res.font.katex_math_bolditalic: FontResource by lazy { FontResource("font:katex_math_bolditalic", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/katex_math_bolditalic.ttf", -1, -1),
)) }

@ExperimentalResourceApi
public val Res.font.katex_math_italic: FontResource by lazy { FontResource("font:katex_math_italic", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/katex_math_italic.ttf", -1, -1),
)) }

@ExperimentalResourceApi
public val Res.font.katex_sansserif_bold: FontResource by lazy { FontResource("font:katex_sansserif_bold", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/katex_sansserif_bold.ttf", -1, -1),
)) }

@ExperimentalResourceApi
public val Res.font.katex_sansserif_italic: FontResource by lazy { FontResource("font:katex_sansserif_italic", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/katex_sansserif_italic.ttf", -1, -1),
)) }

@ExperimentalResourceApi
public val Res.font.katex_sansserif_regular: FontResource by lazy { FontResource("font:katex_sansserif_regular", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/katex_sansserif_regular.ttf", -1, -1),
)) }

@ExperimentalResourceApi
public val Res.font.katex_script_regular: FontResource by lazy { FontResource("font:katex_script_regular", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/katex_script_regular.ttf", -1, -1),
)) }

/**
 * The size1 to size4 fonts follow one numbered naming pattern. Adding another means writing a new
 * property plus a matching put in the collector below, since the collector lists each font
 * explicitly.
 */
@ExperimentalResourceApi
public val Res.font.katex_size1_regular: FontResource by lazy { FontResource("font:katex_size1_regular", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/katex_size1_regular.ttf", -1, -1),
)) }

@ExperimentalResourceApi
public val Res.font.katex_size2_regular: FontResource by lazy { FontResource("font:katex_size2_regular", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/katex_size2_regular.ttf", -1, -1),
)) }

@ExperimentalResourceApi
public val Res.font.katex_size3_regular: FontResource by lazy { FontResource("font:katex_size3_regular", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/katex_size3_regular.ttf", -1, -1),
)) }

@ExperimentalResourceApi
public val Res.font.katex_size4_regular: FontResource by lazy { FontResource("font:katex_size4_regular", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/katex_size4_regular.ttf", -1, -1),
)) }

@ExperimentalResourceApi
public val Res.font.katex_typewriter_regular: FontResource by lazy { FontResource("font:katex_typewriter_regular", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}font/katex_typewriter_regular.ttf", -1, -1),
)) }

/**
 * Adds the twenty fonts under keys without the font: prefix used in their ids, so
 * katex_math_italic maps to the resource whose id is font:katex_math_italic. put overwrites on a
 * repeated key, so each name must stay unique. When the caller passes a mutableMapOf map, as
 * allFontResources does, iteration keeps this listed alphabetical order.
 */
@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  // Each right-hand side triggers that property's lazy initialisation, so the map holds the same
  // cached instances that callers get through Res.font.
  map.put("katex_ams_regular", Res.font.katex_ams_regular)
  map.put("katex_caligraphic_bold", Res.font.katex_caligraphic_bold)
  map.put("katex_caligraphic_regular", Res.font.katex_caligraphic_regular)
  map.put("katex_fraktur_bold", Res.font.katex_fraktur_bold)
  map.put("katex_fraktur_regular", Res.font.katex_fraktur_regular)
  map.put("katex_main_bold", Res.font.katex_main_bold)
  map.put("katex_main_bolditalic", Res.font.katex_main_bolditalic)
  map.put("katex_main_italic", Res.font.katex_main_italic)
  map.put("katex_main_regular", Res.font.katex_main_regular)
  map.put("katex_math_bolditalic", Res.font.katex_math_bolditalic)
  map.put("katex_math_italic", Res.font.katex_math_italic)
  map.put("katex_sansserif_bold", Res.font.katex_sansserif_bold)
  map.put("katex_sansserif_italic", Res.font.katex_sansserif_italic)
  map.put("katex_sansserif_regular", Res.font.katex_sansserif_regular)
  map.put("katex_script_regular", Res.font.katex_script_regular)
  map.put("katex_size1_regular", Res.font.katex_size1_regular)
  map.put("katex_size2_regular", Res.font.katex_size2_regular)
  map.put("katex_size3_regular", Res.font.katex_size3_regular)
  map.put("katex_size4_regular", Res.font.katex_size4_regular)
  map.put("katex_typewriter_regular", Res.font.katex_typewriter_regular)
}
