/*
 * Drives the composed MainScreen and the splash wrapper against TestApi and RecordingVpn, finding
 * nodes by visible text and clicking them. Results that arrive later are waited for with
 * waitUntilExactlyOneExists and a 5000 ms limit; the rest are checked at once with assertExists.
 */
package net.synoro

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import net.synoro.desktop.MainSplashContent
import net.synoro.shared.data.api.SynoRoApi
import net.synoro.shared.ui.screens.MainScreen
import net.synoro.shared.ui.theme.HoneycombTheme
import net.synoro.shared.viewmodel.MainViewModel
import org.junit.Rule
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class ScreensTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun mainScreenPicksConnectsShowsErrorsAndDisconnects() = TestApi(TestApi.ROUTES).use { server ->
        val vpn = RecordingVpn()
        val vm = MainViewModel(SynoRoApi(server.url), vpn)
        runBlocking { vm.init() }
        rule.setContent { HoneycombTheme { MainScreen(vm) } }

        rule.onNodeWithText("Connect").performClick()
        // The missing-selection error is shown right after the click, without any wait.
        rule.onNodeWithText("Select a region or a server").assertExists()

        // substring = true matches any node whose text contains Netherlands.
        rule.onNodeWithText("Netherlands", substring = true).performClick()
        rule.onNodeWithText("Connect").performClick()
        // The Netherlands config answers 500, so the shown error text must contain that code.
        rule.waitUntilExactlyOneExists(hasText("500", substring = true), 5000)

        // The label joins the server's name and ip_address from the /custom-servers route.
        rule.onNodeWithText("Home (127.0.0.1)").performClick()
        rule.onNodeWithText("Connect").performClick()
        rule.waitUntilExactlyOneExists(hasText("Connected to Home"), 5000)
        // single also proves that the failed Netherlands attempt never reached the VPN.
        assertEquals("uuid-home", vpn.started.single().uuid)
        rule.onNodeWithText("Disconnect").performClick()
        // hasText matches whole text here, so Disconnect does not count and this waits for the
        // button to turn back into Connect.
        rule.waitUntilExactlyOneExists(hasText("Connect"), 5000)
        rule.onNodeWithText("Disconnected").assertExists()
        assertEquals(1, vpn.stops)
    }

    @Test
    fun splashGivesWayToMainScreen() = TestApi(TestApi.ROUTES).use { server ->
        val showSplash = mutableStateOf(true)
        val vm = MainViewModel(SynoRoApi(server.url), RecordingVpn())
        rule.setContent { MainSplashContent(showSplash, vm).Content() }
        // While showSplash is true, the app name is on screen and the main screen's Connect button
        // is not.
        rule.onNodeWithText("SynoRo").assertExists()
        rule.onNodeWithText("Connect").assertDoesNotExist()
        // Changing the state recomposes the content, and the main screen has to appear within 5000
        // ms.
        showSplash.value = false
        rule.waitUntilExactlyOneExists(hasText("Connect"), 5000)
    }
}
