/*
 * Keeps user settings and a per-install device identity in one private SharedPreferences file.
 * ensureDeviceIdentity reuses a stored secret of at least 16 characters and otherwise creates a
 * fresh id and random secret and writes them together. Each setting is a property whose getter
 * reads with a fixed default and whose setter writes through apply, so this object caches nothing
 * and every read sees the latest stored value.
 */
package com.jalrabex.app.settings

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom
import java.util.UUID

/**
 * Настройки и identity устройства (без аккаунта).
 * device_id/секрет создаются один раз и хранятся в SharedPreferences.
 */
class SettingsStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("autostop_settings", Context.MODE_PRIVATE)

    /**
     * (deviceId, deviceSecret).
     */
    fun ensureDeviceIdentity(): Pair<String, String> {
        val existingSecret = prefs.getString(KEY_DEVICE_SECRET, null)
        // A secret shorter than 16 characters counts as missing, so both id and secret are
        // regenerated; a generated secret is 34 characters and always passes.
        if (existingSecret != null && existingSecret.length >= 16) {
            val id = prefs.getString(KEY_DEVICE_ID, null)
                ?: ("d-" + UUID.randomUUID().toString().replace("-", ""))
            return id to existingSecret
        }

        // The UUID with dashes removed gives 32 hex characters after the "d-" prefix.
        val id = "d-" + UUID.randomUUID().toString().replace("-", "")
        // 16 bytes from SecureRandom become 32 lowercase hex characters in the secret.
        val seedBytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val secret = "s-" + toHex(seedBytes)
        // Both values go through one editor, so they are applied together; apply updates memory at
        // once and writes to disk in the background.
        prefs.edit()
            .putString(KEY_DEVICE_ID, id)
            .putString(KEY_DEVICE_SECRET, secret)
            .apply()
        return id to secret
    }

    /**
     * For a Byte, %02x prints the unsigned value, so -1 becomes "ff" and 10 becomes "0a".
     */
    private fun toHex(bytes: ByteArray): String =
        bytes.joinToString(separator = "") { "%02x".format(it) }

    /**
     * Unset distances read as 1200 and 500 meters.
     */
    var warnDistanceMeters: Int
        get() = prefs.getInt(KEY_WARN, 1200)
        set(value) = prefs.edit().putInt(KEY_WARN, value).apply()

    var criticalDistanceMeters: Int
        get() = prefs.getInt(KEY_CRITICAL, 500)
        set(value) = prefs.edit().putInt(KEY_CRITICAL, value).apply()

    var voiceEnabled: Boolean
        get() = prefs.getBoolean(KEY_VOICE, true)
        set(value) = prefs.edit().putBoolean(KEY_VOICE, value).apply()

    var soundEnabled: Boolean
        get() = prefs.getBoolean(KEY_SOUND, true)
        set(value) = prefs.edit().putBoolean(KEY_SOUND, value).apply()

    var vibrationEnabled: Boolean
        get() = prefs.getBoolean(KEY_VIBRO, true)
        set(value) = prefs.edit().putBoolean(KEY_VIBRO, value).apply()

    var mockDriveEnabled: Boolean
        get() = prefs.getBoolean(KEY_MOCK, false)
        set(value) = prefs.edit().putBoolean(KEY_MOCK, value).apply()

    /**
     * Setting null makes putString remove the key, so the getter returns null again.
     */
    var authChannel: String?
        get() = prefs.getString(KEY_AUTH_CHANNEL, null)
        set(value) = prefs.edit().putString(KEY_AUTH_CHANNEL, value).apply()

    /**
     * These strings are the stored key names, so renaming one makes earlier saved values read as
     * defaults.
     */
    companion object {
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_DEVICE_SECRET = "device_secret"
        private const val KEY_WARN = "warn_dist"
        private const val KEY_CRITICAL = "critical_dist"
        private const val KEY_VOICE = "voice"
        private const val KEY_SOUND = "sound"
        private const val KEY_VIBRO = "vibro"
        private const val KEY_MOCK = "mock"
        private const val KEY_AUTH_CHANNEL = "auth_channel"
    }
}
