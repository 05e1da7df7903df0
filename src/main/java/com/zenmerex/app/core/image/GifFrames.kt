package com.zenmerex.app.core.image

import kotlin.math.max

/**
 * A decoded GIF, kept as every frame rather than the first one. Each frame is the logical screen
 * after compositing that image onto it, subsampled to fit the size and pixel budget.
 */
class GifFrames(
    /** The size of every frame after scaling. */
    val width: Int,
    val height: Int,
    val frames: List<Pixels>,
    /** Per-frame delay in ms, `size == frames.size`; delays under [MIN_DELAY_MS] become 100. */
    val delaysMs: List<Int>,
) {
    val animated: Boolean get() = frames.size > 1

    companion object {
        // One GIF89a structure, walked once. Every extension but the one GCE that carries timing
        // and transparency is skipped wholesale. `null` when the file is not a readable GIF or
        // yields no frame; a truncated file keeps the frames read before the cut.
        fun decode(
            bytes: ByteArray,
            maxSide: Int = 480,
            budgetPixels: Int = BUDGET_PIXELS,
        ): GifFrames? = try {
            // Any failure while reading, including the IllegalStateExceptions thrown for a bad
            // header or LZW size, yields null.
            Reader(bytes).read(maxSide, budgetPixels)
        } catch (_: Throwable) {
            null
        }?.takeIf { it.frames.isNotEmpty() }

        /** True for bytes that start with the "GIF" signature. */
        fun isGif(bytes: ByteArray): Boolean =
            bytes.size >= 6 && bytes[0] == 'G'.code.toByte() && bytes[1] == 'I'.code.toByte() &&
                bytes[2] == 'F'.code.toByte()

        /** Default pixel budget over all kept frames together. */
        const val BUDGET_PIXELS = 8_000_000

        /** Upper bound on frames decoded, so an unbounded decode of a hostile file cannot run away. */
        const val MAX_FRAMES = 240

        /** Largest logical screen, in pixels, that is decoded at all. */
        const val MAX_CANVAS_PIXELS = 2_500_000L

        /**
         * Delays below this are replaced with 100 ms rather than clamped up to it.
         */
        private const val MIN_DELAY_MS = 20
    }

    private class Reader(private val b: ByteArray) {
        /**
         * Reading starts at offset 6, directly at the logical screen width.
         */
        private var p = 6 // past the GIF87a / GIF89a signature the isGif gate already checked

        private fun u8(): Int {
            // Running off the end throws IndexOutOfBoundsException, which the readers treat as
            // truncation and keep what was read.
            if (p >= b.size) throw IndexOutOfBoundsException()
            return b[p++].toInt() and 0xff
        }

        private fun u16(): Int {
            val lo = u8(); val hi = u8()
            // Little-endian, so bytes 0x10 0x02 read as 0x0210 = 528.
            return (hi shl 8) or lo
        }

        /** Length-prefixed sub-blocks run until a zero-length terminator; used to step over blocks
         *  wholesale. */
        private fun skipBlocks() {
            while (true) {
                val n = u8()
                if (n == 0) return
                // This can move p past the end; the next u8 then throws.
                p += n
            }
        }

        /**
         * Each entry is three bytes of RGB, stored as fully opaque ARGB.
         */
        private fun table(size: Int): IntArray = IntArray(size) {
            val r = u8(); val g = u8(); val bl = u8()
            (0xff shl 24) or (r shl 16) or (g shl 8) or bl
        }

        fun read(maxSide: Int, budget: Int): GifFrames {
            if (!GifFrames.isGif(b)) throw IllegalStateException("not a GIF")
            val sw = u16(); val sh = u16()
            // The multiply is done in Long so a huge width times height cannot overflow before the
            // bound check.
            if (sw <= 0 || sh <= 0 || sw.toLong() * sh > GifFrames.MAX_CANVAS_PIXELS) throw IllegalStateException("size")
            val packed = u8()
            u8()
            u8() // background, aspect: unused
            // Low three bits n give 2^(n+1) entries, so 7 means 256 colours and 768 bytes.
            val global = if (packed and 0x80 != 0) table(1 shl ((packed and 7) + 1)) else null

            val afterHeader = p
            val canvasColors = IntArray(sw * sh)
            val out = ArrayList<Pixels>()
            val delays = ArrayList<Int>()
            // The frame count the budget is spread over.
            val wantFrames = countFrames().coerceIn(1, GifFrames.MAX_FRAMES)
            // countFrames moved p, so it is reset to just after the header.
            p = afterHeader

            // Step down until the side fits and all frames together fit the pixel budget.
            var step = 1
            // A 1000x600 screen with maxSide 480 gets step 3, since 1000/2 = 500 is still too wide
            // and 1000/3 = 333 fits.
            while (max(sw, sh) / step > maxSide) step++
            var childW = (sw / step); var childH = (sh / step)
            // Step stops growing at 64 even if the budget is still exceeded; later frames are then
            // refused one by one.
            while (childW.toLong() * childH * wantFrames > budget && step < 64) {
                step++; childW = sw / step; childH = sh / step
            }
            // Integer division can give 0 for a narrow screen, so each side is at least 1.
            childW = max(1, childW); childH = max(1, childH)

            // Graphic control state for the next image.
            var transparentIndex = -1
            var delay = 100
            var disposal = 0

            outer@ while (p < b.size && out.size < GifFrames.MAX_FRAMES) {
                var handled = true
                try {
                    when (u8()) {
                        0x21 -> {
                            val label = u8()
                            // Graphic control block: bit 0 flags transparency, bits 2 to 4 give
                            // disposal, and the delay is in hundredths of a second, so 5 becomes
                            // 50 ms.
                            if (label == 0xF9) {
                                val size = u8()
                                if (size >= 4) {
                                    val f = u8()
                                    disposal = (f shr 2) and 7
                                    delay = u16() * 10
                                    transparentIndex = u8()
                                    if (f and 1 == 0) transparentIndex = -1
                                    // Bytes beyond the four known fields of a larger block are
                                    // skipped.
                                    p += size - 4
                                } else {
                                    p += size
                                }
                                // A zero size byte was itself the terminator, so there are no
                                // further sub-blocks to skip.
                                if (size != 0) skipBlocks()
                            } else {
                                skipBlocks()
                            }
                        }
                        0x3B -> break@outer // trailer
                        0x2C -> {
                            val x = u16(); val y = u16(); val fw = u16(); val fh = u16()
                            if (fw <= 0 || fh <= 0 || x + fw > sw || y + fh > sh) {
                                // A frame that spills off the canvas is corrupt; draw nothing rather
                                // than guess where it was meant to go.
                                break@outer
                            }
                            // One more kept frame must still fit the pixel budget.
                            if (childH * (childW.toLong() * (out.size + 1)) > budget) break@outer
                            val img = u8()
                            val local = if (img and 0x80 != 0) table(1 shl ((img and 7) + 1)) else global
                            val interlaced = img and 0x40 != 0
                            val indices = lzw(fw * fh)
                            // Disposal 3 restores the canvas as it was before this frame, so it is
                            // copied before drawing.
                            val keepFrom = if (disposal == 3) canvasColors.copyOf() else null
                            try {
                                // Without any colour table, every index draws opaque black
                                // (0xFF000000).
                                draw(canvasColors, sw, sh, indices, local ?: IntArray(256) { -16777216 },
                                    x, y, fw, fh, transparentIndex, interlaced)
                                // The frame is captured before disposal changes the canvas.
                                out.add(scaled(canvasColors, sw, sh, step, childW, childH))
                                delays.add(if (delay >= MIN_DELAY_MS) delay else 100)
                                when (disposal) {
                                    // Back to the transparent background, in canvas coordinates (the
                                    // child scale reading subsamples the canvas, not the frame).
                                    2 -> for (yy in y until minOf(sh, y + fh))
                                            // Zero is fully transparent in ARGB.
                                            for (xx in x until minOf(sw, x + fw)) canvasColors[yy * sw + xx] = 0
                                    3 -> keepFrom?.copyInto(canvasColors)
                                }
                            } catch (_: IndexOutOfBoundsException) {
                                break@outer // a truncated file keeps the frames already read
                            }
                            // The extension state is consumed by this image; a stray one between two
                            // images must not leak into the next.
                            delay = 100; disposal = 0; transparentIndex = -1
                        }
                        else -> handled = false
                    }
                    // Any other block byte is not a valid GIF block, so decoding stops with the
                    // frames read so far.
                    if (!handled) break@outer
                } catch (_: IndexOutOfBoundsException) {
                    break@outer // a truncated file keeps the frames already read
                }
            }
            return GifFrames(childW, childH, out, delays)
        }

        /** Frames the file declares, found by walking the block structure without decoding pixels. */
        private fun countFrames(): Int {
            var frames = 0
            try {
                while (p < b.size && frames < GifFrames.MAX_FRAMES) {
                    when (u8()) {
                        // Every extension, including a graphic control one, is the label byte
                        // followed by sub-blocks.
                        0x21 -> { u8(); skipBlocks() }
                        0x2C -> {
                            p += 8 // x, y, w, h
                            val packed = u8()
                            // The local colour table is stepped over without being read.
                            if (packed and 0x80 != 0) p += (1 shl ((packed and 7) + 1)) * 3
                            u8() // minimum LZW code size
                            skipBlocks()
                            frames++
                        }
                        else -> return frames
                    }
                }
            } catch (_: IndexOutOfBoundsException) {}
            return frames
        }

        /** Copy one frame onto the canvas, in the order it is stored (interlace hands rows out of
         *  order) and skipping the transparent index so the frame beneath shows through. */
        private fun draw(
            canvas: IntArray, sw: Int, sh: Int, indices: ByteArray, colors: IntArray,
            x: Int, y0: Int, w: Int, h: Int, transparent: Int, interlaced: Boolean,
        ) {
            // Interlaced rows arrive in four passes, so with h = 10 stored row i lands on row 0,
            // 8, 4, 2, 6, 1, 3, 5, 7, 9.
            val rows = if (!interlaced) IntArray(h) { it } else {
                intArrayOf(
                    *(0 until h step 8).toList().toIntArray(),
                    *(4 until h step 8).toList().toIntArray(),
                    *(2 until h step 4).toList().toIntArray(),
                    *(1 until h step 2).toList().toIntArray(),
                )
            }
            for (sr in 0 until h) {
                val cy = y0 + rows[sr]
                if (cy >= sh) continue
                for (xx in 0 until w) {
                    val idx = indices.getOrElse(sr * w + xx) { return }.toInt() and 0xff
                    // Transparent pixels and indices beyond the table leave the canvas unchanged.
                    if (idx == transparent || idx >= colors.size) continue
                    val cx = x + xx
                    if (cx >= sw) continue
                    canvas[cy * sw + cx] = colors[idx]
                }
            }
        }

        /** The canvas as a frame, subsampled every [step] pixels when the screen is scaled down. */
        private fun scaled(canvas: IntArray, sw: Int, sh: Int, step: Int, ow: Int, oh: Int): Pixels {
            // Copied, because the canvas keeps changing for the next frame.
            if (step == 1) return Pixels(sw, sh, canvas.copyOf())
            val out = IntArray(ow * oh)
            for (y in 0 until oh) {
                // Each output pixel takes the top-left of its step block, so with step 3 pixel (x,
                // y) reads canvas (3x, 3y).
                val row = y * step * sw
                val dst = y * ow
                for (x in 0 until ow) out[dst + x] = canvas[row + x * step]
            }
            return Pixels(ow, oh, out)
        }

        /** Variable-width LZW, LSB-first and self-initialising on a clear code (encoders may send
         *  several per frame). Returns exactly [count] indices; an overlong stream is cut and a short
         *  one leaves the rest at index 0. */
        private fun lzw(count: Int): ByteArray {
            val minCode = u8()
            // Sizes outside 1..11 are refused so that clear + 2 entries fit below the 4096-entry
            // table.
            if (minCode !in 1..11) throw IllegalStateException("lzw")
            val clear = 1 shl minCode
            val end = clear + 1
            val prefix = IntArray(4096)
            val suffix = ByteArray(4096)
            // The first clear codes are the single-byte roots.
            for (i in 0 until clear) suffix[i] = i.toByte()
            // Sized for a chain of 4096 entries plus the extra first byte of the KwKwK case.
            val stack = ByteArray(4097)
            val indices = ByteArray(count)
            var filled = 0
            var codeSize = minCode + 1
            var next = end + 1
            var old = -1
            var first = 0
            var bits = 0
            var data = 0
            var block = 0
            var terminated = false // the zero-length block terminator has been read
            codes@ while (filled < count) {
                while (bits < codeSize) {
                    if (block == 0) {
                        block = u8()
                        if (block == 0) { terminated = true; break@codes }
                    }
                    // Bytes are packed LSB-first, so each new byte sits above the bits already
                    // held.
                    data = data or (u8() shl bits)
                    bits += 8
                    block--
                }
                val mask = (1 shl codeSize) - 1
                val code = data and mask
                data = data ushr codeSize
                bits -= codeSize

                if (code == clear) {
                    codeSize = minCode + 1
                    next = end + 1
                    old = -1
                    continue
                }
                if (code == end) break
                // The first code after a clear must be a root; anything else ends the frame.
                if (old == -1) {
                    if (code >= clear) break
                    indices[filled++] = code.toByte()
                    old = code
                    first = code
                    continue
                }
                // The spec's KwKwK case: a code exactly one past the dictionary refers to the string
                // being built, and it expands to that string plus its own first byte.
                var sp = 0
                var c = if (code < next) code else { stack[sp++] = first.toByte(); old }
                // The sp bound stops a corrupt, cyclic chain from overrunning the stack.
                while (c >= clear && sp < 4096) {
                    stack[sp++] = suffix[c]
                    c = prefix[c]
                }
                first = suffix[c].toInt() and 0xff
                stack[sp++] = first.toByte()
                while (sp > 0 && filled < count) indices[filled++] = stack[--sp]
                // Once 4096 entries exist, no more are added and the width stays 12 until a clear.
                if (next < 4096) {
                    prefix[next] = old
                    suffix[next] = first.toByte()
                    // When next reaches 2^codeSize the width grows by one bit, so minCode 8 starts
                    // at 9 bits and widens when next hits 512.
                    next++
                    if (next == mask + 1 && codeSize < 12) codeSize++
                }
                old = code
            }
            // Skip whatever the encoder left unread so the next image (or the trailer) is found at
            // the right offset; bounded so a runaway length byte cannot walk off the end.
            if (!terminated) {
                // These are the unread bytes left in the current sub-block.
                p += block
                while (p < b.size) {
                    val n = u8()
                    if (n == 0) break
                    p += n
                }
            }
            return indices
        }
    }
}
