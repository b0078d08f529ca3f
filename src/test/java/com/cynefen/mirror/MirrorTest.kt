/*
 * Tests screen mirroring onto another display. MirrorPermissionActivity asks for capture consent
 * for a display id and, on OK, starts MirrorService with the result. The service shows a
 * Presentation holding a SurfaceView on that display and, once the surface exists, renders a
 * VirtualDisplay into it. projectionToken hands the test the callback the service registers, so
 * firing its onStop plays the projection ending. Started services are taken from the app's queue
 * and run by hand.
 */
package com.cynefen.mirror

import android.app.Activity
import android.app.Presentation
import android.content.Intent
import android.graphics.Point
import android.graphics.SurfaceTexture
import android.hardware.display.VirtualDisplay
import android.media.projection.IMediaProjectionCallback
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import com.cynefen.stubs.projectionToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager

@RunWith(RobolectricTestRunner::class)
class MirrorTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Stays null unless the service registers a projection callback.
     */
    private var projectionCallback: IMediaProjectionCallback? = null

    @Test fun consentMirrorsOntoTheDisplayUntilTheProjectionStops() {
        val id = ShadowDisplayManager.addDisplay("w800dp-h480dp")
        // Cancelling consent starts no service.
        assertNull(consent(id, Activity.RESULT_CANCELED, null))
        val started = consent(id, Activity.RESULT_OK, projectionToken { projectionCallback = it })!!
        val service = Robolectric.buildService(MirrorService::class.java, started).create().startCommand(0, 0)

        val presentation = ShadowDialog.getLatestDialog() as Presentation
        assertTrue(presentation.isShowing)
        assertEquals(id, presentation.display.displayId)
        val view = presentation.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as SurfaceView
        // Robolectric's SurfaceView has no surface and never reports one: play Android handing one over.
        val surface = Surface(SurfaceTexture(0))
        val holder = object : SurfaceHolder by view.holder { override fun getSurface() = surface }
        // Delivers the surface to every callback the view registered, as Android would once the
        // surface exists.
        shadowOf(view).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(holder) }
        val vd = field(service.get(), "virtualDisplay") as VirtualDisplay
        assertSame(surface, vd.surface)
        val size = Point().also { vd.display.getRealSize(it) }
        // The virtual display takes the main display's pixel size, not the size of the target
        // display.
        assertEquals(app.resources.displayMetrics.let { Point(it.widthPixels, it.heightPixels) }, size)

        projectionCallback!!.onStop()
        // Idling runs what the stop posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // Destroy must dismiss the presentation and release the virtual display.
        service.destroy()
        assertFalse(presentation.isShowing)
        assertFalse(vd.display.isValid)
    }

    @Test fun noSuchDisplayStopsTheService() {
        // Display 42 was never added, so the service finds no display, stops itself, shows nothing
        // and never registers with the projection.
        MirrorService.start(app, Activity.RESULT_OK, projectionToken { projectionCallback = it }, 42)
        val service = Robolectric.buildService(MirrorService::class.java, started()).create().startCommand(0, 0).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(projectionCallback)
    }

    /** Opens the consent screen for [displayId] and answers it; returns the service start it led to. */
    private fun consent(displayId: Int, result: Int, data: Intent?): Intent? {
        val intent = Intent(app, MirrorPermissionActivity::class.java).putExtra("display_id", displayId)
        val activity = Robolectric.buildActivity(MirrorPermissionActivity::class.java, intent).setup().get()
        // Answers the consent request the activity started for a result, as the system dialog
        // would.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, result, data)
        assertTrue(activity.isFinishing)
        return started()
    }

    /**
     * firstOrNull lets a cancelled consent yield null; other queued services are drained past.
     */
    private fun started() = generateSequence { shadowOf(app).nextStartedService }
        .firstOrNull { it.component!!.className == MirrorService::class.java.name }

    private fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)
}
