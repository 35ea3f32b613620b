package com.jalrabex.app

import android.content.Context
import android.location.Location
import android.os.PowerManager
import com.jalrabex.app.data.ObjectsRepository
import com.jalrabex.app.data.Place
import com.jalrabex.app.location.GpsLocationSource
import com.jalrabex.app.location.MockLocationSource
import com.jalrabex.app.settings.SettingsStore
import com.jalrabex.app.warn.PromptEngine
import com.jalrabex.app.warn.Warning
import com.jalrabex.app.warn.WarningEngine
import com.jalrabex.app.warn.WarningPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Общая логика AutoStop: циклы обновления точек и локации, применение порогов
 * из настроек и переключение источника локации (GPS / мок).
 */
class AutoStopController(
    private val app: Context,
    private val repository: ObjectsRepository,
    private val engine: WarningEngine,
    private val player: WarningPlayer,
    private val settings: SettingsStore,
    private val gps: GpsLocationSource,
) {

    data class UiState(
        val places: List<Place> = emptyList(),
        val nearPrompt: Place? = null,
        val myLocation: Location? = null,
        val myLocationAt: Long = 0,
        val lastWarning: Warning? = null,
        val mockDrive: Boolean = false,
        /** Число активных точек. */
        val activeCount: Int = 0,
    )

    /**
     * SupervisorJob keeps a failure in one loop or collector from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    private var refreshJob: Job? = null
    private var locationJob: Job? = null
    private var sourceJob: Job? = null
    internal var sourceIsMock = false
    @Volatile
    private var running = false

    /** Прогон активен: true в окне между [start] и [stop]. */
    val isRunning: Boolean get() = running

    fun start() {
        // A repeated start is ignored, so a second pair of loops is never launched on the same
        // scope.
        if (running) return
        running = true
        // Thresholds are copied only here and in explicit syncThresholds calls. Later settings
        // changes need another call.
        syncThresholds()
        refreshJob = scope.launch { refreshLoop() }
        locationJob = scope.launch { locationLoop() }
    }

    /** Останавливает refresh/location loops и источник локации (см. [isRunning]). Состояние не
     *  сбрасывается — следующий [start] продолжит. */
    fun stop() {
        // Clearing running first also stops any loop iteration that is not yet cancelled at its
        // next check.
        running = false
        refreshJob?.cancel()
        locationJob?.cancel()
        sourceJob?.cancel()
        refreshJob = null
        locationJob = null
    }

    /** Переносит пороги из настроек в WarningEngine. */
    fun syncThresholds() {
        engine.warnDistanceMeters = settings.warnDistanceMeters
        engine.criticalDistanceMeters = settings.criticalDistanceMeters
    }

    /** Отмечает подсказку о месте как отвеченную и пересчитывает nearPrompt. */
    fun markPromptAnswered(placeKey: String) {
        PromptEngine.markAnswered(placeKey)
        _state.update { state -> state.copy(
            nearPrompt = state.myLocation?.let {
                PromptEngine.nearPlace(
                    state.places, it.latitude, it.longitude,
                )
            },
        ) }
    }

    private suspend fun refreshLoop() {
        while (scope.isActive && running) { // цикл работает, пока прогон активен
            val serverResult = repository.refresh()
            // Места обновляются отдельным запросом.
            repository.refreshPlaces()
            val active = repository.activeNow()
            _state.update { state -> state.copy(
                places = repository.places.value,
                nearPrompt = state.myLocation?.let {
                    PromptEngine.nearPlace(
                        repository.places.value, it.latitude, it.longitude,
                    )
                },
                activeCount = active.size,
            ) }
            // ServerUnreachable → редкий ретрай; иначе — интервал по состоянию экрана.
            val interval = if (serverResult == ObjectsRepository.RefreshResult.ServerUnreachable)
                UNREACHABLE_RETRY_MS
            else refreshInterval()
            delay(interval)
        }
    }

    /** Экран включён — 15 с, выключен — 60 с. */
    private fun refreshInterval(): Long {
        val power = app.getSystemService(Context.POWER_SERVICE) as PowerManager
        return if (power.isInteractive) 15_000L else 60_000L
    }

    private suspend fun locationLoop() {
        while (scope.isActive && running) { // цикл работает, пока прогон активен
            // Источник сменили в настройках или он не запущен (старт, конец мок-поездки) —
            // перезапускаем поток на лету.
            val wantMock = settings.mockDriveEnabled
            if (wantMock != sourceIsMock || sourceJob?.isActive != true) {
                sourceIsMock = wantMock
                _state.update { it.copy(mockDrive = wantMock) }
                sourceJob?.cancel()
                // Дождаться фактической отмены предыдущего коллектора, чтобы его завершение
                // не сработало после запуска нового.
                sourceJob?.join()
                sourceJob = scope.launch {
                    if (!wantMock) {
                        gps.locations(LOCATION_INTERVAL_MS).collect { loc -> onLocation(loc) }
                    } else {
                        // The finally block runs whether the mock drive ends on its own or is
                        // cancelled, so settings, UI state and sourceIsMock all return to non-mock
                        // together.
                        try {
                            MockLocationSource().locations().collect { loc -> onLocation(loc) }
                        } finally {
                            // Мок-поездка завершилась или отменена — выключаем мок-режим.
                            settings.mockDriveEnabled = false
                            _state.update { it.copy(mockDrive = false) }
                            sourceIsMock = false
                        }
                    }
                }
            }
            // A source change in settings takes effect within about 500 ms.
            delay(500) // проверяем смену источника
        }
    }

    private fun onLocation(loc: Location) {
        _state.update { state -> state.copy(
            myLocation = loc,
            myLocationAt = System.currentTimeMillis(),
            nearPrompt = PromptEngine.nearPlace(
                state.places, loc.latitude, loc.longitude,
            ),
        ) }

        // Only the nearest active point is evaluated, by the engine's own distance. With no active
        // points the location and nearPrompt are still stored, but no warning is checked.
        val nearestPoint = repository.activeNow().minByOrNull {
            engine.distanceTo(it, loc.latitude, loc.longitude)
        } ?: return

        // A null result means no warning: nothing is played and lastWarning keeps its previous
        // value.
        engine.evaluate(nearestPoint, loc.latitude, loc.longitude)?.let { warning ->
            player.play(warning)
            _state.update { it.copy(lastWarning = warning) }
        }
    }

    companion object {
        private const val LOCATION_INTERVAL_MS = 3000L
        // Пауза перед повтором, если сервер недоступен.
        private const val UNREACHABLE_RETRY_MS = 60_000L
    }
}
