/*
 * Runs the vehicle probe once when the activity is created and shows its text report full-screen
 * in a dark Material theme, as monospace text that scrolls vertically and can be selected and
 * copied. The probe and the report are built before setContent, so the screen shows a snapshot
 * that is not refreshed until the activity is created again.
 */
package com.cynefen

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cynefen.vehicle.VehicleProbe

/** Shows the vehicle probe's report as one selectable, copyable block. */
class ProbeActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // VehicleProbe.run gathers the rows and report turns them into one string, with one header
        // over each category, as the probe test expects.
        val report = VehicleProbe.report(VehicleProbe.run(this))
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                // SelectionContainer is what lets the user select and copy the report, since a
                // plain Text cannot be selected.
                SelectionContainer {
                    Text(
                        report,
                        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontFamily = FontFamily.Monospace,
                        fontSize = 13.sp
                    )
                }
            }
        }
    }
}
