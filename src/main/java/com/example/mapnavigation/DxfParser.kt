package com.example.mapnavigation

import java.io.InputStream
import org.locationtech.proj4j.CRSFactory
import org.locationtech.proj4j.CoordinateTransform
import org.locationtech.proj4j.CoordinateTransformFactory
import org.locationtech.proj4j.ProjCoordinate
import org.mapsforge.core.model.LatLong

/** A proj4j transform between two EPSG codes given as text, e.g. "4326" to "5186". */
internal fun epsgTransform(fromEpsg: String, toEpsg: String): CoordinateTransform {
    val factory = CRSFactory()
    return CoordinateTransformFactory().createTransform(
        factory.createFromName("EPSG:$fromEpsg"), factory.createFromName("EPSG:$toEpsg")
    )
}

object DxfParser {
    data class DxfData(
        val lines: List<List<LatLong>>,
        val polygons: List<List<LatLong>>,
        val points: List<Triple<LatLong, String, Double>>
    )

    /**
     * Reads the ENTITIES section of an ASCII DXF whose coordinates are in [epsg]: LINE and open
     * POLYLINE/LWPOLYLINE become lines, closed ones (flag 70 bit 1) polygons, POINT points named by
     * the TEXT at the same spot. Other entities are skipped.
     */
    fun parse(input: InputStream, epsg: String): DxfData {
        val toWgs84 = epsgTransform(epsg, "4326")
        fun latLong(x: Double, y: Double): LatLong {
            val out = toWgs84.transform(ProjCoordinate(x, y), ProjCoordinate())
            return LatLong(out.y, out.x)
        }

        // Group code and value pairs, then one list of pairs per entity (each starts at code 0).
        val pairs = input.bufferedReader(Charsets.UTF_8).readLines()
            .chunked(2).filter { it.size == 2 }.map { it[0].trim() to it[1].trim() }
        val entities = mutableListOf<MutableList<Pair<String, String>>>()
        for (pair in pairs) {
            if (pair.first == "0") entities.add(mutableListOf(pair)) else entities.lastOrNull()?.add(pair)
        }

        val lines = mutableListOf<List<LatLong>>()
        val polygons = mutableListOf<List<LatLong>>()
        val rawPoints = mutableListOf<Triple<Double, Double, Double>>()
        val texts = mutableListOf<Triple<Double, Double, String>>()
        var inEntities = false
        // The open POLYLINE collecting VERTEX entities, and whether it is closed.
        var polyline: MutableList<LatLong>? = null
        var polylineClosed = false

        fun addShape(points: List<LatLong>, closed: Boolean) {
            if (closed) polygons.add(points) else lines.add(points)
        }

        for (entity in entities) {
            fun value(code: String) = entity.firstOrNull { it.first == code }?.second
            fun number(code: String) = value(code)?.toDoubleOrNull() ?: 0.0
            fun closed() = ((value("70")?.toIntOrNull() ?: 0) and 1) == 1
            when (entity[0].second) {
                "SECTION" -> inEntities = value("2") == "ENTITIES"
                "ENDSEC" -> inEntities = false
            }
            if (!inEntities) continue
            when (entity[0].second) {
                "LINE" -> lines.add(listOf(latLong(number("10"), number("20")), latLong(number("11"), number("21"))))
                "LWPOLYLINE" -> {
                    val xs = entity.filter { it.first == "10" }.map { it.second.toDouble() }
                    val ys = entity.filter { it.first == "20" }.map { it.second.toDouble() }
                    addShape(xs.zip(ys) { x, y -> latLong(x, y) }, closed())
                }
                "POLYLINE" -> {
                    polyline = mutableListOf()
                    polylineClosed = closed()
                }
                "VERTEX" -> polyline?.add(latLong(number("10"), number("20")))
                "SEQEND" -> {
                    polyline?.let { addShape(it, polylineClosed) }
                    polyline = null
                }
                "POINT" -> rawPoints.add(Triple(number("10"), number("20"), number("30")))
                "TEXT" -> texts.add(Triple(number("10"), number("20"), value("1") ?: ""))
            }
        }

        val points = rawPoints.map { (x, y, z) ->
            val name = texts.firstOrNull { Math.abs(it.first - x) < 1e-6 && Math.abs(it.second - y) < 1e-6 }?.third ?: ""
            Triple(latLong(x, y), name, z)
        }
        return DxfData(lines, polygons, points)
    }
}
