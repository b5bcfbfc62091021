package com.example.mapnavigation

import android.location.Location
import org.mapsforge.core.model.LatLong

/** A point of interest; iconIndex is the POI type shown as the number on its marker. */
data class PoiPoint(val location: Location, val name: String, val iconIndex: Int = 1)

/** The JSON form of a Location in prefs and project files. */
data class SerializableLocation(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val time: Long,
    val accuracy: Float,
    val bearing: Float
)

internal fun SerializableLocation.toLocation() = Location("saved").also {
    it.latitude = latitude
    it.longitude = longitude
    it.altitude = altitude
    it.time = time
    it.accuracy = accuracy
    it.bearing = bearing
}

data class SerializablePoiPoint(val name: String, val location: SerializableLocation, val iconIndex: Int)

/** A reference line loaded from GeoJSON. */
data class StyledPolyline(val points: List<LatLong>, val strokeColor: Int, val strokeWidth: Float)

/** A reference polygon loaded from GeoJSON; fillColor carries the fill opacity as its alpha. */
data class StyledPolygon(val points: List<LatLong>, val fillColor: Int, val strokeColor: Int, val strokeWidth: Float)

/** Saved by name under the map_type pref; the map-type dialog lists these values. */
enum class MapType { STANDARD, SATELLITE }
