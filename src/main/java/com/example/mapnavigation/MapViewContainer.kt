/*
 * Hosts a mapsforge MapView inside Compose and keeps its layers in step with the navigation state
 * passed in. The view and a fixed set of overlay layers are remembered once. Each LaunchedEffect,
 * keyed on the inputs it draws, either rewrites the points of those overlays in place or removes
 * and rebuilds its own list of dynamic layers, then posts an invalidate. Every drawn coordinate
 * first goes through the package-level offset helper with mapOffsetX and mapOffsetY. Tile layers
 * are rebuilt off the main thread when the map, theme or map type key changes, and are inserted at
 * index 0 so the overlays stay on top. A Compose canvas over the view draws the explore crosshair
 * and a compass.
 */
package com.example.mapnavigation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas as AndroidCanvas
import android.graphics.Paint as AndroidPaint
import android.graphics.Rect
import android.graphics.Typeface
import android.location.Location
import android.net.Uri
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.FileInputStream
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.mapsforge.core.graphics.Style
import org.mapsforge.core.model.LatLong
import org.mapsforge.core.util.MercatorProjection
import org.mapsforge.map.android.graphics.AndroidBitmap
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.android.util.AndroidUtil
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.layer.Layer
import org.mapsforge.map.layer.download.TileDownloadLayer
import org.mapsforge.map.layer.overlay.Circle
import org.mapsforge.map.layer.overlay.Marker
import org.mapsforge.map.layer.overlay.Polygon
import org.mapsforge.map.layer.overlay.Polyline
import org.mapsforge.map.layer.renderer.TileRendererLayer
import org.mapsforge.map.model.common.Observer
import org.mapsforge.map.reader.MapFile
import org.mapsforge.map.rendertheme.internal.MapsforgeThemes
import org.mapsforge.map.rendertheme.StreamRenderTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun MapViewContainer(
    modifier: Modifier = Modifier,
    mapUri: Uri?,
    themeUri: Uri?,
    mapType: MapType,
    currentLocation: Location?,
    centerOnGpsTrigger: Int,
    previousTrackPoints: List<LatLong>,
    recordingTrackPoints: List<LatLong>,
    poiPoints: List<PoiPoint>,
    destination: PoiPoint?,
    phoneBearing: Float,
    gpsBearing: Float,
    mapOffsetX: Float,
    mapOffsetY: Float,
    isExploring: Boolean,
    exploreLocation: LatLong?,
    onMapCenterChanged: (LatLong) -> Unit,
    referenceLines: List<StyledPolyline>,
    referencePolygons: List<StyledPolygon>,
    dxfLines: List<List<LatLong>> = emptyList(),
    dxfPolygons: List<List<LatLong>> = emptyList(),
    drawingPolylinePoints: List<LatLong> = emptyList(),
    drawingPolygonPoints: List<LatLong> = emptyList(),
    userPolygons: List<List<LatLong>> = emptyList()
) {
    val context = LocalContext.current
    // Makes the map jump to the first GPS fix at most once per composition; later fixes only move
    // the cursor, so the user's own panning is not undone.
    val isFirstLocationFixed = remember { mutableStateOf(false) }

    // The MapView is created once and kept across recompositions; every effect below mutates this
    // same instance and its layer list.
    val mapView = remember {
        MapView(context).apply {
            isClickable = true
            setBuiltInZoomControls(true)
            mapScaleBar.isVisible = true
            // Allows zooming in to 28 while starting at 10 around a fixed start center, which
            // stays until the first fix or a GPS-center request moves it.
            model.mapViewPosition.zoomLevelMax = 28.toByte()
            model.mapViewPosition.zoomLevel = 10.toByte()
            model.mapViewPosition.center = LatLong(37.5665, 126.9780)

            // Movement must exceed the platform touch slop before it counts as a drag, so a tap
            // does not report a center change.
            val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
            var downX = 0f
            var downY = 0f
            var isDragging = false
            var isPinching = false

            // The listener only watches gestures and returns false, so MapView still receives
            // every event and does the actual panning and zooming.
            setOnTouchListener { _, ev ->
                when (ev.actionMasked) {
                    // A new gesture resets both flags, so state never leaks from a previous
                    // gesture.
                    MotionEvent.ACTION_DOWN -> {
                        downX = ev.x; downY = ev.y; isDragging = false; isPinching = false
                    }
                    // A second finger marks the gesture as a pinch; until UP or CANCEL no drag
                    // center is reported, even if one finger stays down.
                    MotionEvent.ACTION_POINTER_DOWN -> {
                        isPinching = true; isDragging = false
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (!isPinching && ev.pointerCount == 1) {
                            val dx = ev.x - downX
                            val dy = ev.y - downY
                            // Once the slop is passed, isDragging stays true, so every later move
                            // in the same drag reports the center without measuring the distance
                            // again. Example: with a slop of 24 px, a move of (15, 20) is 25 px
                            // from the down point and starts the drag.
                            if (isDragging || sqrt((dx * dx + dy * dy).toDouble()) > touchSlop) {
                                isDragging = true
                                // The listener runs before MapView handles the event, so the
                                // center read here may not yet include this move's pan; the
                                // position observer below reports it after the pan.
                                onMapCenterChanged(model.mapViewPosition.center)
                            }
                        }
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        isDragging = false; isPinching = false
                    }
                }
                false
            }
        }
    }

    // Each overlay is built once and kept; effects only swap its points and visibility, so the
    // same object stays in the layer list across updates.
    val previousTrackPolyline = remember { createTrackPolyline(android.graphics.Color.BLUE, 12f) }
    val recordingTrackPolyline = remember { createTrackPolyline(android.graphics.Color.RED, 12f) }
    val drawingPolyline = remember { createTrackPolyline(android.graphics.Color.YELLOW, 12f) }
    // The dashed yellow line joins the last drawn point to the current location, and the dashed
    // cyan one joins the first polygon point to it.
    val drawingGuidanceLine = remember { createDashedPolyline(android.graphics.Color.YELLOW, 8f) }
    val drawingPolygonGuidanceLineStart = remember { createDashedPolyline(android.graphics.Color.CYAN, 8f) }
    val guidanceLine = remember { createGuidanceLine() }
    val precisionCrosshairH = remember { createPrecisionCrosshairPolyline() }
    val precisionCrosshairV = remember { createPrecisionCrosshairPolyline() }
    val fixedZoomCursorMarker = remember { createFixedZoomCursorMarker() }
    // 중심 십자선의 거리 링. 마커와 같은 중심 좌표를 공유한다.
    val circle10cm = remember { createDistanceCircle(0.1, android.graphics.Color.RED, 5f) }
    // The ring radii are 0.1, 0.5 and 1 m; the 10 cm ring gets a thicker stroke than the other
    // two.
    val circle50cm = remember { createDistanceCircle(0.5, android.graphics.Color.CYAN, 2f) }
    val circle1m = remember { createDistanceCircle(1.0, 0xFFFF00FF.toInt(), 2f) }

    // These lists record the layers each effect added last time, so the effect can remove exactly
    // those from the map before building new ones.
    val poiMarkers = remember { mutableListOf<Marker>() }
    val referenceLinePolylines = remember { mutableListOf<Polyline>() }
    val referencePolygonPolygons = remember { mutableListOf<Polygon>() }
    val dxfLinePolylines = remember { mutableListOf<Polyline>() }
    val dxfPolygonPolygons = remember { mutableListOf<Polygon>() }
    val userPolygonPolygons = remember { mutableListOf<Polygon>() }

    // Seeded from the view's zoom at creation; as state it is a key of the cursor effect, so that
    // effect runs again when the value changes.
    val currentZoom = remember { mutableStateOf(mapView.model.mapViewPosition.zoomLevel.toInt()) }

    LaunchedEffect(currentLocation) {
        // Skipped while exploring, and skipped once the flag is set, so only the first fix outside
        // explore mode moves the map.
        if (currentLocation != null && !isFirstLocationFixed.value && !isExploring) {
            val corrected = com.example.mapnavigation.offset(
                LatLong(currentLocation.latitude, currentLocation.longitude), mapOffsetX, mapOffsetY
            )
            // Posted so that it runs on the view's thread after any pending layout; before layout
            // width and height are 0 and the else branch just centers on the fix.
            mapView.post {
                if (mapView.width > 0 && mapView.height > 0) {
                    val targetY = mapView.height * 0.7
                    // Moving the center deltaY pixels north of the fix puts the fix at 70 % of the
                    // view height. Example: height 1000 gives targetY 700 and deltaY 200, so the
                    // new center lies 200 px above the fix.
                    val deltaY = targetY - (mapView.height / 2.0)
                    // The shift is worked out in pixels of zoom 17, the zoom that is set below.
                    val mapSize = MercatorProjection.getMapSize(17.toByte(), mapView.model.displayModel.tileSize)
                    // Shifting by pixel Y and converting back keeps the longitude and moves only
                    // the latitude, so the fix lies straight below the center.
                    val pixelY = MercatorProjection.latitudeToPixelY(corrected.latitude, mapSize)
                    mapView.model.mapViewPosition.center = LatLong(MercatorProjection.pixelYToLatitude(pixelY - deltaY, mapSize), corrected.longitude)
                } else mapView.model.mapViewPosition.center = corrected
                // The zoom is set after the center; the shift above already uses the zoom-17 map
                // size, so it still matches once the zoom is applied.
                mapView.model.mapViewPosition.zoomLevel = 17.toByte()
            }
            // Set right away instead of inside the posted block, so a second location arriving
            // before the post runs does not queue another jump.
            isFirstLocationFixed.value = true
        }
    }

    DisposableEffect(mapView) {
        // The observer is handed currentZoom, which the cursor effect uses as a key.
        val observer = ZoomLevelObserver(mapView, currentZoom)
        mapView.model.mapViewPosition.addObserver(observer)
        ZoomObserverRemovalEffect(mapView, observer)
    }

    // While exploring, the crosshair is the map's centre: reported when exploring starts and after
    // every change of the map's position (drag, fling, zoom).
    val reportCenter = rememberUpdatedState(onMapCenterChanged)
    DisposableEffect(isExploring) {
        val position = mapView.model.mapViewPosition
        // Reads through reportCenter, so the observer calls the latest callback even though this
        // effect only restarts when isExploring changes.
        val observer = Observer { reportCenter.value(position.center) }
        // Reports the center once at the moment exploring starts, so the explore location is valid
        // before the first pan.
        if (isExploring) { observer.onChange(); position.addObserver(observer) }
        // Removal mirrors the add: when the effect ran with isExploring false, nothing was added
        // and nothing is removed.
        onDispose { if (isExploring) position.removeObserver(observer) }
    }

    LaunchedEffect(mapUri, themeUri, mapType) {
        // Old tile layers are filtered into a new list before removal, so the live layer list is
        // not changed while it is being iterated.
        mapView.layerManager.layers.filter { it is TileRendererLayer || it is TileDownloadLayer }
            .forEach {
                mapView.layerManager.layers.remove(it)
                // The map data store is closed before the layer is destroyed; any close failure is
                // ignored so cleanup of the other layers continues.
                if (it is TileRendererLayer) try { it.mapDataStore.close() } catch (e: Exception) {}
                it.onDestroy()
            }
        // The tile cache and the map file are opened on the IO dispatcher; layer list changes are
        // made back on Main.
        withContext(Dispatchers.IO) {
            val tileCache = AndroidUtil.createTileCache(
                context, "mapcache", mapView.model.displayModel.tileSize, 1f,
                mapView.model.frameBufferModel.overdrawFactor
            )
            // With no mapUri, or a map that fails to open, tileLayer is null; the overlays are
            // still added, over an empty background.
            val tileLayer = mapUri?.let { uri ->
                // A map that cannot be opened, is no file stream or no map file gives no tile layer;
                // an opened stream is closed.
                val mapStream = try { context.contentResolver.openInputStream(uri) } catch (e: Exception) { null }
                try { MapFile(mapStream as FileInputStream) } catch (e: Exception) { mapStream?.close(); null }
            }?.let { mapFile ->
                TileRendererLayer(tileCache, mapFile, mapView.model.mapViewPosition, AndroidGraphicFactory.INSTANCE).apply {
                    val themeStream = themeUri?.let { try { context.contentResolver.openInputStream(it) } catch (e: Exception) { null } }
                    // Uses the stream from themeUri when it opens; without a themeUri, or if
                    // opening fails, the built-in default theme is used.
                    setXmlRenderTheme(if (themeStream != null) StreamRenderTheme("", themeStream) else MapsforgeThemes.DEFAULT)
                }
            }
            withContext(Dispatchers.Main) {
                val layers = mapView.layerManager.layers
                // Index 0 puts the tiles under every layer that is already in the list.
                if (tileLayer != null) layers.add(0, tileLayer)
                // 오버레이는 타일 레이어 위에 유지한다
                val overlays: List<Layer> = listOf<Layer>(
                    previousTrackPolyline, recordingTrackPolyline, drawingPolyline,
                    drawingGuidanceLine, drawingPolygonGuidanceLineStart, guidanceLine,
                    precisionCrosshairH, precisionCrosshairV, circle10cm, circle50cm, circle1m,
                    fixedZoomCursorMarker
                ) + poiMarkers + dxfLinePolylines + dxfPolygonPolygons +
                    referenceLinePolylines + referencePolygonPolygons + userPolygonPolygons
                // Only layers that are not yet present are added, so a rerun of this effect never
                // adds an overlay twice. Layers the other effects added earlier are skipped here.
                overlays.forEach { layer -> if (!layers.contains(layer)) layers.add(layer) }
                mapView.postInvalidate()
            }
        }
    }

    LaunchedEffect(centerOnGpsTrigger) {
        // The trigger starts at 0 and is expected to count up; each new positive value recenters
        // once, and no location means no move.
        if (centerOnGpsTrigger > 0 && currentLocation != null) {
            val corrected = com.example.mapnavigation.offset(
                LatLong(currentLocation.latitude, currentLocation.longitude), mapOffsetX, mapOffsetY
            )
            val projection = mapView.mapViewProjection
            // Unlike the first fix, this uses the projection at the current zoom and leaves the
            // zoom as it is; the 0.7 and 0.2 height factors match the first-fix placement.
            if (mapView.width > 0 && mapView.height > 0) {
                val targetY = mapView.height * 0.7
                val deltaY = targetY - (mapView.height / 2.0)
                val pixel = projection.toPixels(corrected)
                val newCenterPos = projection.fromPixels(pixel.x, pixel.y - deltaY)
                // fromPixels can return null, and then the map is left where it is.
                if (newCenterPos != null) mapView.model.mapViewPosition.center = newCenterPos
            } else mapView.model.mapViewPosition.center = corrected
        }
    }

    // POI 마커
    LaunchedEffect(poiPoints, mapOffsetX, mapOffsetY) {
        // The previous markers are removed from the map before the list is cleared; clearing first
        // would leave them drawn with no way to find them.
        poiMarkers.forEach { mapView.layerManager.layers.remove(it) }
        poiMarkers.clear()
        poiPoints.forEach { poi ->
            val correctedLatLong = com.example.mapnavigation.offset(
                LatLong(poi.location.latitude, poi.location.longitude), mapOffsetX, mapOffsetY
            )
            // Each POI gets two markers at the same point, a numbered circle and a name label
            // raised above it, so poiMarkers holds twice as many entries as poiPoints.
            val circleMarker = createPoiCircleMarker(context, poi.iconIndex); circleMarker.latLong = correctedLatLong
            val textMarker = createPoiTextMarker(context, poi.name); textMarker.latLong = correctedLatLong
            poiMarkers.add(circleMarker); poiMarkers.add(textMarker)
            mapView.layerManager.layers.add(circleMarker); mapView.layerManager.layers.add(textMarker)
        }
        mapView.postInvalidate()
    }

    // 이전 트랙 (파란색)
    LaunchedEffect(previousTrackPoints, mapOffsetX, mapOffsetY) {
        // Points are replaced in place, because this polyline object is the one already in the
        // layer list.
        previousTrackPolyline.latLongs.clear()
        previousTrackPolyline.latLongs.addAll(previousTrackPoints.map { com.example.mapnavigation.offset(it, mapOffsetX, mapOffsetY) })
        mapView.postInvalidate()
    }

    // DXF 레이어 렌더링
    LaunchedEffect(dxfLines, dxfPolygons, mapOffsetX, mapOffsetY) {
        // Both lists are taken off the map before either is cleared, so no DXF layer from the last
        // run is left behind.
        dxfLinePolylines.forEach { mapView.layerManager.layers.remove(it) }
        dxfPolygonPolygons.forEach { mapView.layerManager.layers.remove(it) }
        dxfLinePolylines.clear(); dxfPolygonPolygons.clear()
        dxfLines.forEach { points ->
            val polyline = createTrackPolyline(android.graphics.Color.GRAY, 3f)
            polyline.latLongs.addAll(points.map { com.example.mapnavigation.offset(it, mapOffsetX, mapOffsetY) })
            dxfLinePolylines.add(polyline); mapView.layerManager.layers.add(polyline)
        }
        dxfPolygons.forEach { points ->
            val polygon = createReferencePolygon(points.map { com.example.mapnavigation.offset(it, mapOffsetX, mapOffsetY) }, AndroidGraphicFactory.INSTANCE.createColor(50, 128, 128, 128), android.graphics.Color.GRAY)
            dxfPolygonPolygons.add(polygon); mapView.layerManager.layers.add(polygon)
        }
        mapView.postInvalidate()
    }

    // 참조 레이어 (선/면) 렌더링
    LaunchedEffect(referenceLines, referencePolygons, mapOffsetX, mapOffsetY) {
        referenceLinePolylines.forEach { mapView.layerManager.layers.remove(it) }
        referencePolygonPolygons.forEach { mapView.layerManager.layers.remove(it) }
        referenceLinePolylines.clear(); referencePolygonPolygons.clear()
        referenceLines.forEach { data ->
            val polyline = createTrackPolyline(data.strokeColor, data.strokeWidth)
            polyline.latLongs.addAll(data.points.map { com.example.mapnavigation.offset(it, mapOffsetX, mapOffsetY) })
            referenceLinePolylines.add(polyline); mapView.layerManager.layers.add(polyline)
        }
        referencePolygons.forEach { data ->
            val polygon = createReferencePolygon(data.points.map { com.example.mapnavigation.offset(it, mapOffsetX, mapOffsetY) }, data.fillColor, data.strokeColor, data.strokeWidth)
            referencePolygonPolygons.add(polygon); mapView.layerManager.layers.add(polygon)
        }
        mapView.postInvalidate()
    }

    // 사용자 폴리곤 렌더링
    LaunchedEffect(userPolygons, mapOffsetX, mapOffsetY) {
        userPolygonPolygons.forEach { mapView.layerManager.layers.remove(it) }
        userPolygonPolygons.clear()
        userPolygons.forEach { points ->
            val polygon = createReferencePolygon(points.map { com.example.mapnavigation.offset(it, mapOffsetX, mapOffsetY) },
                AndroidGraphicFactory.INSTANCE.createColor(60, 0, 255, 255), android.graphics.Color.CYAN, 6f)
            userPolygonPolygons.add(polygon); mapView.layerManager.layers.add(polygon)
        }
        mapView.postInvalidate()
    }

    // 통합 트랙 및 커서 업데이트
    LaunchedEffect(currentLocation, recordingTrackPoints, destination, mapOffsetX, mapOffsetY, isExploring, exploreLocation, currentZoom.value, drawingPolylinePoints, drawingPolygonPoints) {
        // Picks the cursor point in this order: the explore location while exploring (if it is
        // set), then the GPS fix, then the last recorded track point. activeLoc is still used by
        // the drawing guide lines below even when exploring.
        val activeLoc = if (isExploring && exploreLocation != null) exploreLocation
        else if (currentLocation != null) LatLong(currentLocation.latitude, currentLocation.longitude)
        else recordingTrackPoints.lastOrNull()

        // While exploring no map-drawn cursor is shown; the Compose crosshair marks the center
        // instead.
        if (activeLoc != null && !isExploring) {
            var correctedCursor = com.example.mapnavigation.offset(activeLoc, mapOffsetX, mapOffsetY)

            val projection = mapView.mapViewProjection
            val pixel = projection.toPixels(correctedCursor)
            if (mapView.width > 0 && mapView.height > 0) {
                val targetY = mapView.height * 0.7
                val margin = 80
                // Recenters only when the cursor leaves the band. Example: a view of 1080 by 1000
                // recenters when x < 80, x > 1000, or y lies more than 100 px from 700.
                val verticalThreshold = mapView.height * 0.1
                if (pixel.x < margin || pixel.x > mapView.width - margin || abs(pixel.y - targetY) > verticalThreshold) {
                    val deltaY = targetY - (mapView.height / 2.0)
                    // Same placement as the GPS-center effect: the cursor ends up at 70 % of the
                    // height, at its current x.
                    val newCenterPos = projection.fromPixels(pixel.x, pixel.y - deltaY)
                    if (newCenterPos != null) mapView.model.mapViewPosition.center = newCenterPos
                }
            }

            // 십자선 중앙 보정
            val finalPixel = projection.toPixels(correctedCursor)
            val crosshairOffsetX = -20.0 // 약간 왼쪽
            val crosshairOffsetY = -16.0 // 약간 위쪽
            // The nudge is 20 px left and 16 px up in screen pixels; if fromPixels gives null, the
            // cursor stays unshifted.
            correctedCursor = projection.fromPixels(finalPixel.x + crosshairOffsetX, finalPixel.y + crosshairOffsetY) ?: correctedCursor

            val crossScale = 0.1
            // Each crosshair arm runs from the cursor shifted by -crossScale to the cursor shifted
            // by +crossScale along one axis, using the same offset helper as the map correction.
            val westEnd = com.example.mapnavigation.offset(correctedCursor, -crossScale, 0.0); val eastEnd = com.example.mapnavigation.offset(correctedCursor, crossScale, 0.0)
            precisionCrosshairH.latLongs.clear(); precisionCrosshairH.latLongs.add(westEnd); precisionCrosshairH.latLongs.add(eastEnd); precisionCrosshairH.isVisible = true
            val southEnd = com.example.mapnavigation.offset(correctedCursor, 0.0, -crossScale); val northEnd = com.example.mapnavigation.offset(correctedCursor, 0.0, crossScale)
            precisionCrosshairV.latLongs.clear(); precisionCrosshairV.latLongs.add(southEnd); precisionCrosshairV.latLongs.add(northEnd); precisionCrosshairV.isVisible = true

            // 중심 Crosshair 거리 링 0.1m/0.5m/1m 을 마커와 같은 좌표에 동기화.
            circle10cm.setLatLong(correctedCursor)
            circle50cm.setLatLong(correctedCursor)
            circle1m.setLatLong(correctedCursor)
            circle10cm.isVisible = true
            circle50cm.isVisible = true
            circle1m.isVisible = true

            // The bitmap dot shows only below zoom 18; at 18 and above only the crosshair and the
            // rings mark the cursor.
            fixedZoomCursorMarker.latLong = correctedCursor; fixedZoomCursorMarker.isVisible = (currentZoom.value < 18)
        } else {
            // Without a cursor point, or while exploring, every cursor layer is hidden, but their
            // points are kept.
            precisionCrosshairH.isVisible = false; precisionCrosshairV.isVisible = false
            circle10cm.isVisible = false; circle50cm.isVisible = false; circle1m.isVisible = false
            fixedZoomCursorMarker.isVisible = false
        }

        // 실시간 경로 기록 (빨간색)
        recordingTrackPolyline.latLongs.clear()
        // The recording track is rebuilt in full on each run, not appended to.
        recordingTrackPolyline.latLongs.addAll(recordingTrackPoints.map { com.example.mapnavigation.offset(it, mapOffsetX, mapOffsetY) })

        // 그리기 중인 선/폴리곤
        drawingPolyline.latLongs.clear()
        // A polyline being drawn takes priority; the polygon points are shown only when no
        // polyline points exist.
        val drawPoints = if (drawingPolylinePoints.isNotEmpty()) drawingPolylinePoints else drawingPolygonPoints
        drawingPolyline.latLongs.addAll(drawPoints.map { com.example.mapnavigation.offset(it, mapOffsetX, mapOffsetY) })

        // Guide lines need both a drawn point and a cursor point; otherwise both are hidden.
        if (drawPoints.isNotEmpty() && activeLoc != null) {
            val lastPoint = drawPoints.last()
            drawingGuidanceLine.latLongs.clear()
            drawingGuidanceLine.latLongs.add(com.example.mapnavigation.offset(lastPoint, mapOffsetX, mapOffsetY))
            drawingGuidanceLine.latLongs.add(com.example.mapnavigation.offset(activeLoc, mapOffsetX, mapOffsetY))
            drawingGuidanceLine.isVisible = true

            // Only a polygon in progress gets the second guide, back to its first vertex, showing
            // the edge that would close it.
            if (drawingPolygonPoints.isNotEmpty()) {
                val firstPoint = drawingPolygonPoints.first()
                drawingPolygonGuidanceLineStart.latLongs.clear()
                drawingPolygonGuidanceLineStart.latLongs.add(com.example.mapnavigation.offset(firstPoint, mapOffsetX, mapOffsetY))
                drawingPolygonGuidanceLineStart.latLongs.add(com.example.mapnavigation.offset(activeLoc, mapOffsetX, mapOffsetY))
                drawingPolygonGuidanceLineStart.isVisible = true
            } else drawingPolygonGuidanceLineStart.isVisible = false
        } else {
            drawingGuidanceLine.isVisible = false
            drawingPolygonGuidanceLineStart.isVisible = false
        }

        // The guidance line uses the GPS fix only, never the explore location or the track, and is
        // hidden when there is no destination.
        if (currentLocation != null && destination != null) {
            guidanceLine.latLongs.clear()
            guidanceLine.latLongs.add(com.example.mapnavigation.offset(LatLong(currentLocation.latitude, currentLocation.longitude), mapOffsetX, mapOffsetY))
            guidanceLine.latLongs.add(com.example.mapnavigation.offset(LatLong(destination.location.latitude, destination.location.longitude), mapOffsetX, mapOffsetY))
            guidanceLine.isVisible = true
        } else { guidanceLine.isVisible = false }
        mapView.postInvalidate()
    }

    // bearingTo gives the direction to the destination in degrees east of true north; it is null
    // when either end is missing, and then the compass draws no destination line.
    val destinationBearing = if (currentLocation != null && destination != null) currentLocation.bearingTo(destination.location) else null
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The factory returns the remembered view, so the same MapView is reused on every
        // recomposition.
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())

        if (isExploring) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // The arms reach 20 dp on each side of the Box center, which matches the map
                // center that the explore observer reports.
                val size = 20.dp.toPx(); val centerX = center.x; val centerY = center.y
                drawLine(Color.Red, Offset(centerX - size, centerY), Offset(centerX + size, centerY), strokeWidth = 2.dp.toPx())
                drawLine(Color.Red, Offset(centerX, centerY - size), Offset(centerX, centerY + size), strokeWidth = 2.dp.toPx())
            }
        }
        // Placed at the bottom-left, lifted by 100 dp and indented by 16 dp.
        CompassView(phoneBearing = phoneBearing, gpsBearing = gpsBearing, destinationBearing = destinationBearing, modifier = Modifier.size(100.dp).align(Alignment.BottomStart).offset(y = (-100).dp).padding(start = 16.dp))
    }
}

