package com.zenmerex.app.ui.settings

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.zenmerex.app.ui.common.ConfirmByTypingSheet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeleteAccountPhraseTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun deletingUnlocksOnlyOnceThePhraseIsTyped() {
        assertTrue(deletePhraseTyped("  Да,удалить   мой аккаунт НАВСЕГДА "))
        assertFalse(deletePhraseTyped("удалить"))
        var confirmed = 0
        compose.setContent {
            ConfirmByTypingSheet("Удалить навсегда?", "Отменить это нельзя.", DELETE_PHRASE, "Удалить навсегда",
                busy = false, error = null, onConfirm = { confirmed++ }, onDismiss = {}, dismiss = "Назад")
        }
        val field = compose.onNode(hasSetTextAction())
        field.performTextReplacement("да, удалить мой аккаунт")
        compose.onNodeWithText("Удалить навсегда").assertIsNotEnabled()
        field.performTextReplacement(DELETE_PHRASE)
        compose.onNodeWithText("Удалить навсегда").assertIsEnabled().performClick()
        assertEquals(1, confirmed)
    }
}
