package com.jalrabex.app

import android.provider.Settings
import android.util.TypedValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.ContextCompat
import com.jalrabex.app.ui.theme.DayNight
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = rule.activity.application as App

    @Test
    fun startPicksThemeBySunAndAsksForLocation() {
        val background = TypedValue().also { rule.activity.theme.resolveAttribute(android.R.attr.windowBackground, it, true) }
        val expected = if (DayNight.isDay()) R.color.window_background_light else R.color.window_background_dark
        assertEquals(ContextCompat.getColor(rule.activity, expected), background.data)
        rule.onNodeWithText("РАЗРЕШИТЬ GPS-ГЕОЛОКАЦИЮ").assertExists()
        assertTrue(!app.container.controller.isRunning)
    }

    @Test
    fun grantStartsControllerServiceAndShowsSite() {
        Host.allowLocation(rule)
        assertTrue(app.container.controller.isRunning)
        assertEquals(listOf("com.jalrabex.app.service.AutoStopService"), Host.runStartedServices(app).map { it.javaClass.name })
        assertEquals(listOf("ДПС-Радар: Постов ДПС сейчас нет. Слежу за обновлениями."), Host.notificationTexts(app))
        rule.onNodeWithContentDescription("Настройки").assertExists()
    }

    @Test
    fun backClosesSettingsBeforeGoingBackInWebView() {
        Host.allowLocation(rule)
        // The page navigates once: the WebView now has history to go back in.
        val view = Host.webView(rule.activity)
        val webView = shadowOf(view)
        webView.pushEntryToHistory("https://autostop.example/")
        webView.pushEntryToHistory("https://autostop.example/map")
        rule.runOnUiThread { webView.webViewClient.doUpdateVisitedHistory(view, "https://autostop.example/map", false) }
        rule.onNodeWithContentDescription("Настройки").performClick()
        rule.onNodeWithText("Настройки").assertExists()

        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithContentDescription("Настройки").assertExists()
        assertEquals(0, webView.goBackInvocations)

        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        assertEquals(1, webView.goBackInvocations)
    }

    @Test
    fun batteryBannerHidesLaterAndOpensSystemRequest() {
        Host.allowLocation(rule)
        rule.onNodeWithText("Открыть").performClick()
        val request = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals("package:com.jalrabex.app", request.dataString)
        rule.onNodeWithText("Позже").performClick()
        rule.onNodeWithText("Фоновая работа").assertDoesNotExist()
    }

    companion object {
        @BeforeClass @JvmStatic fun backend() { FakeBackend() }
    }
}
