// The start command (README "Start the app"), not a test: starts the backend stand-in on a free loopback port,
// points the app's server-origin setting at it, launches MainActivity through the real CueApplication under
// Robolectric, then follows the script named by -Dcue.script, one step a line, printing what the screen shows:
//   tap <text> · type <label> <text> · enter · back · scroll <text> · tapat <x> <y> · link <url> · browse
//   allow · deny · installer yes|no · offline · online · camera <png> · qr <text> · speak <text> · screen <id> · screens
//   endtalks · wait <ms> · text · shot <png>
// A label with spaces is quoted ("Email address"); `$code` is the stand-in's last email sign-in code, `$pair` the
// last pairing code a screen showed, `$cast` the last cast code and `$origin` the stand-in's address (the app's
// server origin, so `link $origin/view/<id>` is an app link). The host plays the device's parts: frames follow
// the clock, a validated Wi-Fi network is reported to each network callback, due WorkManager work runs, the
// installed app is signed and the installer asks to confirm (UpdateHost.kt), the microphone hears what `speak`
// says, the app's own relaunch starts the activity again, and the presenter's other phone ends each open talk.
package com.bellavan.cue.stub

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import androidx.browser.auth.AuthTabIntent
import androidx.camera.core.CameraFrame
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.bellavan.cue.core.AppConfig
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.microsoft.cognitiveservices.speech.SpeechStandIn
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

private const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
private const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"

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

/** The camera stand-in films a QR code of [text]. */
fun filmQr(text: String) {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 480, 480)
    val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until matrix.width) for (y in 0 until matrix.height) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
    val file = File.createTempFile("cue-qr", ".png").apply { deleteOnExit() }
    ImageIO.write(image, "png", file)
    System.setProperty(CameraFrame.FRAME_PROPERTY, file.absolutePath)
}

/** The microphone: a loud tone while [loud] bytes of it are left (48 000 are a second and a half), else quiet. */
object StubMicrophone : ShadowAudioRecord.AudioRecordSource {
    @Volatile var loud = 0

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        Thread.sleep(20)
        for (i in 0 until sizeInBytes / 2) {
            val v = if (loud > 0) (8000 * kotlin.math.sin(i / 5.0)).toInt() else 0
            audioData[offsetInBytes + 2 * i] = v.toByte(); audioData[offsetInBytes + 2 * i + 1] = (v shr 8).toByte()
        }
        loud -= sizeInBytes
        return sizeInBytes
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp-xhdpi", shadows = [ArchiveSigners::class, ConfirmedInstalls::class])
class CueStart {
    /** The app's compose windows, oldest first (a dialog or a sheet opens its own). The app runs its own
     *  recomposer on the main thread, as on a device; the script reads and acts through each window's semantics. */
    private val roots = mutableListOf<ViewRootForTest>()
    private val openRoots get() = roots.filter { it.view.isAttachedToWindow }
    private lateinit var server: StubServer
    private lateinit var app: Application
    private lateinit var activity: ActivityController<out Activity>
    /** The last tab the app opened outside itself, which `browse` plays the browser for. */
    private var tab: Intent? = null
    /** The open permission prompt: the system's request the app started. */
    private var prompt: Intent? = null
    private val wifi = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI)
    private var online = true
    private val toldNetwork = mutableSetOf<ConnectivityManager.NetworkCallback>()
    private val screensOn = mutableListOf<StubScreenDevice>()
    private var pairCode = ""
    private var castCode = ""
    private var polledAt = 0L

    @Test
    fun start() {
        // Loads the native graphics runtime on this thread first: a first bitmap made on a worker thread
        // (a QR drawn off the main thread) otherwise can abort the JVM.
        Bitmap.createBitmap(IntArray(1), 1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.IntBuffer.allocate(1))
        // Frames come at the display's pace as the clock moves on, so an endless animation can't hold a step.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        server = StubServer().start()
        app = server.pointApp()
        startWorkManager(app)
        server.installApp(app)
        joinWifi()
        ShadowAudioRecord.setSource(StubMicrophone)
        launch(Intent(Intent.ACTION_MAIN))
        val script = System.getProperty("cue.script")?.let(::File)
        val steps = script?.readLines()?.map { it.trim() }?.filter { it.isNotEmpty() && !it.startsWith("#") } ?: listOf("text")
        try {
            for (step in steps) {
                println("> $step")
                run(step.replace("\$code", server.lastSignInCode().orEmpty()).replace("\$pair", pairCode).replace("\$cast", castCode).replace("\$origin", server.origin))
                settle(1500)
                reportOutside()
            }
        } finally {
            activity.pause().stop().destroy()
            server.stop()
            ShadowAudioRecord.clearSource()
            ViewRootForTest.onViewCreatedCallback = null
        }
    }