@Composable
fun CompassView(phoneBearing: Float, gpsBearing: Float, destinationBearing: Float?, modifier: Modifier = Modifier) {
    val textMeasurer = rememberTextMeasurer()
    // The content description reads out the rounded phone bearing for accessibility services.
    Canvas(modifier = modifier.semantics { contentDescription = "나침반 ${phoneBearing.roundToInt()}°" }) {
        val radius = size.minDimension / 2; val centerPos = Offset(size.width / 2, size.height / 2)
        drawCircle(Color.Black.copy(alpha = 0.5f), radius, centerPos)
        drawCircle(Color.White, radius, centerPos, style = Stroke(2.dp.toPx()))
        // Turning the dial by -phoneBearing keeps N pointing north while the phone rotates; the
        // arrow and line drawn inside turn along with it.
        rotate(-phoneBearing, centerPos) {
            val directions = listOf("N" to 0f, "E" to 90f, "S" to 180f, "W" to 270f)
            directions.forEach { (label, angle) ->
                val rad = Math.toRadians(angle.toDouble() - 90).toFloat()
                val labelX = centerPos.x + cos(rad) * (radius - 15.dp.toPx())
                val labelY = centerPos.y + sin(rad) * (radius - 15.dp.toPx())
                val color = if (label == "N") Color.Red else Color.White
                val style = TextStyle(color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                // The measured size is used to center each label on its point instead of placing
                // it by its top-left corner.
                val size = textMeasurer.measure(label, style).size
                drawText(textMeasurer, label, topLeft = Offset(labelX - size.width / 2, labelY - size.height / 2), style = style)
            }
            // Nested inside the dial rotation, so on screen the green arrow points at gpsBearing
            // minus phoneBearing, the GPS heading relative to the phone.
            rotate(gpsBearing, centerPos) {
                // A triangle with its tip 10 dp inside the rim at the top and a 12 dp wide base 25
                // dp inside the rim.
                val path = Path().apply { moveTo(centerPos.x, centerPos.y - radius + 10.dp.toPx()); lineTo(centerPos.x - 6.dp.toPx(), centerPos.y - radius + 25.dp.toPx()); lineTo(centerPos.x + 6.dp.toPx(), centerPos.y - radius + 25.dp.toPx()); close() }
                drawPath(path, Color.Green)
            }
            // A cyan line from the center to the rim toward the destination bearing, in the same
            // north-fixed frame as the dial.
            destinationBearing?.let { rotate(it, centerPos) { drawLine(Color.Cyan, centerPos, Offset(centerPos.x, centerPos.y - radius), strokeWidth = 3.dp.toPx()) } }
        }
    }
}

private fun createPrecisionCrosshairPolyline(): Polyline {
    // Red 3 px stroke; the polyline starts hidden and has no points until the cursor effect fills
    // it.
    val paint = AndroidGraphicFactory.INSTANCE.createPaint(); paint.setStyle(Style.STROKE); paint.setStrokeWidth(3f); paint.setColor(android.graphics.Color.RED)
    return Polyline(paint, AndroidGraphicFactory.INSTANCE).apply { isVisible = false }
}

private fun createFixedZoomCursorMarker(): Marker {
    // A 40 px red disk with a white ring; 40 px is also the size used for drawing it.
    val size = 40; val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888); val canvas = AndroidCanvas(bitmap)
    val p = AndroidPaint().apply { color = android.graphics.Color.RED; style = AndroidPaint.Style.FILL; isAntiAlias = true }
    canvas.drawCircle(size / 2f, size / 2f, size / 2f, p)
    p.color = android.graphics.Color.WHITE; p.style = AndroidPaint.Style.STROKE; p.strokeWidth = 3f
    // The radius is reduced by half the stroke width so the 3 px ring, spanning 17 to 20 px from
    // the center, stays inside the bitmap instead of being clipped.
    canvas.drawCircle(size / 2f, size / 2f, size / 2f - 1.5f, p)
    val mapsforgeBitmap = AndroidBitmap(bitmap)
    // The marker centers its bitmap on latLong, so no offset is added.
    return Marker(null, mapsforgeBitmap, 0, 0).apply {
        isVisible = false
    }
}

