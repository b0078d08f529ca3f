/*
 * Holds two composable cards for the settings screen. Each card seeds its controls' Compose state
 * from Prefs and writes every change straight back to Prefs, so there is no separate save step.
 * The LAN card starts or stops RemoteControlService with its switch, shows the address a phone
 * should open and lets the user replace the PIN. The relay card edits the relay URL and token,
 * stores the relay switch, sends RemoteControlService a start command so it reads the new values,
 * and shows the car id.
 */
package com.cynefen

import android.Manifest
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.cynefen.remote.RemoteControlService

/** The "Remote Control (LAN)" card: the server switch, its address and the PIN. */
@Composable
fun RemoteControlContent(ctx: Context, activity: MainActivity) {
    // remember keeps these values across recompositions, but they are read from Prefs only on
    // first composition, so the card does not see Prefs changes made elsewhere while it stays
    // composed.
    var enabled by remember { mutableStateOf(Prefs.bool(ctx, Prefs.REMOTE_ENABLED)) }
    var pin by remember { mutableStateOf(Prefs.remotePin(ctx)) }
    // The port is not remembered and is read again on every recomposition, with
    // DEFAULT_REMOTE_PORT passed as the fallback.
    val port = Prefs.int(ctx, Prefs.REMOTE_PORT, Prefs.DEFAULT_REMOTE_PORT)

    activity.ToggleRow("Remote control server", enabled) {
        enabled = it; Prefs.setBool(ctx, Prefs.REMOTE_ENABLED, it)
        // The permission request does not wait for an answer: the service is started in the same
        // step whatever the user decides, and request code 1 is not checked here.
        if (it) {
            // Location lets the status carry GPS.
            activity.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 1)
            RemoteControlService.start(ctx)
        } else RemoteControlService.stop(ctx)
    }
    // When localIp() is null, the literal "<car-ip>" is shown in place of the address, so the line
    // always appears.
    Text("http://${RemoteControlService.localIp() ?: "<car-ip>"}:$port", fontSize = 13.sp)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
        modifier = Modifier.fillMaxWidth()
    ) {
        Text("PIN: $pin", fontSize = 15.sp)
        // regenerateRemotePin returns the new PIN, which goes into state so the label beside the
        // button recomposes.
        OutlinedButton(onClick = { pin = Prefs.regenerateRemotePin(ctx) }) { Text("New PIN") }
    }
}

/** The "Cloud Relay" card: where to dial, the token, the switch and the car's id. */
@Composable
fun CloudRelayContent(ctx: Context, activity: MainActivity) {
    // As in the LAN card, each field is seeded once from Prefs, and every keystroke is saved to
    // Prefs immediately.
    var url by remember { mutableStateOf(Prefs.str(ctx, Prefs.RELAY_URL)) }
    var token by remember { mutableStateOf(Prefs.str(ctx, Prefs.RELAY_TOKEN)) }
    var enabled by remember { mutableStateOf(Prefs.bool(ctx, Prefs.RELAY_ENABLED)) }

    OutlinedTextField(
        value = url, onValueChange = { url = it; Prefs.setStr(ctx, Prefs.RELAY_URL, it) },
        label = { Text("Relay URL") }, modifier = Modifier.fillMaxWidth(), singleLine = true
    )
    OutlinedTextField(
        value = token, onValueChange = { token = it; Prefs.setStr(ctx, Prefs.RELAY_TOKEN, it) },
        label = { Text("Relay token") }, modifier = Modifier.fillMaxWidth(), singleLine = true
    )
    // The service re-reads the relay settings on each start command, so the client follows the switch.
    activity.ToggleRow("Connect through the relay", enabled) {
        // The start command is sent whether the switch goes on or off.
        enabled = it; Prefs.setBool(ctx, Prefs.RELAY_ENABLED, it); RemoteControlService.start(ctx)
    }
    Text("Car id: ${Prefs.deviceId(ctx)}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
}
