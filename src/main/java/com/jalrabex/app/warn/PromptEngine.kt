package com.jalrabex.app.warn

import com.jalrabex.app.data.Place
import com.jalrabex.app.location.MockRoute

/** Какое место предложить для голоса: ближайшее в радиусе приёма отчёта, ещё не отвеченное. */
object PromptEngine {
    /** The backend takes a report only within this many metres of a place. */
    const val RADIUS_M = 50.0

    private val answered = HashSet<String>()

    @Synchronized
    fun markAnswered(key: String) {
        answered += key
    }

    /** An answered place stays away until the car has left its radius. */
    @Synchronized
    fun nearPlace(places: List<Place>, lat: Double, lon: Double): Place? {
        val near = places.map { it to MockRoute.haversineMeters(lat, lon, it.lat, it.lon) }
            .filter { it.second <= RADIUS_M }
        answered.retainAll(near.map { it.first.key }.toSet())
        return near.filter { it.first.key !in answered }.minByOrNull { it.second }?.first
    }
}
