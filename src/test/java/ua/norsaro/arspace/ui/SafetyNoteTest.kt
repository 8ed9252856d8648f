/*
 * Composes SafetyNote on its own in a bare activity, checks that its advice text is shown, and
 * checks that «Зрозуміло» calls onDismiss.
 */
package ua.norsaro.arspace.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ua.norsaro.arspace.ui.components.SafetyNote
import ua.norsaro.arspace.ui.theme.ArSpaceTheme

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SafetyNoteTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun safetyNoteShowsItsAdviceAndDismisses() {
        var dismissed = false
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { ArSpaceTheme { SafetyNote(onDismiss = { dismissed = true }) } }
        // A substring match, so any sentence containing the word passes.
        compose.onNodeWithText("укриття", substring = true).assertExists()
        compose.onNodeWithText("Зрозуміло").performClick()
        // performClick waits for idle, so the flag is already set when it is checked.
        assertTrue(dismissed)
    }
}
