/*
 * Builds the process-wide AppContainer once; read container only after onCreate.
 */
package com.jalrabex.app

import android.app.Application

class App : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
