/*
 * Hosts the single Compose screen and keeps its top-level state: location and battery-exemption
 * checks, voting authorization, update checks and downloads, snackbar messages and Back
 * navigation. AutoStopApp keeps this state in remembered MutableState holders and passes them,
 * with the activity-result launchers, to AutoStopAppContent. Helper functions such as checkUpdate,
 * startUpdateDownload and onVote take the same holders and write to them from coroutines in the
 * composition scope, so the screen recomposes when they finish. User messages go through
 * snackbarMsg, which an effect shows and then clears. The foreground service is started only after
 * fine location has been confirmed.
 */
package com.jalrabex.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.jalrabex.app.data.AppUpdate
import com.jalrabex.app.data.DpsReporter
import com.jalrabex.app.data.Place
import com.jalrabex.app.location.GpsLocationSource
import com.jalrabex.app.service.AutoStopService
import com.jalrabex.app.settings.SettingsStore
import com.jalrabex.app.ui.theme.AutoStopTheme
import com.jalrabex.app.ui.theme.ThemeMode
import com.jalrabex.app.ui.theme.Amber
import com.jalrabex.app.ui.theme.MapGreen
import com.jalrabex.app.ui.theme.MapRed
import com.jalrabex.app.ui.theme.resolveDark
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The cast requires App to be this process's Application class; the container and
        // everything in it outlive the activity.
        val container = (application as App).container

        // Тема выставляется ДО super.onCreate, иначе на миг мелькнёт неверный фон окна.
        if (!ThemeMode.AUTO.resolveDark()) {
            // Only a light result changes the style; a dark result keeps the theme the activity
            // already has.
            setTheme(R.style.Theme_AutoStop_Light)
        }

        super.onCreate(savedInstanceState)
        // Edge-to-edge: контент рисуется под системными барами.
        enableEdgeToEdge()
        setContent { AutoStopApp(container.settings, container.controller, container.reporter) }
    }
}

/**
 * remember keeps these holders across recompositions but not across activity recreation, so flags
 * such as settingsOpen or reporting start over after a rotation.
 */
