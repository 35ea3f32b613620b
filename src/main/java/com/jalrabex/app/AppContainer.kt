/*
 * Creates each shared service once per process and wires them together; the controller gets the
 * repository, engine, player, settings and location source built above it.
 */
package com.jalrabex.app

import com.jalrabex.app.data.DpsReporter
import com.jalrabex.app.data.ObjectsRepository
import com.jalrabex.app.location.GpsLocationSource
import com.jalrabex.app.settings.SettingsStore
import com.jalrabex.app.warn.WarningEngine
import com.jalrabex.app.warn.WarningPlayer

// Простой ручной DI. Живёт всё время, пока живёт процесс.
class AppContainer(app: App) {
    val settings = SettingsStore(app)
    val repository = ObjectsRepository()
    val reporter = DpsReporter()
    val geo = GpsLocationSource(app)
    /**
     * The warning distances are read from settings once, when the container is constructed.
     */
    val engine = WarningEngine(
        warnDistanceM = settings.warnDistanceMeters,
        criticalDistanceM = settings.criticalDistanceMeters,
    )
    val player = WarningPlayer(app)
    val controller = AutoStopController(app, repository, engine, player, settings, geo)
}
