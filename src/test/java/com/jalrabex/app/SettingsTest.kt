/*
 * Checks under Robolectric that the settings page writes each change to both the stored settings
 * and the warning engine, and that going back keeps the page that was open. The test opens
 * settings by the "Настройки" description, moves one slider to 2000, flips the second toggle, then
 * taps "Назад". It compares the web view from before and after by identity.
 */
package com.jalrabex.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun changesReachSettingsAndEngineAndClosingKeepsThePage() {
        val container = (rule.activity.application as App).container
        Host.allowLocation(rule)
        val page = Host.webView(rule.activity)
        rule.onNodeWithContentDescription("Настройки").performClick()

        // Picks the first slider now at 1200 in 300..3000 with 53 steps. That gives 55 values 50 m
        // apart ((3000 - 300) / 54), so 2000 is a value the slider can take.
        rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo(1200f, 300f..3000f, 53))).onFirst()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(2000f) }
        rule.onNodeWithText("Предупреждать за: 2000 м").assertExists()
        // The slider's value must reach both objects: the stored setting and the running engine's
        // copy.
        assertEquals(2000, container.settings.warnDistanceMeters)
        assertEquals(2000, container.engine.warnDistanceMeters)

        // Index 1 is the second toggleable node in tree order. The assertion ties it to the sound
        // setting.
        rule.onAllNodes(isToggleable())[1].performClick()
        assertFalse(container.settings.soundEnabled)

        rule.onNodeWithContentDescription("Назад").performClick()
        rule.onNodeWithText("Предупреждать за: 2000 м").assertDoesNotExist()
        // assertSame needs the very same WebView instance. A page rebuilt on return would fail
        // here, even with equal content.
        assertSame(page, Host.webView(rule.activity))
    }

    companion object {
        /**
         * Builds the fake backend once, before the rule launches MainActivity. No reference is
         * kept, so no test here changes its answers.
         */
        @BeforeClass @JvmStatic fun backend() { FakeBackend() }
    }
}