    /** Starts MainActivity with [intent] on a graph built from the saved server origin, as a new process does. */
    private fun launch(intent: Intent) {
        if (::activity.isInitialized) { activity.pause().stop().destroy(); app.onCreate() }
        @Suppress("UNCHECKED_CAST")
        val main = Class.forName("com.bellavan.cue.MainActivity") as Class<Activity>
        activity = Robolectric.buildActivity(main, intent.setClass(app, main)).setup()
        settle(3000)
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
            "enter" -> {
                val field = find(merged = true) { SemanticsActions.OnImeAction in it.config && it.config.getOrNull(SemanticsProperties.Focused) == true }
                    ?: find(merged = true) { SemanticsActions.OnImeAction in it.config } ?: error("no text field")
                field.config[SemanticsActions.OnImeAction].action?.invoke()
            }
            "back" -> back()
            "scroll" -> scroll(rest)
            "tapat" -> tapAt(rest.substringBefore(' ').toFloat(), rest.substringAfter(' ').toFloat())
            "link" -> activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(rest)).setClass(app, activity.get().javaClass))
            "browse" -> browse()
            "allow", "deny" -> answerPrompt(command == "allow")
            "offline", "online" -> { online = command == "online"; if (online) joinWifi() else loseWifi() }
            "camera" -> System.setProperty(CameraFrame.FRAME_PROPERTY, File(rest).absolutePath)
            "qr" -> filmQr(rest)
            "speak" -> { SpeechStandIn.script.addLast(rest); StubMicrophone.loud = 48_000 }
            "installer" -> answerInstaller(app, rest == "yes")
            "screen" -> turnOnScreen(rest)
            "screens" -> screensOn.forEach { d ->
                val shows = d.showing?.let { "${server.deck(it.deckId)?.title ?: it.deckId} in ${it.roomId}" } ?: "nothing"
                println("  screen ${d.screenId} (${d.name}) shows $shows · identified ${d.identified} times")
            }
            "endtalks" -> endTalks()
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
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text, config.getOrNull(SemanticsActions.OnClick)?.label) +
            config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun SemanticsNode.all(): Sequence<SemanticsNode> = sequenceOf(this) + children.asSequence().flatMap { it.all() }

    /** Taps what shows [text]; waits a few seconds for it to show. */
    private fun tap(text: String) {
        val until = System.currentTimeMillis() + 5000
        while (true) {
            // The match in the newest window wins: a dialog's button over the row behind it that opened it.
            val node = find(merged = true) { text in it.words() && SemanticsActions.OnClick in it.config }
                ?: find(merged = false) { text in it.words() }?.let { shown ->
                    val ancestors = generateSequence(shown) { n -> n.parent }
                    // Else the switch or checkbox in the row that shows the text.
                    ancestors.firstOrNull { n -> SemanticsActions.OnClick in n.config }
                        ?: ancestors.firstNotNullOfOrNull { row -> row.all().firstOrNull { n -> SemanticsProperties.ToggleableState in n.config && SemanticsActions.OnClick in n.config } }
                }
            if (node != null) { node.config[SemanticsActions.OnClick].action?.invoke(); return }
            if (System.currentTimeMillis() > until) error("nothing shows \"$text\"")
            settle(250, early = false)
        }
    }

    /** Taps the smallest clickable element under ([x], [y]) dp of the newest window. */
    private fun tapAt(x: Float, y: Float) {
        val root = openRoots.last()
        val density = root.view.resources.displayMetrics.density
        val node = root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
            .filter { SemanticsActions.OnClick in it.config && it.boundsInWindow.contains(Offset(x * density, y * density)) }
            .minByOrNull { it.size.width * it.size.height } ?: error("nothing to tap at $x, $y")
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

    /** Back goes to the newest window: a dialog, sheet or menu closes; else the activity handles it. */
    private fun back() {
        val top = openRoots.last().view.rootView
        if (top === activity.get().window.decorView) activity.get().onBackPressed()
        else listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { top.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
    }

    /** Scrolls the newest window's lists, across first and then down, until [text] shows in it. */
    private fun scroll(text: String) {
        repeat(60) {
            val root = openRoots.last()
            val nodes = root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
            val shown = nodes.any { n -> text in n.words() && n.boundsInWindow.let { it.left >= 0 && it.top >= 0 && it.right <= root.view.width && it.bottom <= root.view.height } }
            if (shown) return
            fun canScroll(n: SemanticsNode, across: Boolean) =
                n.config.getOrNull(if (across) SemanticsProperties.HorizontalScrollAxisRange else SemanticsProperties.VerticalScrollAxisRange)
                    ?.let { it.value() < it.maxValue() } == true && SemanticsActions.ScrollBy in n.config
            val across = nodes.firstOrNull { canScroll(it, true) }
            val list = across ?: nodes.firstOrNull { canScroll(it, false) } ?: error("nothing scrolls to \"$text\"")
            val horizontal = across != null
            val step = 0.6f * (if (horizontal) list.size.width else list.size.height)
            list.config[SemanticsActions.ScrollBy].action?.invoke(if (horizontal) step else 0f, if (horizontal) 0f else step)
            settle(300, early = false)
        }
        error("\"$text\" doesn't show")
    }

    /** Plays the Auth Tab's browser: follows its start address to the redirect and hands that back to the app. */
    private fun browse() {
        val opened = tab ?: error("no tab is open")
        val redirect = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(opened.dataString!!).build()).execute().use { it.header("Location") } ?: error("the tab's page doesn't redirect")
        println("  → the tab went to $redirect")
        tab = null
        shadowOf(activity.get()).receiveResult(opened, AuthTabIntent.RESULT_OK, Intent().setData(Uri.parse(redirect)))
    }

    /** Answers the open permission prompt as the system's dialog does: grants or denies its permissions and
     *  hands the result back to the activity. */
    private fun answerPrompt(grant: Boolean) {
        val ask = prompt ?: error("no permission prompt is open")
        prompt = null
        val permissions = ask.getStringArrayExtra(PERMISSION_NAMES)!!
        if (grant) shadowOf(app).grantPermissions(*permissions) else shadowOf(app).denyPermissions(*permissions)
        val results = IntArray(permissions.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(activity.get()).receiveResult(ask, Activity.RESULT_OK, Intent().putExtra(PERMISSION_NAMES, permissions).putExtra(PERMISSION_RESULTS, results))
    }

    /** Reports a validated, unmetered Wi-Fi network, as a device does to each network callback as it registers. */
    private fun joinWifi() {
        val cm = shadowOf(connectivity)
        // The host tells the callbacks itself, each as it registers.
        cm.setNetworkCallbacksEnabled(false)
        val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        cm.addNetwork(wifi, info)
        cm.setActiveNetworkInfo(info)
        cm.setDefaultNetworkActive(true)
        cm.setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance().also { caps ->
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                .forEach { shadowOf(caps).addCapability(it) }
        })
        toldNetwork.clear()
        tellNetwork()
    }

    private val connectivity get() = app.getSystemService(ConnectivityManager::class.java)!!

    private fun tellNetwork() {
        if (!online) return
        val cm = connectivity
        for (callback in shadowOf(cm).networkCallbacks.toList()) if (toldNetwork.add(callback)) {
            callback.onAvailable(wifi)
            callback.onCapabilitiesChanged(wifi, cm.getNetworkCapabilities(wifi)!!)
        }
    }

    private fun loseWifi() {
        val cm = connectivity
        shadowOf(cm).setDefaultNetworkActive(false)
        shadowOf(cm).networkCallbacks.toList().forEach { it.onLost(wifi) }
    }

    /** Turns on a seeded screen; one with no owner pairs and shows its code, one with an owner its cast code.
     *  It polls while the script runs. */
    private fun turnOnScreen(screenId: String) {
        val device = server.screenDevice(screenId)
        if (device !in screensOn) screensOn += device
        if (server.screens.screens.getValue(screenId).owner == null) {
            pairCode = device.pair()
            println("  screen $screenId pairing code $pairCode")
        } else {
            castCode = device.castCode()
            println("  screen $screenId cast code $castCode")
        }
        device.poll()
    }

    /** Plays the presenter's other phone: each open talk is ended by its presenter through the room's `end`
     *  command, so the app hears the room's `ended` event. */
    private fun endTalks() {
        server.rooms.values.filter { !it.ended && !it.revoked }.forEach { room ->
            val presenter = room.mint("presenter", room.creator)
            val body = buildJsonObject { put("clientId", presenter.clientId); put("token", presenter.token) }.toString()
            OkHttpClient().newCall(Request.Builder().url("${server.origin}/rooms/${room.id}/end")
                .post(body.toRequestBody("application/json".toMediaType())).build()).execute().use {
                println("  talk ${room.id} (${server.deck(room.deckId)?.title}) ended by ${room.creator}: ${it.code}")
            }
        }
    }

    /** Every text on screen, one a line; fields as `[label: value]`, switches as `<switch On>`. */
    private fun visibleTexts(): List<String> =
        openRoots.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }.mapNotNull(::describe)

    private fun describe(node: SemanticsNode): String? {
        val texts = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
        val edit = node.config.getOrNull(SemanticsProperties.EditableText)?.text
        val toggle = node.config.getOrNull(SemanticsProperties.ToggleableState)
        return when {
            edit != null -> "[${texts.orEmpty()}: $edit]"
            toggle != null -> "<${node.config.getOrNull(SemanticsProperties.Role)?.toString()?.lowercase() ?: "toggle"} $toggle>"
            texts.isNullOrBlank() -> null
            else -> texts
        }
    }

    /** Reports what the app opened outside itself (a Custom Tab, the share sheet, …) and the prompts it shows;
     *  the app's own launcher intent (its relaunch) starts the activity again. */
    private fun reportOutside() {
        val shadow = shadowOf(app)
        while (true) {
            val started = shadow.nextStartedActivity ?: break
            if (started.component?.packageName == app.packageName) {
                println("  → the app starts again")
                launch(started)
                continue
            }
            if (started.action == "android.content.pm.action.REQUEST_PERMISSIONS") {
                prompt = started
                println("  → asks for permission: ${started.getStringArrayExtra(PERMISSION_NAMES)?.joinToString()}")
                continue
            }
            println("  → opened outside the app: ${started.action} ${started.dataString ?: started.extras?.keySet()?.joinToString() ?: ""}")
            if (started.data != null) tab = started
        }
    }

    private fun shot(file: File) {
        val view = activity.get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        // The windows above it (a dialog, a sheet) where they stand on the screen.
        openRoots.map { it.view.rootView }.distinct().filter { it !== view }.forEach { top ->
            val at = IntArray(2).also(top::getLocationOnScreen)
            canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); top.draw(canvas); canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  saved ${file.path} (${bitmap.width}x${bitmap.height})")
    }

    /** Lets the app run for up to [ms]: main-thread work, compose frames, the network on other threads, and
     *  the turned-on screens' polls. */
    private fun settle(ms: Long, early: Boolean = true) {
        val until = System.currentTimeMillis() + ms
        var last = ""
        // Steady for a second of the app's clock: a screen change in its transition is not done yet.
        var stableSince = SystemClock.uptimeMillis()
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // A device measures in the draw pass, which Robolectric skips.
            openRoots.forEach { it.measureAndLayoutForTest() }
            tellNetwork()
            if (System.currentTimeMillis() - polledAt > 500) {
                polledAt = System.currentTimeMillis()
                screensOn.forEach { runCatching { it.poll() } }
                runDueWork(app)
            }
            val now = runCatching { visibleTexts().joinToString("\n") }.getOrDefault("")
            if (now != last) { last = now; stableSince = SystemClock.uptimeMillis() }
            else if (early && SystemClock.uptimeMillis() - stableSince > 1000) return
            Thread.sleep(50)
        }
    }
}