@Composable
fun AutoStopApp(store: SettingsStore, controller: AutoStopController, reporter: DpsReporter) {
    val context = LocalContext.current

    // «Назад» сначала закрывает настройки, затем листает историю встроенного WebView.
    val showSettings = remember { mutableStateOf(false) }
    var settingsOpen by showSettings
    // The WebView reports whether it can go back; with history, Back goes back in it.
    val canGoBack = remember { mutableStateOf(false) }
    val webCanGoBack by canGoBack
    // Holds the WebView instance so the Back handler can call goBack on it; while null, Back with
    // settings closed does nothing.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    // The initial value is a synchronous permission check, so the first composition already
    // reflects a permission granted earlier.
    val hasLocationState = remember { mutableStateOf(GpsLocationSource.hasFineLocation(context)) }
    var hasLocation by hasLocationState
    // Enabled only when something can consume Back; otherwise the system's default handling
    // applies.
    BackHandler(enabled = settingsOpen || webCanGoBack) {
        // With settings closed, Back goes to WebView history; if no WebView is attached, nothing
        // happens.
        if (settingsOpen) settingsOpen = false else webViewRef.value?.goBack()
    }

    // Статус авторизации для голосования.
    val authorized = remember { mutableStateOf(false) }
    // Starts false and becomes true only after an authStatus reply in the effect below.
    var votingAuthorized by authorized
    // Closing the auth screen (true to false) triggers a fresh status check below.
    val showAuthState = remember { mutableStateOf(false) }
    val showAuth by showAuthState
    // Set by onVote while a submission is running, so further taps return early.
    val reporting = remember { mutableStateOf(false) }
    // Coroutines launched here are cancelled when AutoStopApp leaves the composition, including
    // unfinished update downloads and votes.
    val scope = rememberCoroutineScope()
    // Holds the controller's latest state as Compose State; onVote reads the controller directly
    // instead, at tap time.
    val uiState = controller.state.collectAsState()

    // Сообщения пользователю — Snackbar поверх контента.
    val snackbar = remember { SnackbarHostState() }
    // One pending message at a time; writing a different string restarts the effect below.
    val snackbarMsg = remember { mutableStateOf<String?>(null) }
    var toastText by snackbarMsg
    // showSnackbar suspends until the snackbar goes away, then the text is cleared to null, which
    // restarts the effect with nothing to show. A new, different message cancels the running
    // effect and its snackbar; writing the same text while it is still set changes nothing.
    LaunchedEffect(toastText) {
        toastText?.let { snackbar.showSnackbar(it); toastText = null }
    }

    // Проверка новой версии: на старте — без сообщений, вручную — с ответом.
    val updater = remember { AppUpdate() }
    // Falls back to "0.0.0" when versionName is null or the lookup throws.
    val currentVersion = remember {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
            .getOrNull() ?: "0.0.0"
    }
    // Non-null while an update offer is pending; startUpdateDownload clears it on success and on
    // failure.
    val updateInfo = remember { mutableStateOf<AppUpdate.Info?>(null) }
    // Прогресс загрузки обновления: null — загрузки нет, 0..1 — идёт скачивание.
    val updateProgress = remember { mutableStateOf<Float?>(null) }
    // Passes manual = false, so an available update still fills updateInfo but "latest version"
    // and connection errors stay silent.
    LaunchedEffect(Unit) { checkUpdate(scope, updater, currentVersion, updateInfo, snackbarMsg, manual = false) }
    // True while an update is waiting for the user to allow installs from this app.
    val needInstallPermission = remember { mutableStateOf(false) }
    var pendingUpdate by needInstallPermission
    // The result code is not used; canInstallApks is checked again after returning and alone
    // decides whether the download starts.
    val installPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        if (canInstallApks(context)) {
            pendingUpdate = false
            startUpdateDownload(scope, context, updater, updateProgress, updateInfo, needInstallPermission, snackbarMsg)
        } else {
            toastText = "Разрешите установку из этого источника — иначе обновление не поставится"
        }
    }
    // Runs on first composition (showAuth false) and again each time the auth screen closes;
    // opening it only cancels the previous run. An unauthorized reply or a null channel leaves the
    // stored authChannel unchanged.
    LaunchedEffect(showAuth) {
        if (!showAuth) {
            val status = reporter.authStatus(store)
            votingAuthorized = status.authorized
            if (status.authorized && status.channel != null) {
                store.authChannel = status.channel
            }
        }
    }

    // Only fine location counts: if the user allows just approximate location, hasLocation stays
    // false and the service is not started.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        hasLocation = result[Manifest.permission.ACCESS_FINE_LOCATION] == true
        // Сервис поднимаем только при точном местоположении.
        if (hasLocation) ensureService(context, controller)
    }

    // После возврата из системных настроек перепроверяем право на точное местоположение.
    val locationSettingsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        // The permission is re-read because this launcher gets no grant result; this path only
        // updates the flag and does not call ensureService.
        hasLocation = GpsLocationSource.hasFineLocation(context)
    }

    // При входе: если право уже есть — запускаем сервис.
    LaunchedEffect(Unit) {
        hasLocation = GpsLocationSource.hasFineLocation(context)
        if (hasLocation) {
            ensureService(context, controller)
        }
    }

    // Плашка, пока приложение под оптимизацией батареи.
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    // True means the app is not exempt from battery optimization.
    val batteryOptimized = remember {
        mutableStateOf(!powerManager.isIgnoringBatteryOptimizations(context.packageName))
    }
    var batteryRestricted by batteryOptimized
    val batteryOptLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        // Re-queried after returning from the system screen, since the user may leave the setting
        // unchanged.
        batteryRestricted = !powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }

    // Uses the same mode that MainActivity.onCreate resolved when choosing the window style.
    AutoStopTheme(ThemeMode.AUTO) {
        // The trailing () invokes what AutoStopAppContent returns; the holders are passed whole so
        // the content can both read and write them.
        AutoStopAppContent(
            settings = store,
            reporter = reporter,
            permissionLauncher = launcher,
            snackbarHostState = snackbar,
            batteryOptimized = batteryOptimized,
            batteryLauncher = batteryOptLauncher,
            context = context,
            hasLocation = hasLocationState,
            webView = webViewRef,
            canGoBack = canGoBack,
            showSettings = showSettings,
            controller = controller,
            appSettingsLauncher = locationSettingsLauncher,
            scope = scope,
            appUpdate = updater,
            showAuth = showAuthState,
            authorized = authorized,
            currentVersion = currentVersion,
            updateInfo = updateInfo,
            snackbarMsg = snackbarMsg,
            uiState = uiState,
            reporting = reporting,
            installPermissionLauncher = installPermissionLauncher,
            updateProgress = updateProgress,
            needInstallPermission = needInstallPermission,
        )()
    }
}

