// Host part of the README's start (not the app's code, and not a test: surefire's default includes skip it).
// It runs the app on Robolectric, its host here, the way a user does:
//   mvn -q test -Dtest=AppStart -Dstart.link='privador://enroll?code=...' -Dstart.seconds=20
// Settings: start.activity (class name, or ".jit.JitServiceActivity" in ru.privador.dpc; default the launcher
// EnrollmentActivity), start.extras ("key=value,key:int=1,key:long=2,key:bool=true"), start.link (deep link, sent
// as ACTION_VIEW), start.seconds (main looper time, default 10), start.mqtt (JSON file of messages, see
// stubs/start-mqtt.json; an entry with "signal" is an operator's remote-assist signal, one with "channel" a
// message of the remote peer on that data channel), start.backend (default stubs/backend-data.json), start.png
// (default target/start.png), start.owner (make the app device owner first, default true), start.clicks
// ("3:Label;6:Other label": after 3 s tap the shown element, or notification, with that text, as a user would,
// waiting up to 10 s for it to be shown, the taps after it as long;
// "5:Field label=text" types text, "5:=text" into the field of the dialog shown; "4:@180,150" taps that point
// (dp) of the screen; "8:HOME" presses the Home button; "9:OPEN .browser.ManagedBrowserActivity" opens a launcher
// entry), start.apps ("com.example.pos=Касса,…": other apps installed on the device), start.pick (the file the
// user picks in the system's file picker), start.location ("55.75,37.62": the device's position, a fix a second).
// start.refuse=password: the device refuses password requirements (RefusingDpm), so that a policy fails.
// As the platform does, installs and uninstalls report their status (PlatformInstallSession.kt), the owner's
// calls get the platform's answers (PlatformDpm.kt), a permission request is granted, and a screen of the app
// started for a result hands its result to the screen that started it when it finishes.
// It starts the backend stand-in and mosquitto, lets Robolectric create the application from the manifest,
// launches the activity, runs the main looper while it publishes the MQTT messages and, as Android would, creates
// the services and activities that the app starts, then prints the text of the screen it reaches and draws it.
package ru.privador.host

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration
import ru.privador.dpc.remoteassist.RemoteAssistService
import ru.privador.dpc.remoteassist.RemoteControlAccessibilityService

