/*
 * Builds the body of the update dialog from two flags with a fixed priority: downloading comes
 * before needInstallPermission, which comes before the normal update offer. The title and the body
 * below it check these flags in the same order, so they always describe the same state. The
 * composable keeps no state of its own. Every button only calls one of the caller's lambdas
 * (onDismiss, onGrantInstall, onUpdate), and the caller must recompose it with new flags or
 * progress to move between states.
 */
package com.jalrabex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalrabex.app.data.AppUpdate

/** Содержимое диалога об обновлении — выбирает нужное тело по состоянию. */
@Composable
internal fun UpdateDialogContent(
    downloading: Boolean,
    needInstallPermission: Boolean,
    info: AppUpdate.Info,
    progress: Float?,
    currentVersion: String,
    onDismiss: () -> Unit,
    onGrantInstall: () -> Unit,
    onUpdate: () -> Unit,
) {
    Column(Modifier.padding(20.dp)) {
        Text(
            text = when {
                downloading -> "Скачиваю обновление…"
                needInstallPermission -> "Нужно разрешение"
                else -> "Обновление ${info.versionName}"
            },
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(8.dp))

        when {
            // Идёт скачивание — только прогресс.
            downloading -> {
                val p = progress
                // A null or 0f progress shows the indeterminate bar instead of an empty
                // determinate one.
                if (p != null && p > 0f) {
                    LinearProgressIndicator(progress = { p }, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "${(p * 100).toInt()}%",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
            // Разрешение на установку не выдано — поясняем, что включить.
            needInstallPermission -> {
                Text(
                    "Телефон пока не разрешает ДПС-Радару ставить обновления самому. " +
                        "Включите для приложения «Установку неизвестных приложений» — " +
                        "без этого новая версия не установится.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(20.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss) { Text("Позже") }
                    Spacer(Modifier.width(8.dp))
                    // This button only reports the tap; opening the system screen for the install
                    // permission is left to the caller's onGrantInstall.
                    Button(onClick = onGrantInstall) { Text("Разрешить") }
                }
            }
            // Обычное состояние — показываем версию, размер и кнопки.
            else -> {
                // Float division converts bytes to mebibytes: 15_728_640 / 1024 / 1024 = 15.0,
                // shown with one decimal. String.format uses the default locale, so the decimal
                // separator may be a comma.
                val mb = info.sizeBytes / 1024f / 1024f
                Text(
                    "Доступна новая версия ДПС-Радар ${info.versionName} (${"%.1f".format(mb)} МБ). " +
                        "Установлена: $currentVersion.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(20.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss) { Text("Позже") }
                    Spacer(Modifier.width(8.dp))
                    // Tapping only calls onUpdate; the progress view appears only after the caller
                    // passes downloading = true.
                    Button(onClick = onUpdate) { Text("Обновить") }
                }
            }
        }
    }
}