private fun createTrackPolyline(color: Int, strokeWidth: Float): Polyline {
    val paint = AndroidGraphicFactory.INSTANCE.createPaint(); paint.setStyle(Style.STROKE); paint.setStrokeWidth(strokeWidth); paint.setColor(color)
    // Visible from the start; with no points it draws nothing.
    return Polyline(paint, AndroidGraphicFactory.INSTANCE)
}

private fun createDashedPolyline(color: Int, strokeWidth: Float): Polyline {
    val paint = AndroidGraphicFactory.INSTANCE.createPaint()
    // Dashes of 20 px drawn and 20 px gap; hidden until a drawing guide needs it.
    paint.setStyle(Style.STROKE); paint.setStrokeWidth(strokeWidth); paint.setColor(color); paint.setDashPathEffect(floatArrayOf(20f, 20f))
    return Polyline(paint, AndroidGraphicFactory.INSTANCE).apply { isVisible = false }
}

private fun createReferencePolygon(points: List<LatLong>, fillColor: Int, strokeColor: Int, strokeWidth: Float = 2f): Polygon {
    val fillPaint = AndroidGraphicFactory.INSTANCE.createPaint(); fillPaint.setStyle(Style.FILL); fillPaint.setColor(fillColor)
    val strokePaint = AndroidGraphicFactory.INSTANCE.createPaint(); strokePaint.setStyle(Style.STROKE); strokePaint.setColor(strokeColor); strokePaint.setStrokeWidth(strokeWidth)
    val polygon = Polygon(fillPaint, strokePaint, AndroidGraphicFactory.INSTANCE)
    // The points are added as given; callers pass them already shifted by the offset helper.
    polygon.latLongs.addAll(points)
    return polygon
}

