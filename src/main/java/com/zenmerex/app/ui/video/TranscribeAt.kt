/*
 * Declares three placement values, Left, Right and Inside, with no other members.
 */
package com.zenmerex.app.ui.video

enum class TranscribeAt { Left, Right, Inside }
