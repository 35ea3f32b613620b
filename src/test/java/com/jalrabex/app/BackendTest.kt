package com.jalrabex.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.jalrabex.app.data.ApiFactory
import com.jalrabex.app.data.DpsReporter
import com.jalrabex.app.data.DpsReporter.ReportResult
import com.jalrabex.app.data.ObjectsRepository
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackendTest {
    init {
        backend.answers.clear()
        backend.requests.clear()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = ApplicationProvider.getApplicationContext<App>()

    @Test
    fun signInShowsCodeAndClosesOnceAuthorized() {
        backend.json("/api/apk/auth/status", """{"authorized":false}""")
        backend.json("/api/apk/auth/request", """{"authorized":false,"code":"481516","groupLink":"https://t.me/+group","ttlSec":300}""")
        Host.allowLocation(rule)
        rule.onNodeWithText("Позже").performClick()
        rule.onNodeWithContentDescription("Настройки").performClick()
        rule.onNodeWithText("Авторизоваться").performScrollTo().performClick()
        rule.onNodeWithText("Telegram").performClick()
        rule.waitUntil(10_000) { rule.shows("481516") }

        backend.json("/api/apk/auth/status", """{"authorized":true,"channel":"telegram"}""")
        rule.waitUntil(10_000) { rule.mainClock.advanceTimeBy(500); !rule.shows("481516") }
        rule.waitUntil(10_000) { rule.shows("Устройство авторизовано через Telegram") }
        assertEquals("telegram", app.container.settings.authChannel)
    }

    @Test
    fun eachHttpAnswerBecomesItsReportResult() {
        val reporter = DpsReporter(ApiFactory.api)
        fun answer(code: Int, body: String): ReportResult {
            backend.json("/api/apk/report", body, code)
            return runBlocking { reporter.submit(app.container.settings, 55.0, 37.0, "clean") }
        }
        assertEquals(ReportResult.Ok("А", 7, "clean"), answer(200, """{"ok":true,"place":{"key":"a","name":"А"},"distanceM":7,"status":"clean"}"""))
        assertEquals(ReportResult.Failed("Ошибка сервера (200)"), answer(200, """{"ok":true}"""))
        assertEquals(ReportResult.NoPlace(120, "Б"), answer(409, """{"ok":false,"distanceM":120,"nearestName":"Б"}"""))
        assertEquals(ReportResult.RateLimited(12), answer(429, """{"ok":false,"retryAfterSec":12}"""))
        assertEquals(ReportResult.Unauthorized("войдите"), answer(401, """{"ok":false,"hint":"войдите"}"""))
        assertEquals(ReportResult.Failed("плохой тип"), answer(400, """{"ok":false,"error":"плохой тип"}"""))
        assertEquals(ReportResult.Failed("Неверный запрос"), answer(400, "not json"))
        assertEquals(ReportResult.Failed("Ошибка сервера (503)"), answer(503, ""))
        backend.answers["/api/apk/report"] = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
        val offline = runBlocking { reporter.submit(app.container.settings, 55.0, 37.0, "active") }
        assertTrue(offline is ReportResult.Failed && offline.message.startsWith("Нет связи с сервером"))
    }

    @Test
    fun refreshKeepsActivePointsAndAnOfflineBackendChangesNothing() {
        val now = System.currentTimeMillis()
        backend.json("/api/objects", """[
            {"key":"fresh","name":"1","lat":55.0,"lon":37.0,"lastReport":$now},
            {"key":"clean","name":"2","lat":55.0,"lon":37.0,"status":"clean","lastReport":$now},
            {"key":"old","name":"3","lat":55.0,"lon":37.0,"lastReport":${now - 2 * 3_600_000}},
            {"key":"unresolved","name":"4","lat":55.0,"lon":37.0,"unresolved":true,"lastReport":$now},
            {"key":"nowhere","name":"5","lastReport":$now}]""")
        val repository = ObjectsRepository(ApiFactory.api)
        val reporter = DpsReporter(ApiFactory.api)
        assertEquals(ObjectsRepository.RefreshResult.Ok, runBlocking { repository.refresh() })
        assertEquals(listOf("fresh"), repository.activeNow().map { it.key })

        backend.answers.clear()
        assertEquals(ObjectsRepository.RefreshResult.ServerUnreachable, runBlocking { repository.refresh() })
        assertEquals(listOf("fresh"), repository.activeNow().map { it.key })
        assertEquals(DpsReporter.AuthStatus(false, null), runBlocking { reporter.authStatus(app.container.settings) })
    }

    companion object {
        lateinit var backend: FakeBackend

        @BeforeClass @JvmStatic fun backend() { backend = FakeBackend() }
    }
}