private fun createGuidanceLine(): Polyline {
    val paint = AndroidGraphicFactory.INSTANCE.createPaint(); paint.setStyle(Style.STROKE); paint.setStrokeWidth(5f); paint.setColor(android.graphics.Color.CYAN)
    return Polyline(paint, AndroidGraphicFactory.INSTANCE)
}

// meter 단위 반경의 거리 링(Circle) 빌더. 중심 Crosshair 에 중앙 정렬로 동기화한다.
private fun createDistanceCircle(radiusMeters: Double, strokeColor: Int, strokeWidth: Float = 2f): Circle {
    // An alpha of 0 makes the fill fully transparent, so only the ring outline shows.
    val fill = AndroidGraphicFactory.INSTANCE.createPaint().apply { setStyle(Style.FILL); setColor(AndroidGraphicFactory.INSTANCE.createColor(0, 0, 0, 0)) }
    val stroke = AndroidGraphicFactory.INSTANCE.createPaint().apply { setStyle(Style.STROKE); setStrokeWidth(strokeWidth); setColor(strokeColor) }
    // The center starts null and is set by the cursor effect, which also controls visibility.
    return Circle(null, radiusMeters.toFloat(), fill, stroke)
}

private fun createPoiCircleMarker(context: Context, iconIndex: Int): Marker {
    // A 50 px blue disk with a white ring and a white two-digit number.
    val bitmapSize = 50; val bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888); val canvas = AndroidCanvas(bitmap)
    val paint = AndroidPaint().apply { isAntiAlias = true; color = android.graphics.Color.BLUE; style = AndroidPaint.Style.FILL }
    canvas.drawCircle(bitmapSize / 2f, bitmapSize / 2f, bitmapSize / 2f, paint)
    paint.color = android.graphics.Color.WHITE; paint.style = AndroidPaint.Style.STROKE; paint.strokeWidth = 3f
    canvas.drawCircle(bitmapSize / 2f, bitmapSize / 2f, bitmapSize / 2f - 1.5f, paint)
    paint.style = AndroidPaint.Style.FILL; paint.color = android.graphics.Color.WHITE; paint.textSize = 28f; paint.textAlign = AndroidPaint.Align.CENTER; paint.typeface = Typeface.DEFAULT_BOLD
    // The number is padded to two digits. Example: iconIndex 7 is drawn as "07"; values of 100 and
    // more get three digits.
    val text = String.format("%02d", iconIndex)
    // ascent is negative, so subtracting the mean of descent and ascent moves the baseline down
    // until the text's vertical middle sits at the disk center.
    val x = bitmapSize / 2f; val y = bitmapSize / 2f - (paint.descent() + paint.ascent()) / 2f
    canvas.drawText(text, x, y, paint)
    val mapsforgeBitmap = AndroidBitmap(bitmap)
    // Zero offsets keep the disk centered on the POI point.
    return Marker(null, mapsforgeBitmap, 0, 0)
}

