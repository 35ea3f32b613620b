/*
 * Builds the app's only screen as a Compose tree, driven entirely by state holders and launchers
 * that the caller creates and owns. When location is granted, the site web view fills the screen,
 * with either an opaque settings overlay or a floating settings button on top of it. Otherwise a
 * permission screen asks for location. A vote prompt, the snackbar host and a battery banner are
 * layered above that. The auth and update dialogs are composed after the root box and open
 * whenever their flags are set.
 */
package com.jalrabex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalrabex.app.data.AppUpdate
import com.jalrabex.app.data.DpsReporter
import com.jalrabex.app.location.GpsLocationSource
import com.jalrabex.app.settings.SettingsStore
import com.jalrabex.app.ui.AuthDialog
import com.jalrabex.app.ui.SettingsScreen
import com.jalrabex.app.ui.SiteWebView
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps no state of its own: every field is a reference shared with the caller. A write here, such
 * as showSettings.value = true, therefore recomposes this content and any other reader of the same
 * holder.
 */
internal class AutoStopAppContent(
    private val settings: SettingsStore,
    private val reporter: DpsReporter,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val snackbarHostState: SnackbarHostState,
    private val batteryOptimized: MutableState<Boolean>,
    private val batteryLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context,
    private val hasLocation: MutableState<Boolean>,
    private val webView: MutableState<WebView?>,
    private val canGoBack: MutableState<Boolean>,
    private val showSettings: MutableState<Boolean>,
    private val controller: AutoStopController,
    private val appSettingsLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val scope: CoroutineScope,
    private val appUpdate: AppUpdate,
    private val showAuth: MutableState<Boolean>,
    private val authorized: MutableState<Boolean>,
    private val currentVersion: String,
    private val updateInfo: MutableState<AppUpdate.Info?>,
    private val snackbarMsg: MutableState<String?>,
    private val uiState: State<AutoStopController.UiState>,
    private val reporting: MutableState<Boolean>,
    private val installPermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val updateProgress: MutableState<Float?>,
    private val needInstallPermission: MutableState<Boolean>,
) {
    /**
     * The invoke operator lets callers use an instance like a composable function. Each State read
     * below subscribes this composition to that holder, so any change to it triggers
     * recomposition.
     */
    @Composable
    operator fun invoke() {
        Box(Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
        ) {
            // No WebView is created until hasLocation turns true, so webView and canGoBack stay at
            // their initial values until then.
            if (hasLocation.value) {
                SiteWebView(
                    url = "https://autostop.example/",
                    modifier = Modifier.fillMaxSize(),
                    onWebViewCreated = { webView.value = it },
                    onCanGoBackChanged = { canGoBack.value = it },
                )
                // Settings is drawn as an opaque full-size box on top of SiteWebView rather than
                // replacing it. The web view stays in composition and keeps its loaded page while
                // settings are open.
                if (showSettings.value) {
                    Box(Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.background)
                    ) {
                        SettingsScreen(
                            settings = settings,
                            controller = controller,
                            onBack = { showSettings.value = false },
                            onOpenAppSettings = {
                                appSettingsLauncher.launch(
                                    Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                        // The package: URI points the system app-details screen at
                                        // this app's own package name.
                                        data = Uri.parse("package:${context.packageName}")
                                    }
                                )
                            },
                            onOpenLogin = { showAuth.value = true },
                            loggedIn = authorized.value,
                            onUpdateNow = {
                                checkUpdate(
                                    scope, appUpdate,
                                    currentVersion, updateInfo,
                                    snackbarMsg, true,
                                )
                            },
                        )
                    }
                } else {
                    // Shown only while settings are closed. It is a circle with 92% opacity, a
                    // shadow and an outline, offset below the status bar by 96dp.
                    Surface(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .statusBarsPadding()
                            .padding(top = 96.dp, end = 12.dp),
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
                        shadowElevation = 4.dp,
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                    ) {
                        IconButton(onClick = { showSettings.value = true }) {
                            Icon(
                                imageVector = Icons.Filled.Settings,
                                contentDescription = "Настройки",
                                tint = MaterialTheme.colorScheme.onSurface,
                            )
                        }
                    }
                }
            } else {
                // The permission result goes to permissionLauncher's callback, which is registered
                // by the caller. Nothing here changes hasLocation directly.
                PermissionScreen(
                    onGrant = { permissionLauncher.launch(GpsLocationSource.requiredPermissions()) },
                    message = "Для предупреждений о ДПС нужен доступ к местоположению. Разрешение используется, только пока приложение активно или включён фоновый режим.",
                )
            }

            // Запрос голоса по ближайшей отметке поверх карты.
            if (hasLocation.value &&
                !showSettings.value &&
                authorized.value
            ) {
                // Reads the prompt from the controller's UI state. It is shown only when location
                // is granted, settings are closed and the user is authorized, all three at once.
                val nearPrompt = uiState.value.nearPrompt
                if (nearPrompt != null) {
                    // enabled is tied to reporting, which onVote also receives, so the buttons
                    // stay disabled while a vote is being sent.
                    VotePrompt(
                        place = nearPrompt,
                        enabled = !reporting.value,
                        onVote = { type ->
                            onVote(
                                controller,
                                scope,
                                reporting,
                                snackbarMsg,
                                reporter,
                                settings,
                                showAuth,
                                type,
                            )
                        },
                        modifier = Modifier.align(Alignment.Center),
                    )
                }
            }

            // Children of the root Box draw in order, so the snackbar and the battery banner sit
            // above the web view and the prompt. The banner's 64dp bottom padding keeps it above
            // the snackbar's 24dp.
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
            )

            // Dismiss only clears the local flag. The system exemption request goes through
            // batteryLauncher, whose result the caller handles.
            if (batteryOptimized.value) {
                BatteryOptimizationBanner(
                    onDismiss = { batteryOptimized.value = false },
                    onOpen = {
                        batteryLauncher.launch(
                            Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                                // Same package: URI form as the app-details intent, here targeting
                                // the battery-optimization exemption request.
                                data = Uri.parse("package:${context.packageName}")
                            }
                        )
                    },
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .navigationBarsPadding()
                        .padding(bottom = 64.dp),
                )
            }
        }
        // On success, authorized turns true, the returned channel is saved to settings and the
        // dialog closes. The vote prompt then becomes eligible on the next recomposition.
        if (showAuth.value) {
            AuthDialog(
                settings = settings,
                reporter = reporter,
                onAuthorized = { ch ->
                    authorized.value = true
                    settings.authChannel = ch
                    showAuth.value = false
                },
                onDismiss = { showAuth.value = false },
            )
        }
        // Copied into a local val because a State property cannot be smart-cast. The non-null
        // check then covers the UpdateDialog call.
        val info = updateInfo.value
        if (info != null) {
            UpdateDialog(
                info = info,
                currentVersion = currentVersion,
                // null, пока загрузка не идёт.
                progress = updateProgress.value,
                needInstallPermission = needInstallPermission.value,
                onUpdate = {
                    if (canInstallApks(context)) {
                        // The download starts only when canInstallApks allows installing. It
                        // writes its progress into updateProgress and reports through updateInfo,
                        // needInstallPermission and snackbarMsg.
                        startUpdateDownload(
                            scope,
                            context,
                            appUpdate,
                            updateProgress,
                            updateInfo,
                            needInstallPermission,
                            snackbarMsg,
                        )
                    } else {
                        // Instead of downloading, this switches the dialog to its permission
                        // state. The user can then grant install rights via onGrantInstall and
                        // press update again.
                        needInstallPermission.value = true
                    }
                },
                onGrantInstall = {
                    installPermissionLauncher.launch(installPermissionIntent(context))
                },
                onDismiss = {
                    // Пока идёт загрузка, диалог не закрывается.
                    if (updateProgress.value == null) {
                        // Clearing updateInfo closes the dialog. Resetting needInstallPermission
                        // at the same time means the next update offer starts without a stale
                        // permission request.
                        updateInfo.value = null
                        needInstallPermission.value = false
                    }
                },
            )
        }
    }

}
