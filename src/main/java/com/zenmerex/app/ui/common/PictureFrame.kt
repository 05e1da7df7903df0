/*
 * Names four picture frame kinds: Phone, Tile, Circle and Screen.
 */
package com.zenmerex.app.ui.common

enum class PictureFrame { Phone, Tile, Circle, Screen }
