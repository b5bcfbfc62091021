package com.example.mapnavigation

import android.location.Location
import org.mapsforge.core.model.LatLong

// Metres to degrees on a sphere of the WGS84 equatorial radius. offset and calculateMeterOffset
// use the same rule, so a point moved by a computed offset lands on the target.
private const val EARTH_RADIUS_M = 6378137.0

/** The point moved dxMeters east and dyMeters north. */
fun offset(latLong: LatLong, dxMeters: Double, dyMeters: Double): LatLong {
    val dLat = Math.toDegrees(dyMeters / EARTH_RADIUS_M)
    val dLon = Math.toDegrees(dxMeters / (EARTH_RADIUS_M * Math.cos(Math.toRadians(latLong.latitude))))
    return LatLong(latLong.latitude + dLat, latLong.longitude + dLon)
}

fun offset(latLong: LatLong, dxMeters: Float, dyMeters: Float): LatLong =
    offset(latLong, dxMeters.toDouble(), dyMeters.toDouble())

/** A copy of the location moved dx metres east and dy metres north. */
fun applyCalibration(location: Location, dx: Float, dy: Float): Location {
    val moved = offset(LatLong(location.latitude, location.longitude), dx, dy)
    return Location(location).apply {
        latitude = moved.latitude
        longitude = moved.longitude
    }
}

/** East and north metres from `from` to `to`. */
fun calculateMeterOffset(from: Location, to: Location): Pair<Float, Float> {
    val dy = Math.toRadians(to.latitude - from.latitude) * EARTH_RADIUS_M
    val dx = Math.toRadians(to.longitude - from.longitude) * EARTH_RADIUS_M * Math.cos(Math.toRadians(from.latitude))
    return Pair(dx.toFloat(), dy.toFloat())
}

/** A GeoJSON colour such as "#FF0000"; the fallback when the text is not a colour. */
fun parseGeoJsonColor(text: String, fallback: Int): Int =
    try { android.graphics.Color.parseColor(text.trim()) } catch (e: IllegalArgumentException) { fallback }
