/*
 * Declares four file-private modes: View, Rename, Merge and Forget.
 */
package com.zenmerex.app.ui.memory

private enum class Mode { View, Rename, Merge, Forget }
