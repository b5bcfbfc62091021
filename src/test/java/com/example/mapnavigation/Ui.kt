package com.example.mapnavigation

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.fail
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.layer.Layer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

/** Drives the Compose screens under Robolectric through their semantics trees. */
object Ui {
    /**
     * Starts MainActivity. Frames are paused to the clock: a shown popup asks for a frame on every
     * frame, which Robolectric's default immediate vsync would run without end.
     */
    fun launch(beforeStart: (MainActivity) -> Unit = {}): MainActivity {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        // A test that wrote Compose state with no screen (e.g. FileJobsTest) left Compose's main
        // dispatcher waiting for a looper message that the reset between tests dropped; without
        // this frame no later screen in the same sandbox recomposes.
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        (AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }
            .get(dispatcher) as Choreographer.FrameCallback).doFrame(SystemClock.uptimeMillis() * 1_000_000)
        // An earlier screen left open would stay among the windows searched here.
        close()
        val launched = Robolectric.buildActivity(MainActivity::class.java).create()
        beforeStart(launched.get())
        launched.start().postCreate(null).resume().visible()
        controller = launched
        // The map adds its overlays after an IO job (the tile cache).
        waitFor("the map's overlays") { mapView(launched.get())?.layerManager?.layers?.size() ?: 0 > 0 }
        return launched.get()
    }

    /** The controller of the running activity (pause / resume). */
    var controller: ActivityController<MainActivity>? = null
        private set

    /** Ends the activity (its NtripClient disconnects) and runs what that leaves on the main looper. */
    fun close() {
        controller?.pause()?.stop()?.destroy()
        controller = null
        settle()
    }

    fun settle(steps: Int = 20) = repeat(steps) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    /** Every window's root view: the activity, dialogs and popups (menus). */
    private fun rootViews(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return (field.get(instance) as List<View>).toList()
    }

    private fun composeRoots(v: View): List<ViewRootForTest> {
        val out = mutableListOf<ViewRootForTest>()
        if (v is ViewRootForTest) out += v
        if (v is ViewGroup) for (i in 0 until v.childCount) out += composeRoots(v.getChildAt(i))
        return out
    }

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    fun nodes(): List<SemanticsNode> =
        rootViews().filter { it.isAttachedToWindow }.flatMap { composeRoots(it) }
            .flatMap { all(it.semanticsOwner.rootSemanticsNode) }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map(AnnotatedString::text) ?: emptyList()) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun has(text: String) = texts().any { it.contains(text) }

    fun node(text: String): SemanticsNode =
        nodes().lastOrNull { n -> n.texts().any { it == text } } ?: nodes().lastOrNull { n -> n.texts().any { it.contains(text) } }
            ?: throw AssertionError("no \"$text\" on screen: ${texts()}")

    /** Clicks the node showing the text (scrolled to), or the nearest clickable parent. */
    fun click(text: String) {
        var n: SemanticsNode? = shown(text)
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        if (n == null || n.config.contains(SemanticsProperties.Disabled)) fail("\"$text\" is not clickable")
        n!!.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Scrolls the lazy lists on screen until the text shows (exactly, else as a part of a text). */
    fun scrollTo(text: String) {
        for (shown in listOf<() -> Boolean>({ texts().contains(text) }, { has(text) })) {
            if (shown()) return
            for (list in nodes().filter { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }) {
                val count = list.config.getOrNull(SemanticsProperties.CollectionInfo)?.rowCount?.takeIf { it > 0 } ?: 40
                for (i in 0 until count) {
                    list.config[SemanticsActions.ScrollToIndex].action!!.invoke(i)
                    settle(2)
                    if (shown()) return
                }
            }
        }
        throw AssertionError("no \"$text\" in the lists on screen: ${texts()}")
    }

    /** The node showing the text, scrolled to if a list holds it further on. */
    private fun shown(text: String): SemanticsNode {
        if (text !in texts()) scrollTo(text)
        return node(text)
    }

    /** Types into the field labelled (or showing) the text. */
    fun type(label: String, value: String) {
        var n: SemanticsNode? = shown(label)
        while (n != null && n.config.getOrNull(SemanticsActions.SetText) == null) n = n.parent
        (n ?: fail("\"$label\" is no text field").let { return }).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
    }

    /** The text in the field labelled [label]. */
    fun field(label: String): String {
        var n: SemanticsNode? = shown(label)
        while (n != null && n.config.getOrNull(SemanticsProperties.EditableText) == null) n = n.parent
        return n?.config?.get(SemanticsProperties.EditableText)?.text ?: throw AssertionError("\"$label\" is no text field")
    }

    /** Runs the main looper (where IO jobs and the stand-ins post) until [done] holds, with a deadline. */
    fun waitFor(what: String, done: () -> Boolean) {
        val deadline = System.nanoTime() + 30_000_000_000L
        while (!done()) {
            if (System.nanoTime() > deadline) throw AssertionError("timed out waiting for $what: ${texts()}")
            settle(1)
            Thread.sleep(2)
        }
        settle()
    }

    fun waitForText(text: String) = waitFor("\"$text\"") { has(text) }

    fun waitForToast(text: String) = waitFor("the toast \"$text\"") { ShadowToast.showedToast(text) }

    /** Opens the screen's menu and clicks the items in turn (menu item, then dialog choices). */
    fun menu(vararg items: String) {
        click("메뉴")
        items.forEach { click(it) }
    }

    /** Answers the last document picker the activity started with the file; returns its request. */
    fun answer(activity: Activity, file: File): Intent {
        val shadow = shadowOf(activity)
        val request = shadow.nextStartedActivityForResult.intent // the latest one
        shadow.receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle()
        return request
    }

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The layers of the screen's map, bottom first. */
    fun layers(activity: Activity): List<Layer> = mapView(activity)!!.layerManager.layers.toList()

    private fun mapView(activity: Activity) = views(activity.window.decorView).filterIsInstance<MapView>().singleOrNull()
}
