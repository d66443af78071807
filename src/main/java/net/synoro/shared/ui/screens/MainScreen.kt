/*
 * Draws the main window from the view model's state flows: a status row, an optional error line, a
 * scrollable list of regions followed by custom servers, and one connect button. Each flow is
 * collected into Compose state, so any change in the view model recomposes the screen. Taps on
 * rows and on the button only call view-model methods. Selecting, connecting and disconnecting are
 * decided there, and the screen reads the results back through the same flows.
 */
package net.synoro.shared.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.synoro.shared.viewmodel.MainViewModel

/** Regions and custom servers to pick, the connect/disconnect button, the status and any error. */
@Composable
fun MainScreen(viewModel: MainViewModel) {
    val regions by viewModel.regions.collectAsState()
    val servers by viewModel.customServers.collectAsState()
    val selectedRegion by viewModel.selectedRegion.collectAsState()
    val selectedServer by viewModel.selectedCustomServer.collectAsState()
    val isConnected by viewModel.isConnected.collectAsState()
    val isConnecting by viewModel.isConnecting.collectAsState()
    val statusText by viewModel.statusText.collectAsState()
    val error by viewModel.error.collectAsState()
    // Rows can be picked only while fully disconnected, so the target cannot change under a
    // running or pending connection; for example, isConnecting=true gives canPick=false.
    val canPick = !isConnected && !isConnecting

    Column(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("SynoRo", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The dot takes one colour per state, and connected is checked first, so if both flags
            // were true the connected colour would win.
            val dot = when {
                isConnected -> Color(0xFF2E7D32)
                isConnecting -> Color(0xFFF5A300)
                else -> Color(0xFF9E9E9E)
            }
            Box(Modifier.size(14.dp).background(dot, CircleShape))
            Spacer(Modifier.width(8.dp))
            Text(statusText, style = MaterialTheme.typography.titleMedium)
        }
        // Shown only while error is non-null; connectOrDisconnect clears it when a new connect
        // attempt starts.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("Regions", style = MaterialTheme.typography.titleSmall)
            regions.forEach { region ->
                PickRow("${region.flag} ${region.name}  (${region.serverCount} servers)", region == selectedRegion, canPick) {
                    viewModel.selectRegion(region)
                }
            }
            Spacer(Modifier.height(8.dp))
            Text("Custom servers", style = MaterialTheme.typography.titleSmall)
            servers.forEach { server ->
                PickRow("${server.name} (${server.ipAddress})", server == selectedServer, canPick) {
                    viewModel.selectCustomServer(server)
                }
            }
        }
        Button(
            onClick = { viewModel.connectOrDisconnect() },
            enabled = !isConnecting,
            modifier = Modifier.fillMaxWidth().height(48.dp),
        ) {
            Text(
                when {
                    isConnected -> "Disconnect"
                    isConnecting -> "Connecting..."
                    else -> "Connect"
                }
            )
        }
    }
}

@Composable
private fun PickRow(label: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // Fills the width, takes the primary container colour and a 2dp primary border when selected,
    // and ignores clicks while enabled is false.
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
        border = if (selected) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null,
        modifier = Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick),
    ) {
        Text(label, modifier = Modifier.padding(12.dp))
    }
}
