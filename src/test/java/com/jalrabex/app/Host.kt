package com.jalrabex.app

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What Android does for the app and the user does on system screens, done under Robolectric. */
object Host {
    private var answered: Any? = null

    /** The user's "allow" on the system permission dialog that the app opened last, once per dialog. */
    fun grantRequestedPermissions(activity: Activity) {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        if (request === answered) return
        answered = request
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
        )
    }

    /** Robolectric only records startService; the system would create and start each service. */
    fun runStartedServices(app: Application): List<Service> = generateSequence { shadowOf(app).nextStartedService }
        .map { intent ->
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            Robolectric.buildService(type, intent).create().startCommand(0, 1).get()
        }.toList()

    /** The user taps the app's location button and allows it on the system dialog. */
    fun allowLocation(rule: AndroidComposeTestRule<*, MainActivity>) {
        rule.onNodeWithText("РАЗРЕШИТЬ GPS-ГЕОЛОКАЦИЮ").performClick()
        grantRequestedPermissions(rule.activity)
        rule.waitForIdle()
    }

    /** A GPS fix, as the location provider would deliver it; a fix at a later [second] passes the
     *  update interval that the last one started. */
    fun gpsFix(app: Application, lat: Double, lon: Double, second: Long = 0) {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = second * 1_000_000_000
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun webView(activity: Activity): WebView {
        fun find(view: View): WebView? = view as? WebView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(activity.window.decorView)!!
    }

    fun notificationTexts(app: Application): List<String> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map {
            "${it.extras.getCharSequence("android.title")}: ${it.extras.getCharSequence("android.text")}"
        }
}

/** Whether some node on the screen shows [text], in whole or in part. */
fun AndroidComposeTestRule<*, *>.shows(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

/** A backend answering each path with the JSON set for it; points the app's ApiFactory at itself. */
class FakeBackend {
    val answers = HashMap<String, MockResponse>()
    val requests = java.util.concurrent.LinkedBlockingQueue<RecordedRequest>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                // A response's body is read out once sent, so each answer goes out with a copy of it.
                return answers[request.path]?.let { answer -> answer.clone().apply { answer.getBody()?.let { setBody(it.clone()) } } }
                    ?: MockResponse().setResponseCode(404)
            }
        }
        start()
    }

    init {
        System.setProperty("autostop.api", server.url("/").toString())
    }

    fun json(path: String, body: String, code: Int = 200) {
        answers[path] = MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)
    }
}
