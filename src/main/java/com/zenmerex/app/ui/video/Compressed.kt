package com.zenmerex.app.ui.video

/**
 * Итог сжатия видео: сделано, недоступно здесь или не удалось.
 */
internal enum class Compressed { Made, NotHere, Failed }
