/*
 * Supplies a fixed simulated drive. The encoded route is decoded once, when the object is first
 * initialised, into latitude/longitude vertices. path resamples those vertices into evenly spaced
 * points, using haversineMeters to measure each segment. buildLocations turns each resampled point
 * into an Android Location with a synthetic, steadily rising timestamp. Nothing changes after
 * initialisation, and each call returns a new list.
 */
package com.jalrabex.app.location

import android.location.Location
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Bundled GPS mock route, delivered as a Google-encoded polyline (decoded by [decodePolyline]).
 */
object MockRoute {

    private const val ENCODED =
        "}`rdbBcxodzApAoDtAaDpSca@pWsg@}DsNmNu]ePe_@w`@e_A{BmFiHsPwC_HwgAmiCeGsNyP_a@}m@}wAwEwKwEiLQa@y^" +
        "m}@sCaHyBeFoG|J_ItLkN`TaCrDsk@r{@ee@ps@cMjR}DdG}CuHsPga@_GsNm@wAk`@k_A{I}SuSkf@}@sB}[_v@gLqXoFgMkCiGmw@" +
        "ujByOa_@cIiRkDlFcL~P__A~vAqJ|Nu[jf@e`@rl@yYld@}iBrrCwwAjxBrCtGb]zw@jOb_@b@dAdO~]dJnTpTnh@hb@jbAt`@l_AtKlWhG|NjGbOrCxGlVvk@" +
        "`I`ObCzIdx@|kBdQpa@bDxH~EdL`CzF|Xlp@vUhj@nh@|mAhUni@hTrg@lDjIhe@zgA`IfRtA`D`DtHeIjMiMdSeJrNwF|IiFbIuLxQme@~s@gJnNiC|DyT`]um@h_A" +
        "aAzAaNvS{K`PmoBhvCcFbIm|@|qAsItMoe@ps@_JpOmDjH_BzE{ChM{B~MaClSq@xHAN_Hxv@fG|a@xIpc@vLlr@pFd[SrRCzBW`RQpFYnJu@hOo@hIm@tHoBzP{BdQwAdIoBdL" +
        "iBpIm@pCqHzZ}FdQ}JxVwM`X}LjTgNzSoLjMoNrL_R~KcU~JySdH_]hHoz@pL}w@jLk_AbN}g@fI}p@`Em}@hJkWdCcs@|G_]nF}}@tOgL`EgG~CoItEcl@r_@{M`H{JfEmVp" +
        "IsJtBkMnAy~AnKwVbAkTViPEgNQaNq@}LoAaV_GoVwFiNkE{^yNcr@}Zua@yNeIsCgJcByHq@uKQgG?EaPa@w}A`@}OvDsl@jBg[lEqt@~@sOf@iNbFgtAl@sQyEEqrAy@o]_@yBg" +
        "@aBeAgB_CuCsGoB{Eey@ckBe^uw@}NqZeF{F{EeCuO_EqNmCiK{Awq@}KeJkAj]i|D|Feu@bAwM{IcC_G{A_aAoU_FkA_HeBgM_DyIwBm`@mJkm@oNsKeCaImBadAeR}d@mKoW_Hm" +
        "IyBfIuxAlD{n@nFo`AhV{~DtCee@h@wInGshAhEay@nAqU|Ayi@NeVMkRUmKwAwUm@mFmD}Xo@iFi@kE_BkMuEag@_BcXU_YNkZZqR{[oGtEebAlEsAzU|Ba@pHwAfXiBpf@[pROjZT~X~A" +
        "bXtE`g@hCvSn@hFlD|Xl@lFvAvUTlKLjROdV}Axi@oApUiE`y@oGrhAi@vIuCde@iVz~DoFn`AmDzn@gItxAyC~a@uF~x@_L~_Ba@tFeBhM}J~q@_ArGeCvN}CzQuSvmAwBhKsXts" +
        "AaMjm@gOpt@cBlI{AbI_Qn{@eBlLaAlJKhFJ`Fh@hEzAlGjCpFhFxFhLhIvS~M~RlM|NpJzMvIpD~BtRdMz}@xn@jDzD`AbFh@|G`AbWLjJG`D]~Bk@vAq@|@gC~A_MjCkNdG" +
        "aHlEsV~Tw@~@sBjB}KxKmK|NaMjUaZze@s}N~{UyDjGcY`e@uG~NuLf\\aLj^sI~Uz@nBbFbLz@tB{@uBcFcL{@oBrI_V`Lk^tLg\\tG_ObYae@xDkGrjGe_K~qFy{I`Z{e@jM" +
        "kKvLaIlTeKd[wMfRiGhPmEbNcBbV_@nOb@fQjBtN|CpT~HhCy@xA}Ax@yBV}CGmCy@sDgP{ImO}F{KsCkH}AuKkF}EoBqTeEiIcC}HuDaAcWi@}GaAcFfDoQ`FyYzNm|@lCePt@sE" +
        "tCcQpRwjAla@cvBrs@shEtBqP`G{w@tDsl@xEkt@hHcoAl`@lJxIvBfM~C~GdB~EjA~`AnUx@iN`UeoDh]wgFzOawAnVuyDbE{LnDsp@dD}LzAkI~D{]hEu\\|Es[~FeZhIoZfOu" +
        "f@hX{q@tz@qvBzL{YvCuX|[yt@jLqV|Oc\\je@c}@|Zgj@fV}_@|lAwiBdgAwaBvnB{wCfgCwwDrEkHpsAevBz@sAzGsKbCe@jBTdApAf@zBLzCUxCcBlH{ChF}BrFeMvYuGfLiDj" +
        "G{P|YqXz`@}hA|`BmMvQwZql@_Yco@i\\o}@yAwDsK}XwCwHkXos@er@{hBgKkXwAuD[w@mHqReDyIyGgQsDsJyD_KsAiDgEsKyFqOw@wBeF{MzCoMyGcQeKUbOh`@dFzMv@vBxFpOf" +
        "ErKrAhDlJrVxGfQdDxIlHpRZv@vAtDfKjXdr@zhBjXns@vCvHrK|XxAvDh\\n}@~Xbo@vZpl@lMwQ|hA}`BpX{`@zP}YhDkGtGgLdMwY|BsFzCiFvBaDdE_I|DuKpFeWpFaSrF_M`f@" +
        "st@xVg_@hr@odApAoB`H_LjI`TvB|EvNp]pHjQre@jiArBjEiHbHsB|CkCzD{FpIyCnE{AxB_ChDvPjb@??wPkb@~BiDzAyBxCoEzFqIjC{DrB}Cib@meAjAmRre@jiAvBoA|AuB`AeDyL" +
        "e_@gIiSea@saAqBwEuMm[bHiKpPuWlUgZhUqWdUmV|EuF|CcDpZ{[lCuChi@cl@ln@_q@bFoFdGyGdFqFhEsElQkRvU}V|NyO~P}Q`EjLzCzH`JeJtYzr@jGrObCf@fDkCbYic@xZse@cc" +
        "@_eAsEcMjDuDro@er@xZg\\tC}CtB{BzBaCjWsX~LuM|BeCtGeHnFzLrmBjuEnIlOhF|JdEhHdYfg@|S~e@di@nmAnGtR~GtS~a@|qApPjf@fCbGpTjh@fOr]vC~G~`Bbx" +
        "DrEpKjF|LrbAr`CrB|ErEfKkQtVuAtD_@vEXlE{CpEyNhTux@|lAkRxWoCvDeDpE}@sB}[_v@gLqXoFgMy{@_sByOa_@cIiRuHuQ}X{p@ea@s`A}DhGwf@tv@y_@hl@{ElHsG|JyFvIkN" +
        "fUe~@lzAe^y~@a]gx@{BmFk[le@{v@ljA{NnTeIvLovAtyBba@t_Ad`@d_A~_@n}@hKjV|@rBbSde@rCtGb]zw@nPha@dO~]dJnTpTnh@hb@jbAt`@l_AtKlWhG|NjGbOrCxGlVv" +
        "k@`I`ObGgI~x@ioApUw]nwAuyBfKaPhEuGtEuGtM{R|h@ix@|_@ul@jZkd@lMiSfa@co@~GuK|DeGbMkRde@qs@rk@s{@`CsDjNaT~HuLro@|{AlBpEraDjsHlArCxRrd@bGz]~AlR" +
        "LbH@`VU`\\{Bx^aBdXaB~OwDfVsLtj@aC~GtLbB`HoMwHaRtHeWfJaW"

