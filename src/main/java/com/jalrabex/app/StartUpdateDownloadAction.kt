package com.jalrabex.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.jalrabex.app.data.AppUpdate
import kotlinx.coroutines.CoroutineScope

/** Captures the update action's arguments and runs it when invoked. */
class StartUpdateDownloadAction(val context: Context, val scope: CoroutineScope, val update: AppUpdate, val updateProgress: MutableState<Float?>, val updateInfo: MutableState<AppUpdate.Info?>, val needInstallPermission: MutableState<Boolean>, val snackbarMsg: MutableState<String?>) : () -> Unit
{
    /**
     * Passes every captured value unchanged to startUpdateDownload.
     */
    override fun invoke() = startUpdateDownload(scope, context, update, updateProgress, updateInfo, needInstallPermission, snackbarMsg)

}
