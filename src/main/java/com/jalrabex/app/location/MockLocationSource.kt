/*
 * Replays the points from MockRoute.buildLocations() as a Flow, waiting between points for the
 * difference of their timestamps. The active flag is shared by the running flow, isRunning and
 * stop(), and clearing it ends the loop before the next point. Once the route is finished or
 * stopped, the flow closes itself.
 */
package com.jalrabex.app.location

import android.location.Location
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Демо-источник: эмитит маршрут `MockRoute` с задержкой между точками, равной
 * разнице временных меток маршрута (паузы от 60 с идут без задержки).
 */
class MockLocationSource {

    private var active = false

    val isRunning: Boolean get() = active

    fun locations(): Flow<Location> = callbackFlow {
        active = true
        var previous: Location? = null
        try {
            for (loc in MockRoute.buildLocations()) {
                // The flag is checked before each point's delay, so a point that is already
                // waiting is still sent after stop().
                if (!active) break
                val prevTime = previous?.time
                if (prevTime != null) {
                    val gap = loc.time - prevTime
                    // Points 5 000 ms apart wait 5 s, while a gap of 60 000 ms or more, zero or
                    // negative is sent at once.
                    if (gap > 0 && gap < 60_000L) delay(gap)
                }
                trySend(loc)
                previous = loc
            }
        } finally {
            active = false
            close()
        }
        awaitClose { active = false }
    }

    fun stop() {
        active = false
    }
}
