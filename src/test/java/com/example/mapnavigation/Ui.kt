package com.example.mapnavigation

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/** Drives the Compose screens under Robolectric through their semantics trees. */
object Ui {
    var current: ActivityController<MainActivity>? = null
        private set

    fun close() {
        current?.close()
        current = null
    }

    /**
     * Starts MainActivity. Frames are paused to the clock: a shown popup asks for a frame on every
     * frame, which Robolectric's default immediate vsync would run without end.
     */
    fun launch(beforeStart: (MainActivity) -> Unit = {}): MainActivity {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        // An earlier screen left open would stay among the windows searched here.
        close()
        current = Robolectric.buildActivity(MainActivity::class.java).create()
        beforeStart(current!!.get())
        current!!.start().postCreate(null).resume().visible()
        settle()
        return current!!.get()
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

    /** Clicks the node showing the text, or the nearest clickable parent. */
    fun click(text: String) {
        var n: SemanticsNode? = node(text)
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        (n ?: fail("\"$text\" is not clickable").let { return }).config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Scrolls the lazy lists on screen until the text shows. */
    fun scrollTo(text: String) {
        if (has(text)) return
        for (list in nodes().filter { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }) {
            val count = list.config.getOrNull(SemanticsProperties.CollectionInfo)?.rowCount?.takeIf { it > 0 } ?: 40
            for (i in 0 until count) {
                list.config[SemanticsActions.ScrollToIndex].action!!.invoke(i)
                settle(2)
                if (has(text)) return
            }
        }
        throw AssertionError("no \"$text\" in the lists on screen: ${texts()}")
    }

    /** Types into the field labelled (or showing) the text. */
    fun type(label: String, value: String) {
        var n: SemanticsNode? = node(label)
        while (n != null && n.config.getOrNull(SemanticsActions.SetText) == null) n = n.parent
        (n ?: fail("\"$label\" is no text field").let { return }).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
    }
}
