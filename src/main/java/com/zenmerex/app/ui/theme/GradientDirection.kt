/*
 * Three gradient directions, each carrying a Russian title string.
 */
package com.zenmerex.app.ui.theme

/** Направление градиента. */
enum class GradientDirection(val title: String) {
    Horizontal("По ширине"),
    Vertical("По высоте"),
    Diagonal("По диагонали"),
}
