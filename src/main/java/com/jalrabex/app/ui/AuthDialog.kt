/*
 * Shows a dialog that links this device to an account through a messenger group, in three stages:
 * pick a channel, get a code, then wait for confirmation. Picking Telegram or MAX sets `channel`,
 * and the `LaunchedEffect` keyed on it then drives the whole flow. It first checks whether the
 * device is already authorized, then requests a code and publishes it to the UI state, then polls
 * until the code is confirmed or expires. The dialog body reads that state to show the picker, a
 * pulsing status, an error, or the code with copy and open-group buttons.
 */
package com.jalrabex.app.ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalrabex.app.data.DpsReporter
import com.jalrabex.app.settings.SettingsStore
import kotlinx.coroutines.delay

@Composable
fun AuthDialog(
    settings: SettingsStore,
    reporter: DpsReporter,
    onAuthorized: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // While `channel` is null, the body shows only the picker. Setting it restarts the effect
    // below.
    var channel by remember { mutableStateOf<String?>(null) }
    var code by remember { mutableStateOf<String?>(null) }
    var groupLink by remember { mutableStateOf("") }
    var ttlSec by remember { mutableStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    // Starts true so that, once a channel is chosen, the pulsing "checking" line shows until
    // `requestCode` returns or fails.
    var checking by remember { mutableStateOf(true) }
    val context = LocalContext.current

    // Also runs once on first composition with a null channel and exits at once. Every path that
    // succeeds calls `onAuthorized(ch)` and returns, so it fires at most once per run.
    LaunchedEffect(channel) {
        val ch = channel ?: return@LaunchedEffect
        try {
            // уже авторизован → сразу сообщаем об этом
            if (reporter.isAuthorized(settings)) {
                onAuthorized(ch); return@LaunchedEffect
            }
            val r = reporter.requestCode(settings, ch)
            if (r.authorized) { onAuthorized(ch); return@LaunchedEffect }
            // Setting `checking` to false here, after the code fields are filled, switches the
            // body from the status line to the code view.
            code = r.code; groupLink = r.groupLink; ttlSec = r.ttlSec; checking = false
            // опрос до подтверждения или истечения кода
            val deadline = System.currentTimeMillis() + r.ttlSec * 1000L
            while (System.currentTimeMillis() < deadline) {
                // The wait comes before each check, so the first poll happens 3 s after the code
                // appears. A poll can land up to 3 s past the deadline.
                delay(3000)
                if (reporter.isAuthorized(settings)) { onAuthorized(ch); return@LaunchedEffect }
            }
            // This is set only after the deadline passes without confirmation. `checking` is
            // already false here, so the error branch renders it.
            error = "Код истёк: закройте окно и нажмите «Авторизоваться» ещё раз"
        } catch (_: Exception) {
            // Any exception from either server call lands here, whatever its cause. Clearing
            // `checking` is needed so the error text replaces the status line.
            checking = false
            error = "Нет связи с сервером — проверьте интернет"
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
        title = {
            Text(
                when (channel) {
                    "telegram" -> "Вход через Telegram"
                    "max" -> "Вход через MAX"
                    else -> "Регистрация устройства"
                },
                style = MaterialTheme.typography.titleLarge
            )
        },
        text = {
            Column(
                Modifier.padding(top = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // `return@Column` ends the column lambda early, so the code view below is never
                // built while no channel is chosen.
                if (channel == null) {
                    Text(
                        "Выберите мессенджер: в его группе авторизации будет вставлен код. " +
                            "Аккаунт группы привяжется к этому устройству.",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(Modifier.height(12.dp))
                    Button(onClick = { channel = "telegram" }, modifier = Modifier.fillMaxWidth()) { Text("Telegram") }
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(onClick = { channel = "max" }, modifier = Modifier.fillMaxWidth()) { Text("MAX") }
                    return@Column
                }
                // `checking` is tested first, so an error only shows once checking has ended.
                if (checking) {
                    StatusLine("Проверяем авторизацию…")
                } else if (error != null) {
                    Text(error ?: "", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                } else {
                    Text("1. Вступите в группу (кнопка ниже)", style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(8.dp))
                    Text("2. Вставьте код как сообщение в группу:", style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(10.dp))
                    Surface(
                        Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant,
                    ) {
                        Text(
                            code ?: "",
                            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                            fontSize = 28.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold,
                            letterSpacing = 5.sp, textAlign = TextAlign.Center,
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    // Rounds up to whole minutes: 60 s gives 1 min, and 61 s gives 2 min.
                    if (ttlSec > 0) StatusLine("Код действует ${(ttlSec + 59) / 60} мин, ждём подтверждения…")
                    Spacer(Modifier.height(12.dp))
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Both buttons have weight 1f and split the row evenly. Without a link,
                        // the copy button takes the full width.
                        if (groupLink.isNotBlank()) {
                            OutlinedButton(
                                onClick = { openGroupLink(context, groupLink) },
                                modifier = Modifier.weight(1f),
                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                            ) { Text("Открыть группу") }
                            Spacer(Modifier.width(8.dp))
                        }
                        // Copies an empty string if the code is still null.
                        Button(
                            onClick = {
                                val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                cb.setPrimaryClip(ClipData.newPlainText("Код ДПС-Радар", code ?: ""))
                                Toast.makeText(context, "Код скопирован", Toast.LENGTH_SHORT).show()
                            },
                            modifier = Modifier.weight(1f),
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                        ) { Text("Скопировать") }
                    }
                }
            }
        }
    )
}

@Composable
private fun StatusLine(s: String) {
    // Alpha swings between 0.3 and 1 over 900 ms and then reverses, so one full pulse takes 1.8 s.
    val pulse = rememberInfiniteTransition(label = "pulse")
    val alpha by pulse.animateFloat(
        initialValue = 0.3f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "pulseAlpha"
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).alpha(alpha).background(MaterialTheme.colorScheme.primary, CircleShape))
        Spacer(Modifier.width(8.dp))
        Text(s, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

// открыть группу конкретно в Telegram-приложении, а при его отсутствии — стандартным способом
private fun openGroupLink(context: Context, link: String) {
    // Only t.me links go through the Telegram-specific route. Each branch returns after the first
    // `startActivity` call that does not throw.
    if (link.contains("t.me")) {
        val m = Regex("t\\.me/(?:joinchat/|\\+)([\\w-]+)").find(link)
        val uri = if (m != null) Uri.parse("tg://join?invite=${m.groupValues[1]}")
                  else Uri.parse("tg://resolve?domain=${link.substringAfter("t.me/").trimEnd('/')}")
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri)); return
        } catch (_: ActivityNotFoundException) { /* нет обработчика tg:// */ }
        // явно предпочитаем Telegram, если он установлен
        val base = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        // Lists the activities that can open the https link and keeps the first one whose package
        // name contains "telegram", ignoring case.
        val tgPkg = context.packageManager.queryIntentActivities(base, 0)
            .map { it.activityInfo.packageName }.firstOrNull { it.contains("telegram", ignoreCase = true) }
        if (tgPkg != null) { context.startActivity(base.setPackage(tgPkg)); return }
        // If no Telegram package is found, the user picks the app from a system chooser.
        context.startActivity(Intent.createChooser(base, "Открыть ссылку")); return
    }
    // Links that are not t.me are opened with a plain view intent, with no package preference or
    // chooser.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
}
