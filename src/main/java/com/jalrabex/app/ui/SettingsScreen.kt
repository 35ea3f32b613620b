package com.jalrabex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.jalrabex.app.AutoStopController
import com.jalrabex.app.BuildConfig
import com.jalrabex.app.location.GpsLocationSource
import com.jalrabex.app.settings.SettingsStore
import kotlin.math.roundToInt

/** Настройки: дистанции предупреждений, звук, тестовая поездка, фон, вход и обновление. */
@Composable
fun SettingsScreen(
    settings: SettingsStore,
    controller: AutoStopController,
    onBack: () -> Unit,
    onOpenAppSettings: () -> Unit,
    onOpenLogin: () -> Unit,
    loggedIn: Boolean,
    onUpdateNow: () -> Unit,
) {
    val context = LocalContext.current
    val state by controller.state.collectAsState()
    var warn by remember { mutableIntStateOf(settings.warnDistanceMeters) }
    var critical by remember { mutableIntStateOf(settings.criticalDistanceMeters) }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().verticalScroll(rememberScrollState()),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
                Text("Настройки", style = MaterialTheme.typography.titleLarge)
            }
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Section("Предупреждения")
                DistanceSlider("Предупреждать за", warn, 300f..3000f) {
                    warn = it
                    settings.warnDistanceMeters = it
                    controller.syncThresholds()
                }
                DistanceSlider("Критически близко", critical, 100f..1000f) {
                    critical = it
                    settings.criticalDistanceMeters = it
                    controller.syncThresholds()
                }
                SwitchRow("Голос", settings.voiceEnabled) { settings.voiceEnabled = it }
                SwitchRow("Звуковой сигнал", settings.soundEnabled) { settings.soundEnabled = it }
                SwitchRow("Вибрация", settings.vibrationEnabled) { settings.vibrationEnabled = it }
                // Shows the controller's state, which follows the setting and turns off when the route ends.
                SwitchRow("Тестовая поездка по маршруту", state.mockDrive) { settings.mockDriveEnabled = it }

                Section("Фоновая работа")
                Text(
                    if (GpsLocationSource.hasBackgroundLocation(context)) "Фоновая геолокация разрешена"
                    else "Фоновая геолокация не разрешена — включите «Разрешить всегда»",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                OutlinedButton(onClick = onOpenAppSettings, modifier = Modifier.fillMaxWidth()) {
                    Text("Настройки приложения")
                }

                Section("Авторизация")
                if (loggedIn) {
                    val channel = when (settings.authChannel) {
                        "telegram" -> "Telegram"
                        "max" -> "MAX"
                        else -> settings.authChannel ?: "мессенджер"
                    }
                    Text("Устройство авторизовано через $channel", style = MaterialTheme.typography.bodyMedium)
                } else {
                    Button(onClick = onOpenLogin, modifier = Modifier.fillMaxWidth()) { Text("Авторизоваться") }
                }

                Section("Обновление")
                Text("Установлена версия ${BuildConfig.VERSION_NAME}", style = MaterialTheme.typography.bodyMedium)
                OutlinedButton(onClick = onUpdateNow, modifier = Modifier.fillMaxWidth()) { Text("Проверить обновление") }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

@Composable
private fun Section(title: String) {
    Spacer(Modifier.height(12.dp))
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    Spacer(Modifier.height(8.dp))
    Text(title, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
}

/** Metres in steps of 50 within [range]; the value is saved as the slider moves. */
@Composable
private fun DistanceSlider(label: String, value: Int, range: ClosedFloatingPointRange<Float>, onChange: (Int) -> Unit) {
    Text("$label: $value м", style = MaterialTheme.typography.bodyLarge)
    Slider(
        value = value.toFloat(),
        onValueChange = { onChange((it / 50).roundToInt() * 50) },
        valueRange = range,
        steps = ((range.endInclusive - range.start) / 50).toInt() - 1,
    )
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Keyed on checked, so a caller that changes it from outside (mock drive ending) moves the switch too.
    var on by remember(checked) { mutableStateOf(checked) }
    // The whole row toggles, the label as well as the switch.
    Row(
        Modifier.fillMaxWidth().toggleable(on, role = Role.Switch) { on = it; onChange(it) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Switch(checked = on, onCheckedChange = null)
    }
}
