// Stand-in: the part of haze-utils (not served here) that haze-android 2.0.0's classes call.
package dev.chrisbanes.haze

import androidx.tracing.Trace

inline fun <T> trace(sectionName: String, block: () -> T): T {
    Trace.beginSection(sectionName)
    try {
        return block()
    } finally {
        Trace.endSection()
    }
}
