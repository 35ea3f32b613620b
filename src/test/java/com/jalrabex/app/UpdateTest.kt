/*
 * Exercises the in-app update against a fake backend that offers 0.5.2 with a 300000-byte download
 * while 0.5.1 is installed. The UI tests wait for the offer, tap "Обновить", then search the
 * started activities for an ACTION_VIEW intent. That intent must point through FileProvider at the
 * cached APK, whose bytes must equal APK. The other tests call AppUpdate directly: version
 * comparison, check, and download progress. The backend and its answers map are shared by the
 * whole class. The manual-check test changes the latest answer and puts LATEST back at its end, so
 * tests run after it still see the offer.
 */
package com.jalrabex.app

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import com.jalrabex.app.data.ApiFactory
import com.jalrabex.app.data.AppUpdate
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Each test gets a new instance, so this runs before every test. It empties FileProvider's
     * static sCache through reflection, so the cache folder of an earlier test is not used.
     */
    init {
        // FileProvider keeps the cache folder it first saw; Robolectric gives each test a new one.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Each nextStartedActivity call removes one intent from the queue, so intents before the
     * installer are used up. The sequence ends when the queue is empty. The result is then null,
     * and waitUntil simply polls again.
     */
    private fun installerStarted(): Intent? =
        generateSequence { shadowOf(rule.activity.application).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }

    private fun assertInstalls(intent: Intent) {
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://com.jalrabex.app.fileprovider/updates/autostop-latest.apk", intent.dataString)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The cached file must hold exactly the 300000 bytes the backend served.
        assertArrayEquals(APK, File(rule.activity.cacheDir, "updates/autostop-latest.apk").readBytes())
    }

    @Test
    fun newerVersionIsOfferedDownloadedAndInstalled() {
        // With the permission already granted, "Обновить" goes straight to the installer.
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
        rule.waitUntil(10_000) { rule.shows("Обновление 0.5.2") }
        rule.onNodeWithText("Установлена: 0.5.1", substring = true).assertExists()
        rule.onNodeWithText("Обновить").performClick()
        var installer: Intent? = null
        rule.waitUntil(10_000) { installer = installerStarted(); installer != null }
        assertInstalls(installer!!)
        // The offer is gone once the installer has started.
        assertFalse(rule.shows("Обновление 0.5.2"))
    }

    @Test
    fun withoutInstallPermissionItAsksFirstThenGoesOn() {
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(false)
        rule.waitUntil(10_000) { rule.shows("Обновление 0.5.2") }
        rule.onNodeWithText("Обновить").performClick()
        rule.waitUntil(10_000) { rule.shows("Нужно разрешение") }
        rule.onNodeWithText("Разрешить").performClick()
        // Peek leaves the settings intent in the queue. The test reads its package data and hands
        // the same intent back as the result.
        val settings = shadowOf(rule.activity).peekNextStartedActivityForResult()
        assertEquals("package:com.jalrabex.app", settings.intent.dataString)

        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
        // Grants the permission first, then delivers RESULT_OK, so the app resumes the install it
        // asked about.
        shadowOf(rule.activity).receiveResult(settings.intent, Activity.RESULT_OK, null)
        var installer: Intent? = null
        rule.waitUntil(10_000) { installer = installerStarted(); installer != null }
        assertInstalls(installer!!)
    }

    @Test
    fun manualCheckSaysLatestOrThatItCouldNotCheck() {
        // Now the server's latest equals the installed 0.5.1, so a manual check has nothing to
        // offer.
        backend.json("/api/apk/latest", """{"versionName":"0.5.1","sizeBytes":1}""")
        Host.allowLocation(rule)
        // The offer that the start found goes first, then the battery banner.
        rule.waitUntil(10_000) { rule.shows("Обновление 0.5.2") }
        rule.onAllNodesWithText("Позже").onLast().performClick()
        rule.onNodeWithText("Позже").performClick()
        rule.onNodeWithContentDescription("Настройки").performClick()
        rule.onNodeWithText("Проверить обновление").performScrollTo().performClick()
        rule.waitUntil(10_000) { rule.shows("У вас последняя версия (0.5.1)") }

        // DISCONNECT_AT_START drops the connection before any answer. The check fails and the
        // no-connection message shows.
        backend.answers["/api/apk/latest"] = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
        rule.onNodeWithText("Проверить обновление").performClick()
        rule.waitUntil(10_000) { rule.shows("Не удалось проверить обновление — нет связи с сервером") }
        // Restores the 0.5.2 offer, since the backend is shared by later tests.
        backend.json("/api/apk/latest", LATEST)
    }

    @Test
    fun checkComparesVersionsPartByPart() {
        // 10 beats 9 only as numbers. Compared as text, "0.5.10" would sort before "0.5.9".
        assertTrue(AppUpdate.isNewer("0.5.10", "0.5.9"))
        assertTrue(AppUpdate.isNewer("1.0", "0.9.9"))
        // An extra trailing part makes a version newer.
        assertTrue(AppUpdate.isNewer("0.5.1.1", "0.5.1"))
        assertFalse(AppUpdate.isNewer("0.5.1", "0.5.1"))
        assertFalse(AppUpdate.isNewer("0.5.0", "0.5.1"))
        // The backend serves 0.5.2, so a check from 0.5.2 finds nothing newer and returns null.
        assertNull(runBlocking { AppUpdate(ApiFactory.api).check("0.5.2") })
        // The size comes from LATEST's sizeBytes, 300000, which equals APK.size.
        assertEquals(AppUpdate.Info("0.5.2", APK.size.toLong()), runBlocking { AppUpdate(ApiFactory.api).check("0.5.1") })
    }

    @Test
    fun downloadWritesFileAndReportsProgressUpToOne() {
        // Neither a nor b exists yet, so download has to create the parent folders.
        val file = File(rule.activity.cacheDir, "a/b/new.apk")
        val progress = ArrayList<Float>()
        runBlocking { AppUpdate(ApiFactory.api).download(file) { progress += it } }
        assertArrayEquals(APK, file.readBytes())
        assertEquals(0f, progress.first())
        assertEquals(1f, progress.last())
        // Progress never goes backwards.
        assertEquals(progress.sorted(), progress)
        // More than the first and last reports, so values were reported while the throttled body
        // arrived.
        assertTrue(progress.size > 2)
    }

    companion object {
        /**
         * Bytes cycle through 0..250, so a chunk written at the wrong offset changes the content.
         */
        val APK = ByteArray(300_000) { (it % 251).toByte() }
        const val LATEST = """{"versionName":"0.5.2","sizeBytes":300000}"""
        lateinit var backend: FakeBackend

        @BeforeClass @JvmStatic fun backend() {
            backend = FakeBackend().apply {
                json("/api/apk/latest", LATEST)
                // 64 KiB per 5 ms splits the 300000 bytes into 5 chunks, the last of 37856 bytes.
                // That gives download several progress points to report.
                answers["/api/apk/download"] = MockResponse().setBody(Buffer().write(APK)).throttleBody(64 * 1024, 5, java.util.concurrent.TimeUnit.MILLISECONDS)
            }
        }
    }
}
