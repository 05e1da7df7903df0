/*
 * Four fixed choices with no data or behaviour attached.
 */
package com.zenmerex.app.ui.chat

enum class VoicePart { All, Main, Model, Voices }
