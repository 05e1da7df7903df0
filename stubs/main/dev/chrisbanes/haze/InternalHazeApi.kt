// Stand-in: the part of haze-utils (not served here) that haze-android 2.0.0's classes call.
package dev.chrisbanes.haze

@RequiresOptIn
@Retention(AnnotationRetention.BINARY)
annotation class InternalHazeApi
