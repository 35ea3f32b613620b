package com.jalrabex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.jalrabex.app.ui.theme.ThemeMode
import com.jalrabex.app.ui.theme.resolveDark

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Application.onCreate runs before any activity, so container is already set.
        val container = (application as App).container

        // Тема выставляется ДО super.onCreate, иначе на миг мелькнёт неверный фон окна.
        if (!ThemeMode.AUTO.resolveDark()) {
            setTheme(R.style.Theme_AutoStop_Light)
        }

        super.onCreate(savedInstanceState)
        // Edge-to-edge: контент рисуется под системными барами.
        enableEdgeToEdge()
        // Objects come from the process-wide container, so recreating the activity keeps them.
        setContent { AutoStopApp(container.settings, container.controller, container.reporter) }
    }
}
