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
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.bellavan.cue.core.AppConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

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
    /** The app's compose windows, oldest first (a dialog or a sheet opens its own). The app runs its own
     *  recomposer on the main thread, as on a device; the script reads and acts through each window's semantics. */
    private val roots = mutableListOf<ViewRootForTest>()
    private val openRoots get() = roots.filter { it.view.isAttachedToWindow }
    private lateinit var server: StubServer
    private lateinit var app: Application
    private lateinit var activity: ActivityController<out Activity>

    @Test
    fun start() {
        // Loads the native graphics runtime on this thread first: a first bitmap made on a worker thread
        // (a QR drawn off the main thread) otherwise can abort the JVM.
        Bitmap.createBitmap(IntArray(1), 1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.IntBuffer.allocate(1))
        ViewRootForTest.onViewCreatedCallback = { roots += it }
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
            ViewRootForTest.onViewCreatedCallback = null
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

    /** The first node that [match] finds, in the newest window that has one. */
    private fun find(merged: Boolean, match: (SemanticsNode) -> Boolean): SemanticsNode? =
        openRoots.asReversed()
            .firstNotNullOfOrNull { root -> root.semanticsOwner.getAllSemanticsNodes(merged).firstOrNull(match) }

    private fun SemanticsNode.words(): List<String> =
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun tap(text: String) {
        // The match in the newest window wins: a dialog's button over the row behind it that opened it.
        val node = find(merged = true) { text in it.words() && SemanticsActions.OnClick in it.config }
            ?: find(merged = false) { text in it.words() }?.let { generateSequence(it) { n -> n.parent }.firstOrNull { n -> SemanticsActions.OnClick in n.config } }
            ?: error("nothing shows \"$text\"")
        node.config[SemanticsActions.OnClick].action?.invoke()
    }

    private fun type(label: String, text: String) {
        val candidates = listOf<(SemanticsNode) -> Boolean>(
            { n -> n.words().any { it.contains(label, ignoreCase = true) } },
            { n -> n.config.getOrNull(SemanticsProperties.Focused) == true },
            { true },
        )
        val field = candidates.firstNotNullOfOrNull { m -> find(merged = true) { SemanticsActions.SetText in it.config && m(it) } } ?: error("no text field")
        field.config.getOrNull(SemanticsActions.RequestFocus)?.action?.invoke()
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
    }

    /** Every text on screen, one a line; fields as `[label: value]`. */
    private fun visibleTexts(): List<String> =
        openRoots.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }.mapNotNull(::describe)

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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // A device measures in the draw pass, which Robolectric skips.
            openRoots.forEach { it.measureAndLayoutForTest() }
            val now = runCatching { visibleTexts().joinToString("\n") }.getOrDefault("")
            if (now != last) { last = now; stableSince = System.currentTimeMillis() }
            else if (early && System.currentTimeMillis() - stableSince > 600) return
            Thread.sleep(50)
        }
    }
}
