package com.jalrabex.app.data

import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ObjectsRepository(private val api: AutoStopApi = ApiFactory.api) {

    sealed interface RefreshResult {
        /** The fetch succeeded. */
        data object Ok : RefreshResult
        /** The fetch failed with an exception. */
        data object ServerUnreachable : RefreshResult
    }

    /**
     * Starts empty, so [activeNow] returns nothing until the first successful [refresh].
     */
    private val _points = MutableStateFlow<List<DpsPoint>>(emptyList())
    private val _places = MutableStateFlow<List<Place>>(emptyList())

    /** All places from the backend. Empty until the first successful
     *  [refreshPlaces]. Independent of the expiry lifecycle that drives
     *  [activeNow]. */
    val places: StateFlow<List<Place>> = _places.asStateFlow()

    /**
     * Pull the full place registry. Single attempt. Returns
     * [RefreshResult.ServerUnreachable] on any exception instead of
     * propagating the failure.
     */
    suspend fun refreshPlaces(): RefreshResult = try {
        // On an exception the previous list is kept, because the assignment never runs.
        _places.value = api.places()
        RefreshResult.Ok
    } catch (e: Exception) {
        Log.w("AutoStop", "places refresh failed: ${e.javaClass.simpleName}: ${e.message}")
        RefreshResult.ServerUnreachable
    }

    /**
     * Filtered view of [_points]: only points that are active now and not
     * clean. Inactive points are already dropped in [refresh], but we filter
     * again here in case time has advanced since the last fetch.
     */
    fun activeNow(): List<DpsPoint> {
        val now = System.currentTimeMillis()
        // `now` is read on every call, so a point that passed the filter in refresh can drop out
        // here later. Clean points stay in [_points] and are hidden only here.
        return _points.value.filter { it.isActive(now) && !it.isClean() }
    }

    /**
     * One-shot refresh. Replaces the entire [_points] snapshot with the
     * currently active points the server returns; there's no merge logic.
     *
     * Single attempt. On any exception returns
     * [RefreshResult.ServerUnreachable]; there's no in-call retry.
     */
    suspend fun refresh(): RefreshResult {
        return try {
            val body = api.objects()
            val now = System.currentTimeMillis()
            // The lambda ignores the current value, so the whole snapshot is replaced. Because
            // `body` and `now` are fixed before the call, a rerun of the lambda gives the same
            // list.
            _points.update { body.filter { it.isActive(now) } }
            RefreshResult.Ok
        } catch (e: Exception) {
            Log.w("AutoStop", "refresh failed: ${e.javaClass.simpleName}: ${e.message}")
            RefreshResult.ServerUnreachable
        }
    }
}
