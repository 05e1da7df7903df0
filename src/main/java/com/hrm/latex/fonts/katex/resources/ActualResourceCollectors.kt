/*
 * Exposes name-keyed lookup maps for each resource kind of Res. Only the font map gets entries,
 * filled once on first access by the common font collector. The drawable, string, string-array and
 * plural maps stay permanently empty.
 */
@file:OptIn(InternalResourceApi::class)

package com.hrm.latex.fonts.katex.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@ExperimentalResourceApi
public val Res.allDrawableResources: Map<String, DrawableResource> by lazy { mutableMapOf() }

@ExperimentalResourceApi
public val Res.allStringResources: Map<String, StringResource> by lazy { mutableMapOf() }

@ExperimentalResourceApi
public val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy { mutableMapOf() }

@ExperimentalResourceApi
public val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy { mutableMapOf() }

/**
 * Reading this forces every registered font property to initialise in one pass, and later reads
 * return the same already-filled map.
 */
@ExperimentalResourceApi
public val Res.allFontResources: Map<String, FontResource> by lazy {
    val map = mutableMapOf<String, FontResource>()
    _collectCommonMainFont0Resources(map)
    map
}
