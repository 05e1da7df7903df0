package com.zenmerex.app.ui.video

/**
 * Итог сжатия видео: сделано, недоступно здесь или не удалось.
 */
enum class Compressed { Made, NotHere, Failed }