/**
 * Returns at once; the result lands in updateInfoState later. A non-null Info is stored whether or
 * not manual is set, while the "latest version" and connection-error messages appear only when
 * manual is true. Any Exception from check is caught here.
 */
fun checkUpdate(
    scope: CoroutineScope,
    updater: AppUpdate,
    currentVersion: String,
    updateInfoState: MutableState<AppUpdate.Info?>,
    snackbarMsg: MutableState<String?>,
    manual: Boolean,
) {
    // These delegated locals write through to the shared holders, so assignments inside the
    // coroutine reach the UI.
    var updateInfo by updateInfoState
    var toastText by snackbarMsg
    scope.launch {
        try {
            val info = updater.check(currentVersion)
            if (info != null) updateInfo = info
            else if (manual) toastText = "У вас последняя версия ($currentVersion)"
        } catch (e: Exception) {
            if (manual) toastText = "Не удалось проверить обновление — нет связи с сервером"
        }
    }
}

/**
 * Always downloads to the same file name under the cache directory, then opens the system
 * installer. Both outcomes reset progress, the pending offer and the install-permission flag.
 */
fun startUpdateDownload(
    scope: CoroutineScope,
    context: Context,
    updater: AppUpdate,
    updateProgressState: MutableState<Float?>,
    updateInfoState: MutableState<AppUpdate.Info?>,
    needInstallPermission: MutableState<Boolean>,
    snackbarMsg: MutableState<String?>,
) {
    var updateProgress by updateProgressState
    var updateInfo by updateInfoState
    var pendingUpdate by needInstallPermission
    var toastText by snackbarMsg
    scope.launch {
        // Set before the request starts, so UpdateDialog, which treats any non-null progress as
        // busy, locks at once.
        updateProgress = 0f
        try {
            val apk = File(context.cacheDir, "updates/autostop-latest.apk")
            // Each callback overwrites the progress, a fraction from 0 to 1.
            updater.download(apk) { p -> updateProgress = p }
            updateInfo = null
            pendingUpdate = false
            updateProgress = null
            // Launched only after the state is reset; if starting the installer throws, the catch
            // below reports it with the download-failure message.
            context.startActivity(AppUpdate.installIntent(context, apk))
        } catch (e: Exception) {
            updateProgress = null
            updateInfo = null
            pendingUpdate = false
            toastText = "Не удалось скачать обновление"
        }
    }
}

