/*
 * Walks the app from its launcher intent to the first activity that starts nothing further, at
 * most five hops. It then collects visible texts from both the View tree and any Compose semantics
 * tree and saves a PNG of the decor view. Each hop builds the activity that the current intent
 * resolves to, and then runs the main looper in real time so asynchronous work can forward it.
 * Native graphics mode is what lets the decor view draw real pixels into the bitmap.
 */
package com.lorririo.retro

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * Not a test: the README's start command. Starts the launcher activity of the manifest as Android does, follows the
 * activities it starts to the screen it reaches, prints that screen's visible texts and writes target/start-screen.png.
 * -Dstart.qualifiers=television starts it as a TV; -Dargon.wrap=true as a wrap build.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * The compose rule gives access to the semantics of whatever Compose content the reached
     * activity holds.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // Qualifiers must be set before any activity is built for them to apply to it.
        System.getProperty("start.qualifiers")?.let { RuntimeEnvironment.setQualifiers(it) }
        val context = ApplicationProvider.getApplicationContext<App>()
        // If no standard launch intent resolves, a leanback launcher intent for this package is
        // tried, which covers a TV-only manifest.
        var intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(context.packageName)
        var activity: Activity
        var hops = 0
        while (true) {
            // The intent is resolved the way the package manager would resolve it. The !! fails if
            // no activity matches.
            val name = context.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().get()
            // Twenty rounds of idling with a real 20 ms sleep give about 400 ms for background
            // threads to post their results back to the main looper.
            repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
            // The walk stops when the activity starts nothing, or after five forwards, so a loop
            // of activities cannot run forever. The last activity built is the one reported.
            val next = shadowOf(activity).nextStartedActivity ?: break
            if (++hops > 5) break
            intent = next
        }
        println("== Screen reached: ${activity.javaClass.simpleName}")
        val root = activity.window.decorView
        val texts = ArrayList<String>()
        collectTexts(root, texts)
        // Fetching root nodes throws when the screen has no Compose content, and that case is
        // treated as no nodes.
        runCatching { compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes() }
            .getOrDefault(emptyList()).forEach { collectSemantics(it, texts) }
        texts.forEach { println("  $it") }
        // A decor view with zero width or height has never been laid out, and createBitmap rejects
        // zero sizes, so no screenshot is taken.
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // The path is relative to the working directory. Its target folder must already exist,
            // or opening the stream throws.
            val file = File("target/start-screen.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== Screenshot: ${file.absolutePath}")
        }
    }

    private fun collectTexts(view: View, out: MutableList<String>) {
        // isShown is false when the view or any ancestor is not visible, so the whole hidden
        // subtree is skipped.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), out)
    }

    private fun collectSemantics(node: SemanticsNode, out: MutableList<String>) {
        // Text holds a list of AnnotatedStrings. Walking the unmerged tree collects each node's
        // own texts rather than merged copies.
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { if (it.isNotBlank()) out.add(it.text) }
        node.children.forEach { collectSemantics(it, out) }
    }
}
