/*
 * Builds one scrolling settings screen in a dark Material theme. Each switch takes its starting
 * value from Prefs, and when flipped it updates its own Compose state and then saves the choice or
 * passes it on, sometimes also starting, stopping or refreshing a service. Every section is
 * wrapped in SectionCard, and most switches are built with ToggleRow. The remote-control and
 * cloud-relay sections hand their content to separate composables. Two helpers open system
 * settings screens, one for the overlay permission and one for accessibility.
 */
package com.cynefen

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cynefen.dashcam.ClipStore
import com.cynefen.dashcam.DashcamService
import com.cynefen.overlay.HudService
import com.cynefen.overlay.OverlayService
import com.cynefen.vehicle.CheryPlatform
import com.cynefen.vehicle.VehicleController

class MainActivity : ComponentActivity() {

    /**
     * Built once per activity instance and reused on each setContent recomposition.
     */
    private val darkColors = darkColorScheme()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = darkColors) {
                SettingsScreen()
            }
        }
    }

    @Composable
    fun SettingsScreen() {
        // The Compose context is passed to Prefs, the services and VehicleController, so every
        // handler below acts on this activity's context.
        val ctx = LocalContext.current
        val scroll = rememberScrollState()

        Column(
            Modifier.fillMaxSize().verticalScroll(scroll).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("CheryTasteGood", fontSize = 26.sp, fontWeight = FontWeight.Bold)
            // Checked again on each recomposition of this Column, so the banner can change if
            // availability changes while the screen is open.
            Text(
                if (CheryPlatform.isAvailable()) "Vendor SDK detected — vehicle controls live."
                else "Vendor SDK not found — running off-car; vehicle toggles are no-ops.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp
            )

            SectionCard(getString(R.string.section_launcher)) {
                // remember without keys reads Prefs only the first time this card is composed.
                // Changes made elsewhere appear only once the activity is recreated.
                var floating by remember { mutableStateOf(Prefs.bool(ctx, Prefs.FLOATING_BUTTON, true)) }
                var edge by remember { mutableStateOf(Prefs.bool(ctx, Prefs.EDGE_SWIPE)) }
                var hud by remember { mutableStateOf(Prefs.bool(ctx, Prefs.HUD_ENABLED)) }
                var clusterNav by remember { mutableStateOf(Prefs.bool(ctx, Prefs.CLUSTER_NAV)) }
                // The switch is controlled: it moves only when this handler sets floating. The
                // early return therefore leaves it visibly off, and after granting the permission
                // the user must flip it again.
                ToggleRow(getString(R.string.opt_floating_button), floating) {
                    // Turning the button on needs the overlay permission first; the toggle stays off until granted.
                    if (it && !Settings.canDrawOverlays(ctx)) {
                        requestOverlayPermission()
                        return@ToggleRow
                    }
                    // The pref is saved before the service call, so anything the service reads
                    // from Prefs during that call already sees the new value. Switching off calls
                    // refresh instead of stop.
                    floating = it; Prefs.setBool(ctx, Prefs.FLOATING_BUTTON, it)
                    if (it) OverlayService.start(ctx) else OverlayService.refresh(ctx)
                }
                ToggleRow(getString(R.string.opt_edge_swipe), edge) {
                    edge = it; Prefs.setBool(ctx, Prefs.EDGE_SWIPE, it); OverlayService.refresh(ctx)
                }
                // Unlike the floating button, this switch does not check the overlay permission
                // before starting HudService.
                ToggleRow("Speed HUD (cluster display)", hud) {
                    hud = it; Prefs.setBool(ctx, Prefs.HUD_ENABLED, it)
                    if (it) HudService.start(ctx) else HudService.stop(ctx)
                }
                ToggleRow("Navigation on the cluster", clusterNav) {
                    clusterNav = it; Prefs.setBool(ctx, Prefs.CLUSTER_NAV, it)
                }
                Spacer(Modifier.height(4.dp))
                Button(onClick = { openAccessibilitySettings() }, modifier = Modifier.fillMaxWidth()) {
                    Text(getString(R.string.btn_open_a11y_settings))
                }
            }

            // These handlers do not write Prefs themselves; they pass the new value to
            // VehicleController. Only the starting switch state comes from Prefs here.
            SectionCard(getString(R.string.section_adas)) {
                var adas by remember { mutableStateOf(Prefs.bool(ctx, Prefs.ADAS_SILENCE)) }
                var dms by remember { mutableStateOf(Prefs.bool(ctx, Prefs.DMS_SILENCE)) }
                var aeb by remember { mutableStateOf(Prefs.bool(ctx, Prefs.AEB)) }
                var speed by remember { mutableStateOf(Prefs.bool(ctx, Prefs.SPEED_WARNING)) }
                var avas by remember { mutableStateOf(Prefs.bool(ctx, Prefs.AVAS)) }
                ToggleRow(getString(R.string.opt_adas_silence), adas) { adas = it; VehicleController.setAdasSilenced(ctx, it) }
                ToggleRow(getString(R.string.opt_dms_silence), dms) { dms = it; VehicleController.setDriverMonitorSilenced(ctx, it) }
                ToggleRow(getString(R.string.opt_aeb), aeb) { aeb = it; VehicleController.setAeb(ctx, it) }
                ToggleRow(getString(R.string.opt_speed_warning), speed) { speed = it; VehicleController.setSpeedWarning(ctx, it) }
                // AVAS is passed as an integer level: 1 when on and 0 when off, rather than a
                // Boolean.
                ToggleRow(getString(R.string.opt_avas), avas) { avas = it; VehicleController.setAvas(ctx, if (it) 1 else 0) }
                Spacer(Modifier.height(4.dp))
                // Opens ProbeActivity as a separate screen on top of this one.
                OutlinedButton(onClick = { startActivity(Intent(ctx, ProbeActivity::class.java)) }, modifier = Modifier.fillMaxWidth()) {
                    Text(getString(R.string.btn_run_probe))
                }
            }

            // this@MainActivity passes the activity itself, not the Compose context, so that
            // content can use activity-level calls.
            SectionCard("Remote Control (LAN)") { RemoteControlContent(ctx, this@MainActivity) }

            SectionCard("Cloud Relay (reach car anywhere)") { CloudRelayContent(ctx, this@MainActivity) }

            SectionCard("Dashcam & Upload") {
                var dcam by remember { mutableStateOf(Prefs.dashcamEnabled(ctx)) }
                var uploadOnPark by remember { mutableStateOf(Prefs.uploadOnPark(ctx)) }
                var backend by remember { mutableStateOf(Prefs.backendUrl(ctx)) }
                // Kept across recompositions, so the Refresh button and the starting counts all
                // query the same ClipStore instance.
                val store = remember { ClipStore(ctx) }
                var pendingCount by remember { mutableStateOf(store.pending().size) }
                // Integer megabytes: the byte total is divided by 1,048,576, so 3,145,728 bytes
                // shows 3 MB and anything under 1 MiB shows 0.
                var pendingMb by remember { mutableStateOf(store.totalBytes() / (1024 * 1024)) }

                ToggleRow("Record dashcam", dcam) {
                    dcam = it; Prefs.setBool(ctx, Prefs.DASHCAM_ENABLED, it)
                    if (it) DashcamService.start(ctx) else DashcamService.stop(ctx)
                }
                ToggleRow("Upload clips when parked", uploadOnPark) { uploadOnPark = it; Prefs.setBool(ctx, Prefs.UPLOAD_ON_PARK, it) }

                // Every keystroke is saved to Prefs at once, including partial or empty URLs.
                // There is no separate save step.
                OutlinedTextField(
                    value = backend, onValueChange = { backend = it; Prefs.setStr(ctx, Prefs.BACKEND_URL, it) },
                    label = { Text("Backend URL (endpoint not yet built — clips are staged locally)") },
                    modifier = Modifier.fillMaxWidth(), singleLine = true
                )

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Pending clips: $pendingCount  ($pendingMb MB used)", fontSize = 13.sp)
                    // The counts are not live. They are read once when the card first composes and
                    // again only when this button is pressed.
                    OutlinedButton(onClick = {
                        pendingCount = store.pending().size
                        pendingMb = store.totalBytes() / (1024 * 1024)
                    }) { Text("Refresh") }
                }
                Text(
                    "Clips record to the car and flush to your backend automatically when parked.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp
                )
            }
        }
    }

    /**
     * Label and switch share one row. weight(1f) gives the label all remaining width, which pushes
     * the switch to the trailing edge. Long labels wrap instead of squeezing the switch.
     */
    @Composable
    fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            Text(label, modifier = Modifier.weight(1f), fontSize = 15.sp)
            Switch(checked = checked, onCheckedChange = onChange)
        }
    }

    /**
     * content runs inside the inner Column, so the 10 dp spacing applies between the children of
     * every section.
     */
    @Composable
    private fun SectionCard(title: String, content: @Composable () -> Unit) {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                content()
            }
        }
    }

    /**
     * The package: URI opens the overlay permission page for this app only. The result is not
     * awaited, so the floating switch only picks up the grant on a later flip.
     */
    private fun requestOverlayPermission() {
        startActivity(Intent(
            "android.settings.action.MANAGE_OVERLAY_PERMISSION",
            Uri.parse("package:$packageName")
        ))
    }

    /**
     * Opens the system accessibility list with no app-specific target; the user must find and
     * enable the service themselves.
     */
    private fun openAccessibilitySettings() {
        startActivity(Intent("android.settings.ACCESSIBILITY_SETTINGS"))
    }
}
