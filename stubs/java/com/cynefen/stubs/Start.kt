// Start command for the app (stubs/start.sh runs it), standing in for the head unit's Android:
// Robolectric creates App, this launches MainActivity with one camera and a cluster display present,
// prints the screen's texts and reads commands from stdin (see stubs/start.sh), doing Android's part
// that Robolectric leaves to its caller: starting and stopping services and activities.
package com.cynefen.stubs

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.Service
import android.hardware.camera2.CameraManager
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import com.chery.platform.CarInfoControl
import com.cynefen.MainActivity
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
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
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
        ShadowDisplayManager.addDisplay("w1280dp-h480dp-mdpi")
        ClusterStandIn().bind()
        activities += Robolectric.buildActivity(MainActivity::class.java).setup()
        show()
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { generateSequence(::readLine).forEach(lines::put); lines.put("quit") }
        var t = System.nanoTime()
        while (true) {
            val line = lines.poll(50, MILLISECONDS)
            val ms = (System.nanoTime() - t) / 1_000_000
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
            "tap" -> act(SemanticsActions.OnClick, rest).let { (_, n) -> n.config[SemanticsActions.OnClick].action?.invoke() }
            "type" -> act(SemanticsActions.SetText, rest).let { (label, n) ->
                n.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(rest.removePrefix(label).trim()))
            }
            "grant" -> when (rest) {
                "SYSTEM_ALERT_WINDOW", "android.permission.SYSTEM_ALERT_WINDOW" -> ShadowSettings.setCanDrawOverlays(true)
                // Android binds an accessibility service the user enables and then calls onServiceConnected.
                "accessibility" -> AccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
                    .apply { isAccessible = true }
                    .invoke(Robolectric.buildService(BackAccessibilityService::class.java).create().get())
                else -> shadowOf(app).grantPermissions(if ('.' in rest) rest else "android.permission.$rest")
            }
            "car" -> car(rest.substringBefore(' '), rest.substringAfter(' ').trim())
            else -> println("? commands: screen, back, tap <label>, type <label> <text>, grant <permission>|accessibility, car <name> <value>, quit")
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

    /** Android's part: runs started services, ends stopped ones, brings started activities to the front. */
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
            services.entries.removeIf { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
            sa.nextStartedActivity?.let { i ->
                if (i.component?.packageName == app.packageName) {
                    activities.last().pause().stop()
                    @Suppress("UNCHECKED_CAST")
                    activities += Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<Activity>, i).setup()
                    show()
                } else println("-> intent ${i.action} ${i.dataString.orEmpty()}" +
                    i.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")?.joinToString(prefix = " ").orEmpty())
                again = true
            }
            if (front().isFinishing && activities.size > 1) {
                activities.removeLast().pause().stop().destroy()
                activities.last().restart().resume()
                show()
                again = true
            }
        } while (again)
    }

    private fun front(): Activity = activities.last().get()

    private fun root(v: View): RootForTest? = v as? RootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        root(front().window.decorView)?.let { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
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
        root(front().window.decorView)?.let { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        out.forEach(::println)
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
