// The start command (README "Start the app"), not a test: starts the backend stand-in on a free loopback port,
// points the app's server-origin setting at it, launches MainActivity through the real CueApplication under
// Robolectric, then follows the script named by -Dcue.script, one step a line, printing what the screen shows:
//   tap <text> · type <label> <text> · back · link <url> · camera <png> · wait <ms> · text · shot <png>
// A label with spaces is quoted ("Email address"); `$code` is the stand-in's last email sign-in code and
// `$origin` its address (the app's server origin, so `link $origin/view/<id>` is an app link).
package com.bellavan.cue.stub

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.bellavan.cue.core.AppConfig
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Points the app at this stand-in through its own server-origin setting, then relaunches it: the real
 *  CueApplication builds its graph again from the setting, as after the relaunch Settings does. */
fun StubServer.pointApp(): Application {
    val app = ApplicationProvider.getApplicationContext<Application>()
    AppConfig.create(app).setServerOriginOverride(origin)
    app.onCreate()
    return app
}

/** Signs [email] in on the app's cookie store (as after the email code), for tests that start signed in. */
fun StubServer.signInApp(email: String = "ada@bellavan.test") {
    android.webkit.CookieManager.getInstance().setCookie(origin, "$SESSION_COOKIE=${sessionFor(email)}")
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp-xhdpi")
class CueStart {
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var server: StubServer
    private lateinit var app: Application
    private lateinit var activity: ActivityController<out Activity>

    @Test
    fun start() {
        // Loads the native graphics runtime on this thread first: a first bitmap made on a worker thread
        // (a QR drawn off the main thread) otherwise can abort the JVM.
        Bitmap.createBitmap(IntArray(1), 1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.IntBuffer.allocate(1))
        server = StubServer().start()
        app = server.pointApp()
        @Suppress("UNCHECKED_CAST")
        val main = Class.forName("com.bellavan.cue.MainActivity") as Class<Activity>
        activity = Robolectric.buildActivity(main, Intent(Intent.ACTION_MAIN).setClass(app, main)).setup()
        settle(3000)
        val script = System.getProperty("cue.script")?.let(::File)
        val steps = script?.readLines()?.map { it.trim() }?.filter { it.isNotEmpty() && !it.startsWith("#") } ?: listOf("text")
        try {
            for (step in steps) {
                println("> $step")
                run(step.replace("\$code", server.lastSignInCode().orEmpty()).replace("\$origin", server.origin))
                settle(1500)
                reportOutside()
            }
        } finally {
            activity.pause().stop().destroy()
            server.stop()
        }
    }

    private fun run(step: String) {
        val command = step.substringBefore(' ')
        val rest = step.substringAfter(' ', "").trim()
        when (command) {
            "tap" -> tap(rest)
            "type" -> {
                val (label, text) = if (rest.startsWith("\"")) rest.drop(1).substringBefore('"') to rest.drop(1).substringAfter('"').trim()
                else rest.substringBefore(' ') to rest.substringAfter(' ', "")
                type(label, text)
            }
            "back" -> activity.get().onBackPressed()
            "link" -> activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(rest)).setClass(app, activity.get().javaClass))
            "camera" -> System.setProperty("cue.camera.frame", File(rest).absolutePath)
            "wait" -> settle(rest.toLong(), early = false)
            "text" -> visibleTexts().forEach { println("  $it") }
            "shot" -> shot(File(rest))
            else -> error("unknown step: $step")
        }
    }

    private fun tap(text: String) {
        val label = hasText(text) or hasContentDescription(text)
        val found = listOf(compose.onAllNodes(label and hasClickAction()), compose.onAllNodes(label, useUnmergedTree = true))
            .firstOrNull { it.fetchSemanticsNodes().isNotEmpty() } ?: error("nothing shows \"$text\"")
        // The match in the newest window wins: a dialog's button over the row behind it that opened it.
        val roots = compose.onAllNodes(isRoot()).fetchSemanticsNodes().map { it.id }
        fun rootOf(n: SemanticsNode): Int { var r = n; while (r.parent != null) r = r.parent!!; return roots.indexOf(r.id) }
        val nodes = found.fetchSemanticsNodes()
        val pick = nodes.indices.maxByOrNull { rootOf(nodes[it]) } ?: 0
        found[pick].apply { runCatching { performScrollTo() } }.performClick()
    }

    private fun type(label: String, text: String) {
        val candidates = listOf(
            hasSetTextAction() and (hasText(label, substring = true, ignoreCase = true) or hasContentDescription(label, substring = true, ignoreCase = true)),
            hasSetTextAction() and isFocused(),
            hasSetTextAction(),
        )
        val matcher = candidates.firstOrNull { compose.onAllNodes(it).fetchSemanticsNodes().isNotEmpty() } ?: error("no text field")
        compose.onAllNodes(matcher)[0].performTextReplacement(text)
    }

    /** Every text on screen, one a line; fields as `[label: value]`. */
    private fun visibleTexts(): List<String> {
        val any = SemanticsMatcher("has text") { SemanticsProperties.Text in it.config || SemanticsProperties.EditableText in it.config }
        return compose.onAllNodes(any, useUnmergedTree = true).fetchSemanticsNodes().mapNotNull(::describe)
    }

    private fun describe(node: SemanticsNode): String? {
        val texts = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
        val edit = node.config.getOrNull(SemanticsProperties.EditableText)?.text
        return when {
            edit != null -> "[${texts.orEmpty()}: $edit]"
            texts.isNullOrBlank() -> null
            else -> texts
        }
    }

    /** Reports what the app opened outside itself (a Custom Tab, the share sheet, …). */
    private fun reportOutside() {
        val shadow = shadowOf(app)
        while (true) {
            val started = shadow.nextStartedActivity ?: break
            println("  → opened outside the app: ${started.action} ${started.dataString ?: started.extras?.keySet()?.joinToString() ?: ""}")
        }
    }

    private fun shot(file: File) {
        val view = activity.get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  saved ${file.path} (${bitmap.width}x${bitmap.height})")
    }

    /** Lets the app run for up to [ms]: main-thread work, compose frames, and the network on other threads. */
    private fun settle(ms: Long, early: Boolean = true) {
        val until = System.currentTimeMillis() + ms
        var last = ""
        var stableSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            runCatching { compose.waitForIdle() }
            val now = runCatching { visibleTexts().joinToString("\n") }.getOrDefault("")
            if (now != last) { last = now; stableSince = System.currentTimeMillis() }
            else if (early && System.currentTimeMillis() - stableSince > 600) return
            Thread.sleep(50)
        }
    }
}
