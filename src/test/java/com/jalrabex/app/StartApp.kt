package com.jalrabex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The README's start: the app under Robolectric, its host here. Robolectric creates App and launches
 * MainActivity as Android would; this runs the services the app starts and lets the app run in real
 * time against the backend at -Dautostop.api. Options (system properties):
 *  grant=true    the user taps the app's location button and allows it on the system dialog;
 *  install=true  the user allows installing from this app on the system screen the update asks for;
 *  taps=a;b      then taps the nodes with these texts or descriptions, one after another, each as
 *                soon as it shows (waiting at most seconds);
 *  seconds=N     how long the app runs before the first tap and after each (default 10).
 * After each step it leaves target/start/step-K.png (and step-K-dialog.png while a dialog shows)
 * and step-K.txt: the screen's text, the notifications, what was spoken, beeped, vibrated and started.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val app = rule.activity.application as App
        val seconds = System.getProperty("seconds", "10").toLong()
        val taps = System.getProperty("taps", "").split(';').filter { it.isNotBlank() }
        val out = File("target/start").apply { deleteRecursively(); mkdirs() }
        val grant = System.getProperty("grant") == "true"
        // The user's "allow" for installing from this app, on the system screen that the update asks for.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(System.getProperty("install") == "true")
        rule.mainClock.autoAdvance = false

        fun run(until: () -> Boolean = { false }) {
            val end = System.nanoTime() + seconds * 1_000_000_000
            while (System.nanoTime() < end && !until()) {
                Thread.sleep(50)
                rule.mainClock.advanceTimeBy(50)
                if (grant) Host.grantRequestedPermissions(rule.activity)
                Host.runStartedServices(app)
            }
        }

        fun nodes(text: String) = rule.onAllNodes(hasText(text, substring = true) or hasContentDescription(text))

        fun tap(text: String) = nodes(text).onFirst().performClick()

        fun shoot(step: Int) {
            png(rule.activity.window.decorView, File(out, "step-$step.png"))
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { png(it, File(out, "step-$step-dialog.png")) }
            val report = StringBuilder(rule.onAllNodes(isRoot()).printToString(Int.MAX_VALUE)).append("\n\n")
            Host.notificationTexts(app).forEach { report.append("Notification: ").append(it).append('\n') }
            val player = app.container.player
            shadowOf(player.tts).spokenTextList.forEach { report.append("Spoken: ").append(it).append('\n') }
            report.append("Beeps: ").append(shadowOf(player.sounds).getResourcePlaybacks(R.raw.beep).size).append('\n')
            report.append("Vibrated for: ").append(shadowOf(app.getSystemService(android.os.Vibrator::class.java)).milliseconds).append(" ms\n")
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { report.append("Started: ").append(it).append('\n') }
            File(out, "step-$step.txt").writeText(report.toString())
        }

        if (grant && rule.onAllNodes(hasText("РАЗРЕШИТЬ GPS-ГЕОЛОКАЦИЮ")).fetchSemanticsNodes().isNotEmpty()) {
            tap("РАЗРЕШИТЬ GPS-ГЕОЛОКАЦИЮ")
        }
        run()
        shoot(0)
        taps.forEachIndexed { i, text ->
            // As a user would: wait for it to show (at most seconds), then tap it.
            run { nodes(text).fetchSemanticsNodes().isNotEmpty() }
            tap(text)
            run()
            shoot(i + 1)
        }
        println("start: the screens are in ${out.absolutePath}")
    }

    private fun png(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