    /** Decoded polyline as (lat, lng). */
    internal val points: List<DoubleArray> = decodePolyline(ENCODED)

    /**
     * Expands the polyline into points spaced about [stepMeters] apart (for smooth simulation).
     * Each segment contributes its interpolated points up to and including its end vertex.
     */
    fun path(stepMeters: Double = 80.0): List<Pair<Double, Double>> {
        val out = ArrayList<Pair<Double, Double>>()
        // Iterates over consecutive vertex pairs, so a route with zero or one vertex yields an
        // empty list.
        for (i in 0 until points.size - 1) {
            val (lat1, lng1) = points[i]
            val (lat2, lng2) = points[i + 1]
            val segLen = haversineMeters(lat1, lng1, lat2, lng2)
            // Truncating means actual spacing is at least stepMeters. A 250 m segment at 80 m
            // gives 3 steps about 83 m apart. A 30 m segment gives 0, which is raised to 1, so
            // only its end vertex is emitted.
            val steps = (segLen / stepMeters).toInt().coerceAtLeast(1)
            // Starting at 1 skips each segment's start point, which the previous segment already
            // emitted. The route's very first vertex is therefore never output.
            for (s in 1..steps) {
                val t = s.toDouble() / steps
                out.add(lat1 + (lat2 - lat1) * t to lng1 + (lng2 - lng1) * t)
            }
        }
        return out
    }

