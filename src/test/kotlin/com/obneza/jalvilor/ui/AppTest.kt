package com.obneza.jalvilor.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.obneza.jalvilor.App
import com.obneza.jalvilor.JalviLorEnvironment
import com.obneza.jalvilor.checker.HttpChecker
import com.obneza.jalvilor.checker.createHttpClient
import com.obneza.jalvilor.domain.CheckScheduler
import com.obneza.jalvilor.entitlement.EntitlementStore
import com.obneza.jalvilor.model.CheckMethod
import com.obneza.jalvilor.model.StatusMatcher
import com.obneza.jalvilor.model.Target
import com.obneza.jalvilor.nowEpochMillis
import com.obneza.jalvilor.persistence.JalviLorDatabase
import com.obneza.jalvilor.persistence.TargetStore
import com.obneza.jalvilor.reachability.ReachabilityGate
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.mockito.Mockito

/** The main window's jobs, on the program's wiring: an in-memory store, the real checker and scheduler, a local server. */
@OptIn(ExperimentalTestApi::class)
class AppTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Port 0 lets the system pick a free port. The handler answers 200 with no body to every path,
     * so "$upUrl/third" is up as well.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex -> ex.sendResponseHeaders(200, -1); ex.close() }
        start()
    }
    private val upUrl = "http://127.0.0.1:${server.address.port}/"
    /** A port that was free a moment ago, so nothing answers there. */
    private val downUrl = "http://127.0.0.1:${ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }}/"

    /**
     * A fresh in-memory database per test instance, with its schema created before the store first
     * uses it, so tests never see each other's targets.
     */
    private val store = TargetStore(JalviLorDatabase(JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also { JalviLorDatabase.Schema.create(it) }))
    private val checker = HttpChecker(createHttpClient(), ::nowEpochMillis)
    /** Online, whatever this machine's interfaces are. */
    private val gate = Mockito.mock(ReachabilityGate::class.java).also { Mockito.`when`(it.hasInternet()).thenReturn(true) }
    private val scheduler = CheckScheduler(checker, gate, ::nowEpochMillis)
    private val env = JalviLorEnvironment(store, checker, gate, scheduler, EntitlementStore())
    /**
     * SupervisorJob keeps one failed check from cancelling the rest; stop() cancels the whole
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Before fun start() {
        // The scheduler gets the store's flow, not a snapshot list, so it can see targets added
        // later through the window.
        scheduler.startTicking(scope, store.all())
        rule.setContent { App(env) }
    }

    @After fun stop() {
        scope.cancel()
        server.stop(0)
    }

    private fun stored() = runBlocking { store.all().first() }

    /**
     * Waits for exactly `count` matching nodes, not at least that many. Each row shows one
     * "Delete", so the count of "Delete" works as a row count.
     */
    private fun waitForText(text: String, count: Int = 1) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size == count }

    /**
     * Stores A, waits until the window shows it, then stores B, as targets reach the program's
     * window one at a time. The test's composition resumes the window's collectors on whatever
     * thread wakes them, not on the Swing thread as the program does; two changes at once then
     * write the target list twice from background threads, and the second write can overwrite in
     * place the state record that the lazy list has just derived its items from, so the list
     * keeps showing A alone.
     */
    private fun storeAThenB() {
        runBlocking { store.upsert(Target("a", upUrl, "A")) }
        waitForText("Delete")
        runBlocking { store.upsert(Target("b", downUrl, "B")) }
        waitForText("Delete", 2)
    }

    private fun addThroughForm(url: String, name: String? = null) {
        rule.onNodeWithText("Add").performClick()
        rule.onNodeWithText("URL").performTextInput(url)
        name?.let { rule.onNodeWithText("Name").performTextInput(it) }
        rule.onNodeWithText("Save").performClick()
        // Lets the form close before the next "Add" click looks for the button.
        rule.waitForIdle()
    }

    @Test fun addedTargetsAreStoredWithNewIdsAndShowTheirResults() {
        addThroughForm(upUrl, "Local")
        // No name is given here, so the row shows the URL instead, as checked below.
        addThroughForm(downUrl)
        waitForText("HTTP 200")
        waitForText("Connection refused")
        rule.onNodeWithText("Local").assertExists()
        rule.onNodeWithText(downUrl).assertExists()
        val targets = stored()
        assertEquals(setOf(upUrl, downUrl), targets.map { it.url }.toSet())
        // Two distinct ids: each save from the form makes a new id rather than reusing one.
        assertEquals(2, targets.map { it.id }.toSet().size)
        val up = targets.single { it.url == upUrl }
        assertEquals(Target(up.id, upUrl, "Local"), up)
    }

    @Test fun quickRepeatedSavesFromOneFormStoreOneTarget() {
        rule.onNodeWithText("Add").performClick()
        rule.onNodeWithText("URL").performTextInput(upUrl)
        // Three clicks on the button before the form can close, as a quick user makes them.
        val click = rule.onNodeWithText("Save").fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        rule.runOnUiThread { repeat(3) { click() } }
        rule.waitForIdle()
        assertEquals(1, stored().size)
    }

    @Test fun editStartsFromTheTargetAndKeepsItsId() {
        val old = Target("t1", upUrl, "Old", CheckMethod.GET, StatusMatcher.OneOf(listOf(200, 204)), "ok", 30, 1500, false)
        runBlocking { store.upsert(old) }
        waitForText("Old")
        rule.onNodeWithText("Edit").performClick()
        listOf(upUrl, "Old", "200, 204", "ok", "30", "1500").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Old").performTextReplacement("New")
        // Switching to Range keeps the "200, 204" text, which is then replaced by a malformed
        // range to bring up the validation message.
        rule.onNodeWithText("Range").performClick()
        rule.onNodeWithText("200, 204").performTextReplacement("200-2x9")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("Expected status: e.g. 200-399.").assertExists()
        rule.onNodeWithText("200-2x9").performTextReplacement("200-299")
        rule.onNodeWithText("Save").performClick()
        waitForText("New")
        // The whole target is compared, so the id and every untouched field must survive the edit.
        assertEquals(listOf(old.copy(name = "New", expectedStatus = StatusMatcher.Range(200, 299))), stored())
    }

    @Test fun deleteRemovesOnlyThatTarget() {
        storeAThenB()
        // The first "Delete" belongs to A, which was stored first.
        rule.onAllNodesWithText("Delete")[0].performClick()
        waitForText("Delete", 1)
        assertEquals(listOf("b"), stored().map { it.id })
    }

    @Test fun freeTierRefusesTheFourthTarget() {
        storeAThenB()
        rule.onNodeWithText("The free tier", substring = true).assertDoesNotExist()
        // The third target reaches the limit of 3, and only then does the message appear.
        addThroughForm("$upUrl/third")
        waitForText("The free tier allows 3 targets")
        // Clicking the disabled button must not open the form; the missing URL field shows that it
        // stayed closed.
        rule.onNodeWithText("Add").assertIsNotEnabled().performClick()
        rule.onNodeWithText("URL").assertDoesNotExist()
        assertEquals(3, stored().size)
    }
}
