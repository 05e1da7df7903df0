package com.zenmerex.app.ui.theme

/** A brand's accent (ARGB) for light and dark, its hover shades and the ink drawn on it. */
data class BrandPalette(
    val id: String,
    val name: String,
    val light: Long,
    val dark: Long,
    val lightHover: Long,
    val darkHover: Long,
    val onLight: Long,
    val onDark: Long,
) {
    companion object {
        /** The primary/secondary/tertiary form of [CrmPalettes]: accent, hover shade, ink on the accent. */
        operator fun invoke(
            id: String, name: String, primaryLight: Long, primaryDark: Long,
            secondaryLight: Long, secondaryDark: Long, tertiaryLight: Long, tertiaryDark: Long,
        ) = BrandPalette(id, name, primaryLight, primaryDark, secondaryLight, secondaryDark, tertiaryLight, tertiaryDark)
    }
}
