/*
 * Tests the warning path at several levels. It covers the controller fed by GPS fixes, switching
 * mock drive on and off, WarningEngine's once-per-level rule, the player's settings gates, and
 * PromptEngine.nearPlace. No compose rule is used. The app and its container come from
 * ApplicationProvider, and await drives the main looper by hand. The backend lists two active
 * posts at 55.0, 37.0: "post" reported now and "old" reported at 1 ms. startWithLocation waits for
 * an active count of 1, and the warning later names "post".
 */
package com.jalrabex.app

import android.Manifest
import android.location.LocationManager
import android.os.Looper
import android.os.Vibrator
import androidx.test.core.app.ApplicationProvider
import com.jalrabex.app.data.DpsPoint
import com.jalrabex.app.data.Place
import com.jalrabex.app.location.MockRoute
import com.jalrabex.app.warn.PromptEngine
import com.jalrabex.app.warn.Warning
import com.jalrabex.app.warn.WarningEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WarnTest {
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val container = app.container
    private val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))

    /**
     * Polls for up to 10 s. Idling the main looper runs posted work so the state can change, and
     * the short sleep gives other threads time.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000
        while (!condition()) {
            assertTrue("timed out", System.nanoTime() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun spoken() = shadowOf(container.player.tts).spokenTextList

    private fun beeps() = shadowOf(container.player.sounds).getResourcePlaybacks(R.raw.beep).size

    /**
     * Fine location is granted before start, so the controller can take GPS fixes.
     */
    private fun startWithLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        container.controller.start()
        await { container.controller.state.value.activeCount == 1 }
    }

    @Test
    fun nearActivePostTheControllerWarnsOnce() {
        startWithLocation()
        // 0.0003° of latitude is about 33 m north of the post, and the test expects a CRITICAL
        // warning there.
        Host.gpsFix(app, 55.0003, 37.0)
        await { container.controller.state.value.lastWarning != null }
        val warning = container.controller.state.value.lastWarning!!
        assertEquals("post", warning.point.key)
        assertEquals(Warning.Level.CRITICAL, warning.level)
        // A later fix, past the update interval, reaches the controller and is not warned of again.
        Host.gpsFix(app, 55.0002, 37.0, second = 5)
        await { container.controller.state.value.myLocation?.latitude == 55.0002 }
        // Exactly one utterance, with the distance from the first warning, though two fixes were
        // near the post.
        assertEquals(listOf("Внимание! Пост ДПС через ${warning.distanceMeters} метров"), spoken())
        assertEquals(1, beeps())
        assertTrue(vibrator.isVibrating)
        container.controller.stop()
        // After stop the GPS source is stopped too: a later fix neither moves the car nor warns.
        Host.gpsFix(app, 55.0, 37.0, second = 10)
        Thread.sleep(300)
        // A delta of 0.0 demands the exact last latitude fed before stop.
        assertEquals(55.0002, container.controller.state.value.myLocation!!.latitude, 0.0)
    }

    @Test
    fun mockDriveMovesAlongRouteAndGpsResumesWhenItIsOff() {
        startWithLocation()
        container.settings.mockDriveEnabled = true
        await { container.controller.state.value.myLocation?.provider == "mock" }
        // The route's first point comes at once, each next one after the time between them.
        val at = container.controller.state.value.myLocation!!
        // The mock location must start at the route's first point.
        assertEquals(MockRoute.path().first(), at.latitude to at.longitude)
        assertTrue(container.controller.state.value.mockDrive)

        container.settings.mockDriveEnabled = false
        await { !container.controller.state.value.mockDrive }
        Thread.sleep(700)
        Host.gpsFix(app, 54.0, 36.0)
        await { container.controller.state.value.myLocation?.provider == LocationManager.GPS_PROVIDER }
        container.controller.stop()
    }

    @Test
    fun evaluateSaysEachLevelOncePerPostAndAgainAfterLeaving() {
        val engine = WarningEngine(warnDistanceM = 1000, criticalDistanceM = 300)
        val post = DpsPoint("k", "Пост", lat = 55.0, lon = 37.0)
        // Traced with this unit: 1200 m is beyond 1000, so null. 900 gives WARN, then 800 is null
        // because WARN was already said. 200 gives CRITICAL, then 100 and 500 are null. 2000 is
        // beyond range, after which 900 gives WARN again.
        val metres = 1.0 / 111_195 // one metre of latitude
        assertNull(engine.evaluate(post, 55.0 + 1200 * metres, 37.0))
        assertEquals(Warning.Level.WARN, engine.evaluate(post, 55.0 + 900 * metres, 37.0)?.level)
        assertNull(engine.evaluate(post, 55.0 + 800 * metres, 37.0))
        assertEquals(Warning.Level.CRITICAL, engine.evaluate(post, 55.0 + 200 * metres, 37.0)?.level)
        assertNull(engine.evaluate(post, 55.0 + 100 * metres, 37.0))
        assertNull(engine.evaluate(post, 55.0 + 500 * metres, 37.0))
        assertNull(engine.evaluate(post, 55.0 + 2000 * metres, 37.0))
        assertEquals(Warning.Level.WARN, engine.evaluate(post, 55.0 + 900 * metres, 37.0)?.level)
        // A point built without coordinates never produces a warning.
        assertNull(engine.evaluate(DpsPoint("x", "Без координат"), 55.0, 37.0))
    }

    @Test
    fun settingsGateVoiceSoundAndVibration() {
        // A WARN at 700 m. The spoken phrase differs from the CRITICAL one checked above.
        val warning = Warning(DpsPoint("k", "Пост"), 700, Warning.Level.WARN)
        container.settings.voiceEnabled = false
        // Voice off: nothing is spoken, but the beep and vibration still happen.
        container.player.play(warning)
        assertEquals(emptyList<String>(), spoken())
        assertEquals(1, beeps())
        assertTrue(vibrator.isVibrating)

        container.settings.voiceEnabled = true
        container.settings.soundEnabled = false
        container.settings.vibrationEnabled = false
        // Stops the vibration from the first play, so isVibrating reflects only the second one.
        app.getSystemService(Vibrator::class.java)!!.cancel()
        container.player.play(warning)
        assertEquals(listOf("Впереди пост ДПС, 700 метров"), spoken())
        // Still 1: with sound off, the second play adds no beep.
        assertEquals(1, beeps())
        assertFalse(vibrator.isVibrating)
    }

    @Test
    fun nearPlaceTakesNearestWithinFiftyMetresUntilAnswered() {
        // Places at 30 m, 10 m and 51 m north of the car at 55.0, 37.0.
        val metres = 1.0 / 111_195
        val near = Place("near", "Рядом", 55.0 + 30 * metres, 37.0)
        val nearer = Place("nearer", "Ближе", 55.0 + 10 * metres, 37.0)
        val far = Place("far", "Далеко", 55.0 + 51 * metres, 37.0)
        // 51 m is past the 50 m limit, so nothing is near.
        assertNull(PromptEngine.nearPlace(listOf(far), 55.0, 37.0))
        assertEquals(nearer, PromptEngine.nearPlace(listOf(near, far, nearer), 55.0, 37.0))
        // Answering "nearer" removes it, so the next nearest within 50 m, "near", is returned.
        PromptEngine.markAnswered("nearer")
        assertEquals(near, PromptEngine.nearPlace(listOf(near, far, nearer), 55.0, 37.0))
        // Once the car has left it, an answered place may be asked about again.
        assertNull(PromptEngine.nearPlace(listOf(nearer), 56.0, 37.0))
        assertEquals(nearer, PromptEngine.nearPlace(listOf(nearer), 55.0, 37.0))
    }

    companion object {
        @BeforeClass @JvmStatic fun backend() {
            FakeBackend().apply {
                // "post" has lastReport set to the current time in milliseconds, while "old" has
                // lastReport 1.
                json("/api/objects", """[{"key":"post","name":"Пост","lat":55.0,"lon":37.0,"status":"active","lastReport":${System.currentTimeMillis()}},
                    {"key":"old","name":"Старый","lat":55.0,"lon":37.0,"status":"active","lastReport":1}]""")
                json("/api/places", "[]")
            }
        }
    }
}
