/*
 * Checks that a signed-in user at a known place can mark a DPS post there. The fake backend
 * answers that the device is authorized, lists one place "Кольцо" at 55.0, 37.0, and accepts
 * reports with an active status. The test waits for the places to load, then feeds GPS fixes at
 * the place until its name shows. It taps the mark button and checks three things: the
 * confirmation, a sent /api/apk/report request carrying "type":"active", and the button going
 * away.
 */
package com.jalrabex.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VoteTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = ApplicationProvider.getApplicationContext<App>()

    @Test
    fun authorizedUserNearPlaceVotesAndSeesPlace() {
        Host.allowLocation(rule)
        rule.waitUntil(10_000) { app.container.controller.state.value.places.isNotEmpty() }
        // The fix is sent again on every poll until the place's name is on screen. A single fix
        // could come before the places are in the controller's state.
        rule.waitUntil(10_000) { Host.gpsFix(app, 55.0, 37.0); rule.shows("«Кольцо»") }

        rule.onNodeWithContentDescription("ДПС стоят — отметить").performClick()
        rule.waitUntil(10_000) { rule.shows("ДПС отмечено: «Кольцо»") }
        // Drains the recorded requests and skips others such as auth and places. If no report
        // request was recorded, the sequence ends and first throws.
        val report = generateSequence { backend.requests.poll() }.first { it.path == "/api/apk/report" }
        assertTrue(report.body.readUtf8().contains("\"type\":\"active\""))
        // Once answered, the place stops offering the mark button.
        rule.onNodeWithContentDescription("ДПС стоят — отметить").assertDoesNotExist()
    }

    companion object {
        /**
         * Set before the activity starts, and read by the test to look at recorded requests.
         */
        lateinit var backend: FakeBackend

        /** The device is signed in before the app starts, and the car is about to reach a place. */
        @BeforeClass @JvmStatic fun backend() {
            backend = FakeBackend().apply {
                json("/api/apk/auth/status", """{"authorized":true,"channel":"max"}""")
                json("/api/places", """[{"key":"ring","name":"Кольцо","lat":55.0,"lon":37.0}]""")
                json("/api/objects", "[]")
                json("/api/apk/report", """{"ok":true,"place":{"key":"ring","name":"Кольцо"},"distanceM":3,"status":"active"}""")
            }
        }
    }
}
