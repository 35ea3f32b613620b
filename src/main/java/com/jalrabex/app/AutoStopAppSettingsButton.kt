/*
 * Settings icon button that only sets the caller-owned showSettings state to true; whoever reads
 * that state must reset it to close settings.
 */
package com.jalrabex.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun AutoStopAppSettingsButton(showSettings: MutableState<Boolean>) {
    IconButton(onClick = { showSettings.value = true }) { Icon(Icons.Filled.Settings, contentDescription = null) }
}