    /** Builds mock Locations along [path], timestamped as if travelling at [speedMetersPerSecond]. */
    fun buildLocations(stepMeters: Double = 80.0, speedMetersPerSecond: Double = 14.0): List<Location> {
        val coords = path(stepMeters)
        val locations = ArrayList<Location>(coords.size)
        var tMs = 0L
        for ((lat, lng) in coords) {
            val loc = Location("mock").apply {
                latitude = lat
                longitude = lng
                time = tMs
                // Reuses the millisecond clock scaled to nanoseconds, so both timestamps start at
                // zero and advance together.
                elapsedRealtimeNanos = tMs * 1_000_000
                speed = speedMetersPerSecond.toFloat()
                accuracy = 5f
            }
            // The increment comes from stepMeters, not from the distance to the next point. With
            // the defaults it is 80 / 14 * 1000 = 5714 ms per point, even on short segments.
            tMs += ((stepMeters / speedMetersPerSecond) * 1000).toLong()
            locations += loc
        }
        return locations
    }

    private fun decodePolyline(encoded: String): List<DoubleArray> {
        val out = ArrayList<DoubleArray>()
        var index = 0; var lat = 0; var lng = 0
        while (index < encoded.length) {
            var shift = 0; var result = 0; var b: Int
            do {
                // Each character minus 63 is a 6-bit chunk. Its low 5 bits are appended
                // least-significant first, and bit 0x20 marks that another chunk follows. A string
                // that ends mid-value throws when index runs past the end.
                b = encoded[index++].code - 63
                result = result or ((b and 0x1f) shl shift); shift += 5
            } while (b >= 0x20)
            // The lowest bit carries the sign. A result of 2 gives +1, 3 gives (1).inv() = -2, and
            // 1 gives -1.
            val dlat = if (result and 1 != 0) (result shr 1).inv() else (result shr 1)
            // Values are deltas from the previous vertex, so lat and lng accumulate across the
            // whole string.
            lat += dlat
            shift = 0; result = 0
            do {
                b = encoded[index++].code - 63
                result = result or ((b and 0x1f) shl shift); shift += 5
            } while (b >= 0x20)
            val dlng = if (result and 1 != 0) (result shr 1).inv() else (result shr 1)
            lng += dlng
            // Dividing by 1e6 means the string must have been encoded with six decimal places.
            // Decoding it at the common 1e5 scale would place every point ten times too far from
            // zero.
            out.add(doubleArrayOf(lat / 1e6, lng / 1e6))
        }
        return out
    }

    /**
     * Great-circle distance on a sphere. A 0.001 degree change in latitude gives dLat ≈ 1.745e-5
     * rad, so a ≈ 7.6e-11 and the result is 2 * 6371000 * 8.73e-6 ≈ 111 m.
     */
    fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Mean Earth radius in metres, which sets the unit of the result.
        val r = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).let { it * it } +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLng / 2).let { it * it }
        // asin(sqrt(a)) is half the central angle in radians. Multiplying by 2r turns it into arc
        // length.
        return 2 * r * asin(sqrt(a))
    }

    internal val ENCODED_LEN = 3100
}
