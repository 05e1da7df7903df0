package com.zenmerex.app.ui.memory

import com.zenmerex.app.core.memory.MemoryBlocks

/** Подписи блока памяти в списке «Воспоминания». */
internal object BlockLabels {
    /** Кто читает блок: число читателей или «никто не читает». */
    fun statusLabel(block: MemoryBlocks.Block): String =
        if (block.readers.isEmpty()) "никто не читает" else "читают: ${block.readers.size}"

    /** Название блока для строки: с заглавной буквы. */
    fun displayTitle(title: String): String = title.replaceFirstChar { it.uppercase() }

    /** «n энграмм» блока. */
    fun metaLine(block: MemoryBlocks.Block): String = "${block.entities} ${Connectome3d.engrams(block.entities)}"
}

/** Блок наполняется сам (автосбор каждую ночь). */
internal val MemoryBlocks.Block.live: Boolean get() = auto
