/*
 * Appends one parsed DXF result onto the existing overlay states instead of replacing them, so
 * repeated loads stack their lines, polygons and points. Each point becomes a PoiPoint backed by
 * its own Location, and a short toast then reports the counts.
 */
package com.example.mapnavigation

import android.content.Context
import android.location.Location
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.mapsforge.core.model.LatLong

/** 파싱된 DXF 데이터를 오버레이 상태에 적용한다 (겹치기 지원). */
fun loadDxfData(
    dxfData: DxfParser.DxfData,
    context: Context,
    dxfLines: MutableState<List<List<LatLong>>>,
    dxfPolygons: MutableState<List<List<LatLong>>>,
    poiList: MutableState<List<PoiPoint>>
) {
    dxfLines.value = dxfLines.value + dxfData.lines
    dxfPolygons.value = dxfPolygons.value + dxfData.polygons

    val baseTime = System.currentTimeMillis()
    val pointsAsPois = dxfData.points.mapIndexed { index, (ll, name, altitude) ->
        PoiPoint(
            location = Location("DXF").apply {
                latitude = ll.latitude
                longitude = ll.longitude
                this.altitude = altitude
                // Points share one base timestamp offset by index, so base 1000 gives points 0, 1,
                // 2 the times 1000, 1001, 1002.
                time = baseTime + index
            },
            name = name.ifBlank { "DXF Point" }
        )
    }
    poiList.value = poiList.value + pointsAsPois

    // These counts cover only this load, not the stacked totals.
    Toast.makeText(
        context,
        "DXF를 불러왔습니다. (선: ${dxfData.lines.size}, 면: ${dxfData.polygons.size}, 점: ${dxfData.points.size})",
        Toast.LENGTH_SHORT
    ).show()
}
