/*
 * Obtains the user's screen-capture consent for one display and hands the granted result to
 * MirrorService. request starts this activity in a new task, carrying the display id (default 5)
 * as an extra. onCreate reads that id and opens the system capture dialog. The result callback
 * starts the service only on RESULT_OK with data, and the activity finishes in every case.
 */
package com.cynefen.mirror

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

class MirrorPermissionActivity : ComponentActivity() {
    private var displayId = 5
    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity is started.
     */
    private val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val data = res.data
        if (res.resultCode == Activity.RESULT_OK && data != null) MirrorService.start(this, res.resultCode, data, displayId)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        displayId = intent.getIntExtra("display_id", 5)
        // If the projection service is unavailable or the launch throws, the activity finishes at
        // once instead of staying open with nothing to show.
        val mpm = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as? MediaProjectionManager ?: run { finish(); return }
        try { launcher.launch(mpm.createScreenCaptureIntent()) } catch (_: Throwable) { finish() }
    }

    companion object {
        fun request(context: Context, displayId: Int = 5) {
            // NEW_TASK lets callers that are not activities, such as a service, start this screen.
            context.startActivity(
                Intent(context, MirrorPermissionActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("display_id", displayId),
            )
        }
    }
}