// Голос берётся по свежим (не старше 30 с) координатам телефона.
fun onVote(
    controller: AutoStopController,
    scope: CoroutineScope,
    reportingState: MutableState<Boolean>,
    snackbarMsg: MutableState<String?>,
    reporter: DpsReporter,
    store: SettingsStore,
    showAuthState: MutableState<Boolean>,
    type: String,
) {
    // The guard and the freshness check run synchronously on the caller's thread; only the
    // submission runs in a coroutine.
    var reporting by reportingState
    var toastText by snackbarMsg
    var showAuth by showAuthState
    if (reporting) return
    // One snapshot is used throughout, so the prompt marked answered later is the one on screen at
    // tap time, even if the state changes during the request.
    val current = controller.state.value
    val location = current.myLocation
        ?.takeIf { System.currentTimeMillis() - current.myLocationAt <= 30_000L }
    if (location == null) {
        toastText = "Нет свежих GPS-координат — включите геолокацию и подождите"
        return
    }
    scope.launch {
        // Set inside the coroutine and cleared before the result is handled, so the message
        // appears after the flag drops.
        reporting = true
        val result = reporter.submit(store, location.latitude, location.longitude, type)
        reporting = false
        // Each ReportResult variant maps to one message; only Ok marks the prompt answered, and
        // RateLimited falls back to 30 s when retryAfterSec is null.
        when (result) {
            is DpsReporter.ReportResult.Ok -> {
                // If no prompt was showing at tap time, nothing is marked.
                current.nearPrompt?.let { controller.markPromptAnswered(it.key) }
                // "active" is the type sent by the "СТОЯТ" button; any other type, such as
                // "clean", gets the clean wording.
                toastText = if (type == "active") "ДПС отмечено: «${result.placeName}»" else "Чисто: «${result.placeName}»"
            }
            is DpsReporter.ReportResult.NoPlace -> toastText = "Точка не принята: нет места в радиусе 50 м"
            is DpsReporter.ReportResult.RateLimited -> toastText = "Слишком часто — подождите ${result.retryAfterSec ?: 30} с"
            is DpsReporter.ReportResult.Unauthorized -> {
                toastText = "Авторизация потеряна — войдите заново"
                // Reopening auth makes AutoStopApp's LaunchedEffect(showAuth) re-read the status
                // once the screen closes.
                showAuth = true
            }
            is DpsReporter.ReportResult.Failed -> toastText = result.message
        }
    }
}

/**
 * Before Android O, installing from unknown sources is not a per-app permission, so the check
 * passes there.
 */
fun canInstallApks(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

/**
 * Prefers this package's unknown-sources page; resolveActivity returns null when no activity
 * handles that action, and then the app details page is used.
 */
fun installPermissionIntent(context: Context): Intent {
    val packageUri = Uri.parse("package:${context.packageName}")
    val direct = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri)
    return if (direct.resolveActivity(context.packageManager) != null) direct else {
        // Запасной вариант — страница сведений о приложении.
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri)
    }
}

/**
 * Called from the permission result and from the entry effect, each only after fine location is
 * confirmed; the controller starts before the service.
 */
private fun ensureService(context: Context, controller: AutoStopController) {
    controller.start()
    AutoStopService.start(context)
}

/**
 * The two buttons pass "active" and "clean", the type strings onVote forwards to
 * DpsReporter.submit; enabled switches both at once.
 */
@Composable
fun VotePrompt(
    place: Place,
    enabled: Boolean,
    onVote: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Фона у колонки нет — видны лишь название метки, круглые кнопки и их подписи.
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // A 999 dp corner radius exceeds any height here, so the label becomes a pill; 0xCC gives
        // the dark backing partial transparency.
        Surface(shape = RoundedCornerShape(999.dp), color = Color(0xCC141618)) {
            Text(
                "«${place.name}»",
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.Top,
        ) {
            VoteButton(
                iconRes = R.drawable.ic_thumb_up,
                label = "СТОЯТ",
                color = MapRed,
                enabled = enabled,
                onClick = { onVote("active") },
                contentDescription = "ДПС стоят — отметить",
            )
            VoteButton(
                iconRes = R.drawable.ic_thumb_down,
                label = "ЧИСТО",
                color = MapGreen,
                enabled = enabled,
                onClick = { onVote("clean") },
                contentDescription = "ДПС не стоят — отметить чисто",
            )
        }
    }
}