private fun createPoiTextMarker(context: Context, name: String): Marker {
    val textPaint = AndroidPaint().apply {
        color = android.graphics.Color.WHITE
        textSize = 35f
        isAntiAlias = true
        textAlign = AndroidPaint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
    }

    val borderPaint = AndroidPaint().apply {
        color = android.graphics.Color.BLACK
        textSize = 35f
        isAntiAlias = true
        textAlign = AndroidPaint.Align.CENTER
        style = AndroidPaint.Style.STROKE
        strokeWidth = 2f
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
    }

    val rect = Rect()
    textPaint.getTextBounds(name, 0, name.length, rect)
    // Adds 20 px to both the measured width and the bound height, giving 10 px of padding on each
    // side. An empty name still yields a 20 by 20 bitmap.
    val width = textPaint.measureText(name) + 20
    val height = rect.height() + 20f

    val bitmap = Bitmap.createBitmap(width.toInt(), height.toInt(), Bitmap.Config.ARGB_8888)
    val canvas = AndroidCanvas(bitmap)
    val x = width / 2f
    // The baseline sits 10 px above the bottom edge, matching the bottom padding.
    val y = height - 10f

    // The black stroke is drawn first and the white fill on top, so the label gets a thin dark
    // outline that keeps it readable on any tile color.
    canvas.drawText(name, x, y, borderPaint)
    canvas.drawText(name, x, y, textPaint)

    val mapsforgeBitmap = AndroidBitmap(bitmap)
    // The marker centers its bitmap on the point; this lifts it so the label's bottom edge sits
    // 30 px above the point, clear of the 25 px radius of the POI circle at the same point.
    return Marker(null, mapsforgeBitmap, 0, -mapsforgeBitmap.height / 2 - 30)
}
