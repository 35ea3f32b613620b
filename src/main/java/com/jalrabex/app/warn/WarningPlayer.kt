package com.jalrabex.app.warn

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.VibrationEffect
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import com.jalrabex.app.R
import com.jalrabex.app.settings.SettingsStore
import java.util.Locale

/** Озвучивает предупреждение голосом, сигналом и вибрацией — каждое, если разрешено в настройках. */
class WarningPlayer(app: Context) {
    private val settings = SettingsStore(app)
    private val vibrator = app.getSystemService(Vibrator::class.java)

    // Both load asynchronously, so they are made once here, long before the first warning.
    internal val tts: TextToSpeech = TextToSpeech(app) { status ->
        if (status == TextToSpeech.SUCCESS) tts.language = Locale("ru", "RU")
    }
    internal val sounds = SoundPool.Builder()
        .setAudioAttributes(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE).build(),
        )
        .build()
    private val beep = sounds.load(app, R.raw.beep, 1)

    fun play(warning: Warning) {
        val critical = warning.level == Warning.Level.CRITICAL
        if (settings.voiceEnabled) {
            val text = if (critical) "Внимание! Пост ДПС через ${warning.distanceMeters} метров"
            else "Впереди пост ДПС, ${warning.distanceMeters} метров"
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, warning.point.key)
        }
        if (settings.soundEnabled) sounds.play(beep, 1f, 1f, 1, if (critical) 1 else 0, 1f)
        if (settings.vibrationEnabled) {
            vibrator?.vibrate(VibrationEffect.createOneShot(if (critical) 800L else 300L, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }
}
