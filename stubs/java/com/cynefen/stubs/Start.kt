// Start command for the app (stubs/start.sh runs it), standing in for the head unit's Android:
// Robolectric creates App, this launches MainActivity with one camera and a cluster display present,
// prints the screen's texts and reads commands from stdin (see stubs/start.sh), doing Android's part
// that Robolectric leaves to its caller: starting and stopping services and activities, delivering
// Back, broadcasts, notifications, GPS fixes and the screen-capture consent, giving surfaces, and
// playing the dashcam's encoder and recorder.
package com.cynefen.stubs

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.Notification
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraManager
import android.hardware.display.DisplayManager
import android.location.Location
import android.location.LocationManager
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Process
import android.os.SystemClock
import android.service.notification.StatusBarNotification
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import com.chery.platform.CarInfoControl
import com.cynefen.App
import com.cynefen.MainActivity
import com.cynefen.ScreenNodes
import com.cynefen.cluster.NavNotificationListener
import com.cynefen.dashcam.DashcamManager
import com.cynefen.dashcam.DashcamService
import com.cynefen.overlay.BackAccessibilityService
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.io.PrintStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import kotlin.concurrent.thread
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class Start {
    private val app = RuntimeEnvironment.getApplication()
    private val activities = mutableListOf<ActivityController<out Activity>>()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0
    private var backService: BackAccessibilityService? = null
    private var backsDone = 0
    private var listener: NavNotificationListener? = null
    private val posted = mutableMapOf<String, StatusBarNotification>()
    /** The last request for another app's screen, and the activity that made it. */
    private var asked: Pair<Activity, Intent>? = null
    private val surfaced = mutableSetOf<SurfaceView>()
    private var segment: MediaRecorder? = null
    private var segmentStart = 0L
    private var written = 0L

    @Test
    fun run() {
        // The app's own log lines: INFO and up, logged from a com.cynefen class.
        ShadowLog.stream = object : PrintStream(System.out, true) {
            override fun println(x: String?) {
                val st = Thread.currentThread().stackTrace
                val caller = st.getOrNull(st.indexOfLast { it.className == "android.util.Log" } + 1)?.className ?: ""
                if (x != null && x[0] in "IWEA" && caller.startsWith("com.cynefen.")) super.println(x)
            }
        }
        shadowOf(app.getSystemService(CameraManager::class.java))
            .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        println("display ${ShadowDisplayManager.addDisplay("w1280dp-h480dp-mdpi")} added (the cluster)")
        // The vendor's carinfo APK is on the unit, as a system app, when its stand-in is on the class path (not with --off-car).
        if (runCatching { Class.forName("com.desaysv.ivi.vds.carinfo.CarInfoProxy") }.isSuccess) installCarInfoApk(app)
        ClusterStandIn().bind()
        activities += Robolectric.buildActivity(MainActivity::class.java).setup()
        show()
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { generateSequence(::readLine).forEach(lines::put); lines.put("quit") }
        var t = System.nanoTime()
        while (true) {
            val line = lines.poll(50, MILLISECONDS)
            val ms = (System.nanoTime() - t) / 1_000_000
            // The main looper advances only here, by the wall-clock time since the last turn and
            // roughly every 50 ms, so due messages run in batches rather than as each comes due,
            // as they would on Android.
            ShadowLooper.idleMainLooper(ms, MILLISECONDS)
            t += ms * 1_000_000
            android()
            if (line == null || line.isBlank()) continue
            if (line.trim() == "quit") return
            runCatching { command(line.trim()) }.onFailure { println("! $it") }
            ShadowLooper.idleMainLooper()
            android()
        }
    }

    private fun command(line: String) {
        val (verb, rest) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        when (verb) {
            "screen" -> show()
            "back" -> @Suppress("DEPRECATION") front().onBackPressed()
            // A row of the screen, else a window's button (the floating Back).
            "tap" -> runCatching { act(SemanticsActions.OnClick, rest) }.map { (_, n) -> n.config[SemanticsActions.OnClick].action?.invoke() }
                .getOrElse { e -> windows().flatMap { leaves(it.second) }.firstOrNull { (it as? TextView)?.text == rest }?.performClick() ?: throw e }
            "swipe" -> rest.split(' ').map(String::toFloat).let { (from, to) ->
                val strip = windows().map { it.second }.single { it.javaClass == View::class.java }
                // The swipe is a lone DOWN and UP at y 300 with event times 0 and no MOVE between
                // them, where Android sends a stream of MOVE events in between.
                listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_UP to to)
                    .forEach { (action, x) -> strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 300f, 0)) }
            }
            "type" -> act(SemanticsActions.SetText, rest).let { (label, n) ->
                n.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(rest.removePrefix(label).trim()))
            }
            "grant" -> when (rest) {
                "SYSTEM_ALERT_WINDOW", "android.permission.SYSTEM_ALERT_WINDOW" -> ShadowSettings.setCanDrawOverlays(true)
                // Android binds an accessibility service the user enables and then calls onServiceConnected.
                "accessibility" -> backService = Robolectric.buildService(BackAccessibilityService::class.java).create().get().also {
                    AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
                }
                // Android binds a notification listener the user allows and then connects it.
                "notifications" -> listener = Robolectric.buildService(NavNotificationListener::class.java).create().get()
                    .apply { onListenerConnected() }
                else -> shadowOf(app).grantPermissions(if ('.' in rest) rest else "android.permission.$rest")
            }
            "car" -> car(rest.substringBefore(' '), rest.substringAfter(' ').trim())
            "broadcast" -> rest.split(' ').let { w -> app.sendBroadcast(Intent(w[0]).setPackage(app.packageName).putExtras(extras(w.drop(1)))) }
            "start" -> rest.split(' ').let { w ->
                val cn = ComponentName(app.packageName, if (w[0].startsWith('.')) app.packageName + w[0] else w[0])
                check(app.packageManager.getActivityInfo(cn, 0).exported) { "${cn.className} is not exported" }
                app.startActivity(Intent().setComponent(cn).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(extras(w.drop(1))))
            }
            "allow", "deny" -> asked!!.let { (a, i) ->
                asked = null
                // The consent result carries projectionToken(), whose projection answers true to
                // every boolean method, 0 to every int method and null otherwise, unlike the
                // system's projection.
                if (verb == "allow") shadowOf(a).receiveResult(i, Activity.RESULT_OK, projectionToken())
                else shadowOf(a).receiveResult(i, Activity.RESULT_CANCELED, null)
            }
            "notify" -> {
                val pkg = rest.substringBefore(' ')
                val (title, text) = rest.substringAfter(' ').split('|', limit = 2).map(String::trim) + ""
                val sbn = StatusBarNotification(pkg, pkg, 1, null, 10001, 0,
                    Notification.Builder(app, App.CHAN_OVERLAY).setContentTitle(title).setContentText(text).build(),
                    Process.myUserHandle(), null, System.currentTimeMillis())
                posted[pkg] = sbn
                checkNotNull(listener) { "notification access not granted" }.onNotificationPosted(sbn)
            }
            "unnotify" -> posted.remove(rest)?.let { listener?.onNotificationRemoved(it) }
            "gps" -> rest.split(' ').map(String::toDouble).let { v ->
                shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = v[0]; longitude = v[1]; time = System.currentTimeMillis()
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                    v.getOrNull(2)?.let { speed = (it / 3.6).toFloat() }
                })
            }
            else -> println("? commands: screen, back, tap <label>, swipe <from-x> <to-x>, type <label> <text>, " +
                "grant <permission>|accessibility|notifications, car <name> <value>, broadcast <action> <key>=<value>, " +
                "start <activity> <key>=<value>, allow, deny, notify <package> <title> | <text>, unnotify <package>, " +
                "gps <lat> <lng> <km/h>, quit")
        }
    }

    private fun car(name: String, value: String) {
        val car = CarInfoControl.getInstance()
        when (name) {
            "speed" -> car.carSpeed = value.toInt()
            "vin" -> car.vin = value
            else -> car.signals[mapOf("gear" to 0x0400000A, "engine" to 0x05000042, "outside" to 0x11600703,
                "coolant" to 0x11600602, "battery" to 0x0500001D)[name] ?: Integer.decode(name)] = value.toInt()
        }
    }

    /** key=value words as `am` passes them: true or false a boolean, else an int. */
    private fun extras(words: List<String>) = Bundle().apply {
        words.map { it.split('=', limit = 2) }.forEach { (k, v) -> if (v == "true" || v == "false") putBoolean(k, v.toBoolean()) else putInt(k, v.toInt()) }
    }

    /**
     * Android's part: runs started services, ends stopped ones, brings started activities to the front,
     * presses Back for the accessibility service, gives a shown SurfaceView its surface, and plays the
     * dashcam's encoder and recorder.
     */
    private fun android() {
        val sa = shadowOf(app)
        do {
            var again = false
            sa.nextStartedService?.let { i ->
                val name = i.component!!.className
                services[name]?.withIntent(i)?.startCommand(0, ++startId) ?: run {
                    @Suppress("UNCHECKED_CAST")
                    services[name] = Robolectric.buildService(Class.forName(name) as Class<Service>, i).create().startCommand(0, ++startId)
                }
                again = true
            }
            sa.nextStoppedService?.let { services.remove(it.component!!.className)?.destroy(); again = true }
            // A service that stopped itself is destroyed at once, even while a client is bound to
            // it. Android keeps a bound service running until its last client unbinds.
            services.entries.removeIf { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
            sa.nextStartedActivity?.let { i ->
                if (i.component?.packageName == app.packageName) {
                    // The old activity is stopped before the new one is created. On Android it is
                    // paused, the new one is created and resumed, and only then is the old one
                    // stopped.
                    activities.last().pause().stop()
                    @Suppress("UNCHECKED_CAST")
                    activities += Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<Activity>, i).setup()
                    show()
                } else {
                    println("-> intent ${i.action ?: i.component?.flattenToShortString()} ${i.dataString.orEmpty()}" +
                        i.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")?.joinToString(prefix = " ").orEmpty())
                    // An intent for another package reaches no app. It is printed and kept as the
                    // request that a later allow or deny answers, whatever the intent asked for.
                    asked = front() to i
                }
                again = true
            }
            backService?.let { shadowOf(it).globalActionsPerformed }?.let { done ->
                // A global Back goes to the activity in front.
                while (backsDone < done.size) if (done[backsDone++] == AccessibilityService.GLOBAL_ACTION_BACK) {
                    // Back is delivered by calling onBackPressed on the front activity, not as a
                    // key event to the focused window, so a shown dialog does not get it first as
                    // it would on Android.
                    @Suppress("DEPRECATION") front().onBackPressed()
                    again = true
                }
            }
            if (front().isFinishing && activities.size > 1) {
                // The finishing activity is stopped and destroyed before the one below it
                // restarts. Android resumes the one below first and then stops and destroys the
                // finishing one.
                activities.removeLast().pause().stop().destroy()
                activities.last().restart().resume()
                show()
                again = true
            }
        } while (again)
        // Only a dialog (the mirror's Presentation) holds a SurfaceView: walking the shown dialogs each tick
        // costs less than making a context for every display.
        for (view in ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { leaves(it.window!!.decorView) }
                .filterIsInstance<SurfaceView>().filter(surfaced::add)) {
            val surface = Surface(SurfaceTexture(0))
            val holder = object : SurfaceHolder by view.holder { override fun getSurface() = surface }
            // Only surfaceCreated is called, with a surface from a detached SurfaceTexture. The
            // surfaceChanged call that Android sends next, with the surface's format and size,
            // never comes.
            shadowOf(view).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(holder) }
        }
        record()
    }

    /** The encoder fills the running segment at its bit rate; the recorder reports the end at its maximum duration. */
    private fun record() {
        val rec = DashcamService.live?.let { DashcamManager::class.java.getDeclaredField("recorder").apply { isAccessible = true }.get(it) }
            as MediaRecorder? ?: return
        val r = shadowOf(rec).takeIf { it.state == ShadowMediaRecorder.STATE_RECORDING } ?: return
        val now = SystemClock.uptimeMillis()
        if (rec !== segment) { segment = rec; segmentStart = now; written = now }
        // The file grows by zero bytes at the encoder's bit rate instead of by encoded video. For
        // example, 1000 ms at 8,000,000 bit/s adds 1000 * 8,000,000 / 8000 = 1,000,000 bytes.
        File(r.outputPath).appendBytes(ByteArray(((now - written) * r.videoEncodingBitRate / 8000).toInt()))
        written = now
        if (now - segmentStart >= r.maxDuration) {
            segmentStart = Long.MAX_VALUE  // reported once
            // After this report the recorder stays in the recording state and the file keeps
            // growing. Android stops the recording once its maximum duration is reached.
            r.infoListener.onInfo(rec, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0)
        }
    }

    private fun front(): Activity = activities.last().get()

    /** The windows the app has put up outside its activities, with the display each is on. */
    private fun windows(): List<Pair<Int, View>> {
        val decors = activities.map { it.get().window.decorView }
        return app.getSystemService(DisplayManager::class.java).displays.flatMap { d ->
            Shadow.extract<ShadowWindowManagerImpl>(app.createDisplayContext(d).getSystemService(WindowManager::class.java))
                .views.filter { it !in decors }.map { d.displayId to it }
        }
    }

    private fun leaves(v: View): List<View> = if (v.visibility == View.GONE) emptyList()
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { leaves(g.getChildAt(it)) } } ?: listOf(v)

    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        ScreenNodes.root(front().window.decorView)?.let { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)

    /** Prints the texts on screen in order, a switch's state after its row's label. */
    private fun show() {
        println("== ${front().javaClass.simpleName}")
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.children.forEach(::walk)
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { out[out.lastIndex] += ": \"$it\"" }
            n.config.getOrNull(SemanticsProperties.ToggleableState)?.let { out[out.lastIndex] += if (it == ToggleableState.On) "  [x]" else "  [ ]" }
        }
        ScreenNodes.root(front().window.decorView)?.let { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        out.forEach(::println)
        for ((display, v) in windows()) {
            val kind = ShadowDialog.getShownDialogs().firstOrNull { it.window?.decorView === v }?.let { "${it.javaClass.simpleName} " }.orEmpty()
            println("-- ${kind}window on display $display: " + leaves(v).joinToString { (it as? TextView)?.text?.toString() ?: it.javaClass.simpleName })
        }
    }

    /**
     * The node with this action whose label (its texts, else its row's) is the longest that [line]
     * starts with; a label may also be given by its beginning, with one last word after it.
     */
    private fun act(action: SemanticsPropertyKey<*>, line: String): Pair<String, SemanticsNode> = nodes()
        .filter { action in it.config }
        .map { n -> (texts(n).ifEmpty { n.parent!!.children.takeWhile { it.id != n.id }.lastOrNull()?.let(::texts).orEmpty() }).joinToString(" ") to n }
        .mapNotNull { (label, n) -> when {
            label.isEmpty() -> null
            line == label || line.startsWith("$label ") -> label to n
            ' ' in line && label.startsWith(line.substringBeforeLast(' ') + " ") -> line.substringBeforeLast(' ') to n
            else -> null
        } }
        .maxByOrNull { it.first.length } ?: error("no ${action.name} for \"$line\"")

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(Start::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