/**
 * A 96 dp circle filled with the given color at 55 % alpha, with a 4 dp white ring; the caption
 * pill below sits outside the clickable area.
 */
@Composable
private fun VoteButton(
    iconRes: Int,
    label: String,
    color: Color,
    enabled: Boolean,
    contentDescription: String,
    onClick: () -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Surface with onClick handles both the click and the disabled state, so a disabled button
        // ignores taps.
        Surface(
            onClick = onClick,
            enabled = enabled,
            shape = CircleShape,
            color = color.copy(alpha = 0.55f),
            modifier = Modifier.size(96.dp).border(4.dp, Color.White.copy(alpha = 0.9f), CircleShape),
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    painter = painterResource(iconRes),
                    contentDescription = contentDescription,
                    tint = Color.White,
                    modifier = Modifier.size(38.dp),
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        Surface(shape = RoundedCornerShape(999.dp), color = Color(0xCC141618)) {
            Text(
                label,
                color = Color.White,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 5.dp),
            )
        }
    }
}

/**
 * Non-null progress means a download is running; outside taps and Back are then ignored, while
 * onDismiss still goes to the content together with downloading = busy.
 */
@Composable
fun UpdateDialog(
    info: AppUpdate.Info,
    currentVersion: String,
    progress: Float?,
    needInstallPermission: Boolean,
    onUpdate: () -> Unit,
    onGrantInstall: () -> Unit,
    onDismiss: () -> Unit,
) {
    val busy = progress != null
    // Во время загрузки диалог не закрывается.
    Dialog(onDismissRequest = { if (!busy) onDismiss() }) {
        Surface(
            shape = RoundedCornerShape(10.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            UpdateDialogContent(
                downloading = busy,
                needInstallPermission = needInstallPermission,
                info = info,
                progress = progress,
                currentVersion = currentVersion,
                onDismiss = onDismiss,
                onGrantInstall = onGrantInstall,
                onUpdate = onUpdate,
            )
        }
    }
}

// Заставка/запрос прав
@Composable
fun PermissionScreen(onGrant: () -> Unit, message: String) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(96.dp).border(7.dp, MapRed, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Surface(color = Color.White, shape = CircleShape, modifier = Modifier.fillMaxSize()) {
                // The 30 dp padding plus the 6 px end inset keeps the round caps, which reach half
                // the 16 dp stroke past each end, inside the white circle.
                Canvas(Modifier.fillMaxSize().padding(30.dp)) {
                    drawLine(MapRed, Offset(6f, 6f), Offset(size.width - 6f, size.height - 6f), 16.dp.toPx(), StrokeCap.Round)
                    drawLine(MapRed, Offset(size.width - 6f, 6f), Offset(6f, size.height - 6f), 16.dp.toPx(), StrokeCap.Round)
                }
            }
        }
        Spacer(Modifier.height(20.dp))
        Text("ДПС-Радар", color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(12.dp))
        Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
        Spacer(Modifier.height(24.dp))
        Button(onGrant, Modifier.fillMaxWidth().height(64.dp)) { Text("РАЗРЕШИТЬ GPS-ГЕОЛОКАЦИЮ") }
        Spacer(Modifier.height(12.dp))
        Text(
            "Фоновая геолокация запрашивается отдельно в системных настройках.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Holds no state: both buttons only invoke the callbacks, and whether the banner shows is decided
 * by the caller.
 */
@Composable
fun BatteryOptimizationBanner(
    onDismiss: () -> Unit,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        shadowElevation = 6.dp,
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(painterResource(R.drawable.ic_warning), null, tint = Amber, modifier = Modifier.size(22.dp))
            Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                Text("Фоновая работа", style = MaterialTheme.typography.titleSmall)
                Text(
                    "Разрешите работу без ограничений, иначе Android остановит предупреждения при выключенном экране.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            TextButton(onOpen) { Text("Открыть") }
            TextButton(onDismiss) { Text("Позже") }
        }
    }
}