/** A device that refuses password requirements when start.refuse=password, as the platform does for an admin it denies them. */
@Implements(DevicePolicyManager::class)
class RefusingDpm : PlatformDpm() {
    @Implementation public override fun setPasswordQuality(admin: ComponentName, quality: Int) {
        if (System.getProperty("start.refuse") == "password") throw SecurityException("password policy refused by the device")
        super.setPasswordQuality(admin, quality)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = HostTestApp::class, qualifiers = "w360dp-h720dp", shadows = [PlatformInstallSession::class, PlatformUninstall::class, RefusingDpm::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private class Message(val atMs: Long, val entry: JsonObject, val payload: String)

    private fun prop(name: String, default: String) = System.getProperty("start.$name")?.takeIf { it.isNotBlank() } ?: default

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        loadBackend(Json.parseToJsonElement(File(prop("backend", "stubs/backend-data.json")).readText()).jsonObject)
        Backend.start()
        Broker.start()
        if (prop("owner", "true").toBoolean()) DeviceHost.makeDeviceOwner(app)
        System.getProperty("start.apps")?.split(",")?.filter { "=" in it }
            ?.forEach { DeviceHost.installApp(app, it.substringBefore("=").trim(), it.substringAfter("=")) }
        val messages = System.getProperty("start.mqtt")?.let { f ->
            Json.parseToJsonElement(File(f).readText()).jsonObject["messages"]!!.jsonArray.map {
                val m = it.jsonObject
                val p = m["payload"]!!
                Message(m["at"]!!.jsonPrimitive.long * 1000, m, if (p is JsonPrimitive && p.isString) p.content else p.toString())
            }
        }.orEmpty().toMutableList()
        // The remote peer's control messages are carried out by the accessibility service, which the user enables.
        val a11y = if (messages.none { "channel" in it.entry }) null else
            Robolectric.buildService(RemoteControlAccessibilityService::class.java).create().get().also {
                AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
            }
        val location = System.getProperty("start.location")?.split(",")?.map { it.trim().toDouble() }
        val lm = app.getSystemService(LocationManager::class.java)!!
        if (location != null) shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)

        val intent = Intent().setClassName(app, className(prop("activity", ".enrollment.EnrollmentActivity")))
        System.getProperty("start.link")?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        System.getProperty("start.extras")?.split(",")?.filter { "=" in it }?.forEach { kv ->
            val (key, value) = kv.split("=", limit = 2)
            when (key.substringAfter(":", "")) {
                "int" -> intent.putExtra(key.substringBefore(":"), value.toInt())
                "long" -> intent.putExtra(key.substringBefore(":"), value.toLong())
                "bool" -> intent.putExtra(key.substringBefore(":"), value.toBoolean())
                else -> intent.putExtra(key, value)
            }
        }
        val clicks = System.getProperty("start.clicks")?.split(";")?.filter { ":" in it }
            ?.map { (it.substringBefore(":").toDouble() * 1000).toLong() to it.substringAfter(":") }.orEmpty().toMutableList()
        // Frames follow the looper's clock, so an endless animation (a progress spinner) cannot hold the main looper.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true)
        val activities = mutableListOf(launch(intent))
        fun front() = activities.lastOrNull { !it.isFinishing } ?: activities.last()
        val services = mutableMapOf<String, ServiceController<out Service>>()
        val forResult = mutableListOf<ForResult>()
        var late = 0L
        var waited = 0L
        val shadowApp = shadowOf(app)
        var startId = 0
        val steps = prop("seconds", "10").toDouble().times(10).toInt()
        for (step in 1..steps) {
            messages.filter { it.atMs <= step * 100L }.forEach { m ->
                val e = m.entry
                when {
                    "topic" in e -> Broker.publish(e.str("topic"), m.payload)
                    "signal" in e -> Backend.addSignal(e.str("signal"), e.str("kind"), m.payload)
                    else -> println("=== Remote peer on \"${e.str("channel")}\": " + if ((services[RemoteAssistService::class.java.name]
                        ?.get() as RemoteAssistService?)?.peer?.remoteSend(e.str("channel"), m.payload) == true) "delivered" else "no connection")
                }
                messages.remove(m)
            }
            if (location != null && step % 10 == 1) shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = location[0]; longitude = location[1]; accuracy = 8f; time = System.currentTimeMillis()
            })
            // As a user does, a tap waits (up to 10 s) until what it taps is shown, and the taps after it wait as long.
            while (clicks.isNotEmpty() && clicks[0].first + late <= step * 100L) {
                val (at, label) = clicks[0]
                // The Home button and a launcher entry: the platform starts that activity.
                val open = when {
                    label == "HOME" -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).let { home ->
                        app.packageManager.resolveActivity(home, 0)?.activityInfo?.let { home.setClassName(it.packageName, it.name) }
                    }
                    label.startsWith("OPEN ") -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClassName(app, className(label.substringAfter(" ")))
                    else -> null
                }
                if (open != null) {
                    println("=== $label: ${open.component?.className}")
                    if (open.component?.packageName == app.packageName) activities += launch(open)
                } else {
                    val done = if (label.startsWith("@")) tap(front().window.decorView, label) else shownRoots().reversed().any { click(it, label) } ||
                        notifications(app).firstOrNull { label in texts(it) }?.contentIntent?.send() != null
                    if (!done && waited < 10_000) { waited += 100; late += 100; break }
                    println("=== Tap \"$label\" at ${(at + late) / 1000.0} s: " + if (done) "done" else "not found")
                }
                clicks.removeAt(0)
                waited = 0
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100) // real time for the network, MQTT and worker threads
            // What Android does for the app: create the services and activities that it starts.
            generateSequence { shadowApp.nextStartedService }.forEach { si ->
                val cls = si.component?.className ?: return@forEach
                val controller = services.getOrPut(cls) {
                    @Suppress("UNCHECKED_CAST")
                    Robolectric.buildService(Class.forName(cls) as Class<Service>, si).create()
                }
                controller.withIntent(si).startCommand(0, ++startId)
            }
            generateSequence { shadowApp.nextStoppedService }.forEach { si -> services.remove(si.component?.className)?.destroy() }
            services.values.removeAll { c -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
            // A screen asked for a result: a system screen answers as the user agrees (a permission granted, the file
            // of start.pick picked, screen capture allowed); a screen of the app answers when it finishes.
            val starter = front()
            generateSequence { shadowOf(starter).nextStartedActivityForResult }.forEach { r ->
                if (r.intent.component?.packageName == app.packageName) forResult += ForResult(starter, r.intent)
                else shadowOf(starter).receiveResult(r.intent, Activity.RESULT_OK, systemAnswer(app, r.intent))
            }
            generateSequence { shadowApp.nextStartedActivity }.forEach { ai ->
                if (ai.component?.packageName == app.packageName) activities += launch(ai).also { a ->
                    forResult.firstOrNull { it.shown == null && it.intent.filterEquals(ai) }?.shown = a
                }
            }
            forResult.filter { it.shown?.isFinishing == true }.forEach {
                shadowOf(it.starter).receiveResult(it.intent, shadowOf(it.shown).resultCode, shadowOf(it.shown).resultIntent)
                forResult.remove(it)
            }
        }
        val screen = front()
        val others = shownRoots().filter { r -> activities.none { it.window.decorView === r } }
        val decor = screen.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        decor.draw(canvas)
        others.forEach { v ->
            canvas.save()
            canvas.translate((decor.width - v.width) / 2f, (decor.height - v.height) / 2f)
            if (v.width < decor.width || v.height < decor.height) canvas.drawColor(Color.argb(0x60, 0, 0, 0))
            v.draw(canvas)
            canvas.restore()
        }
        val png = File(prop("png", "target/start.png")).absoluteFile
        png.parentFile.mkdirs()
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== Picture: $png (${bmp.width}x${bmp.height})")
        val text = mutableListOf<String>()
        (listOf(screen.window.decorView) + others).forEach { collect(it, text) }
        println("=== Screen: ${screen.javaClass.name}\n" + text.joinToString("\n") + "\n=== End of screen")
        println("=== Services: " + services.keys.joinToString() + "\n=== Lock task mode: " +
            app.getSystemService(android.app.ActivityManager::class.java)!!.lockTaskModeState)
        a11y?.let { svc -> println("=== Gestures: " + shadowOf(svc).gesturesDispatched.joinToString { g ->
            val stroke = g.description().getStroke(0)
            val at = RectF().also { stroke.path.computeBounds(it, true) }
            "(${at.left.toInt()}, ${at.top.toInt()}) ${stroke.duration} ms"
        }) }
        println("=== Notifications:\n" + notifications(app).joinToString("\n") { texts(it).joinToString(": ") })
        println("=== Backend requests:\n" + Backend.requests.joinToString("\n") { "${it.method} ${it.path} ${it.body.take(200)}" })
        println("=== App log, warnings and errors:\n" + ShadowLog.getLogs().filter { it.type >= Log.WARN }
            .joinToString("\n") { "${it.tag}: ${it.msg}" + (it.throwable?.let { t -> " ($t)" } ?: "") })
    }

    private class ForResult(val starter: Activity, val intent: Intent, var shown: Activity? = null)

    private fun JsonObject.str(key: String) = getValue(key).jsonPrimitive.content

    private fun className(name: String) = if (name.startsWith(".")) "ru.privador.dpc$name" else name

    /** What a system screen started for a result returns when the user agrees. */
    private fun systemAnswer(app: Application, request: Intent): Intent = when (request.action) {
        PackageManager.ACTION_REQUEST_PERMISSIONS -> {
            val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).orEmpty()
            shadowOf(app).grantPermissions(*names)
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { PackageManager.PERMISSION_GRANTED })
        }
        Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_GET_CONTENT -> System.getProperty("start.pick")?.let { File(it) }?.let { f ->
            // The documents provider serves the picked file.
            val uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A" + Uri.encode(f.name))
            shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { f.inputStream() }
            Intent().setData(uri)
        } ?: Intent()
        else -> Intent()
    }

    /** A tap at a point of the screen, "@x,y" in dp as drawn in the picture. */
    private fun tap(v: View, label: String): Boolean {
        val (x, y) = label.drop(1).split(",").map { it.trim().toFloat() * v.resources.displayMetrics.density }
        val t = SystemClock.uptimeMillis()
        val down = v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        return v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0)) && down
    }

    /** The notifications shown; a tap (start.clicks) on a notification's title or text sends its content intent. */
    private fun notifications(app: Application) = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun texts(n: Notification) = listOfNotNull(n.extras.getCharSequence(Notification.EXTRA_TITLE), n.extras.getCharSequence(Notification.EXTRA_TEXT)).map { it.toString() }

    private fun shownRoots() = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown && it.width > 0 }

    private fun click(v: View, label: String): Boolean {
        if (!v.isShown) return false
        if (v is ViewRootForTest && click(v.semanticsOwner.rootSemanticsNode, label)) return true
        if (v is TextView && v.text?.toString() == label) return v.performClick()
        return v is ViewGroup && (0 until v.childCount).any { click(v.getChildAt(it), label) }
    }

    private fun click(n: SemanticsNode, label: String): Boolean {
        val texts = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        val setText = n.config.getOrNull(SemanticsActions.SetText)?.action // "Label=text" types into that field
        if (setText != null && "=" in label && label.substringBefore("=").let { it.isEmpty() || it in texts }) return setText(AnnotatedString(label.substringAfter("=")))
        val onClick = n.config.getOrNull(SemanticsActions.OnClick)?.action
        if (label in texts && onClick != null) return onClick()
        return n.children.any { click(it, label) }
    }

    private fun launch(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun loadBackend(data: JsonObject) {
        Backend.reset()
        data["enrollCodes"]?.jsonObject?.forEach { (code, token) -> Backend.enrollCodes[code] = token.jsonPrimitive.content }
        Backend.adminPin = data["adminPin"]?.jsonPrimitive?.content
        data["policies"]?.let { Backend.policiesJson = """{"policies":$it}""" }
        data["pendingCommands"]?.let { Backend.pendingCommandsJson = it.toString() }
        data["files"]?.jsonObject?.forEach { (path, text) -> Backend.files[path] = text.jsonPrimitive.content.toByteArray() }
        data["remoteAssistSessions"]?.let { Backend.remoteAssistSessionsJson = """{"sessions":$it}""" }
    }

    /** The text a user sees: TextViews, and for Compose the semantics of each composition. */
    private fun collect(v: View, out: MutableList<String>) {
        if (!v.isShown) return
        if (v is ViewRootForTest) collect(v.semanticsOwner.unmergedRootSemanticsNode, out)
        if (v is TextView && !v.text.isNullOrBlank()) out += v.text.toString()
        if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i), out)
    }

    private fun collect(n: SemanticsNode, out: MutableList<String>) {
        val c = n.config
        c.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "($it)" }
        c.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        c.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
        n.children.forEach { collect(it, out) }
    }
}
