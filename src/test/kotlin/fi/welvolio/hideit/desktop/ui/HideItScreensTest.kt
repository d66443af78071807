/*
 * Drives PasswordScreen and ContentScreen in a Compose test window against .sal2 files created in
 * a temporary folder, using a DesktopPasswordRepository whose home is that folder. Each screen
 * helper sets the content and returns a getter over a variable that the screen's callback fills.
 * The getter returns null until the callback fires, so tests poll it with waitUntil after
 * clicking. setUp must redirect user.home before the repository is made, and tearDown puts it
 * back. The shared Sal2 codec both creates the input files and checks what the screens wrote.
 */
package fi.welvolio.hideit.desktop.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import fi.welvolio.hideit.desktop.DesktopPasswordRepository
import fi.welvolio.hideit.desktop.DesktopPreferences
import fi.welvolio.hideit.shared.crypto.Sal2Decryptor
import fi.welvolio.hideit.shared.crypto.Sal2Encryptor
import fi.welvolio.hideit.shared.model.SalFile
import java.io.File
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class HideItScreensTest {
    @get:Rule val rule = createComposeRule()
    @get:Rule val tempFolder = TemporaryFolder()
    /**
     * This is read when the test instance is made, before setUp changes it, so tearDown can
     * restore the real home.
     */
    private val home = System.getProperty("user.home")
    private lateinit var repo: DesktopPasswordRepository

    @Before fun setUp() {
        System.setProperty("user.home", tempFolder.root.path)
        repo = DesktopPasswordRepository()
    }

    @After fun tearDown() { System.setProperty("user.home", home) }

    /**
     * Encrypts the text with the given password into a new file with that name; the screens open
     * these bytes.
     */
    private fun sal2(name: String, text: String, pw: String) =
        tempFolder.newFile(name).apply { writeBytes(Sal2Encryptor().encrypt(text.toByteArray(), pw)) }

    private fun decrypt(file: File, pw: String) = String(Sal2Decryptor().decrypt(file.readBytes(), pw))

    /**
     * bytes defaults to the file's contents but may differ from them. The damaged-file test passes
     * a truncated copy while the path still names the whole file.
     */
    private fun passwordScreen(file: File, bytes: ByteArray = file.readBytes()): () -> Pair<String, String>? {
        var opened: Pair<String, String>? = null
        rule.setContent {
            // The open callback records the decrypted text and the password that opened it; the
            // last callback is left empty.
            MaterialTheme { PasswordScreen(SalFile(bytes, file.name, file.path), repo, { c, p -> opened = c to p }, {}) }
        }
        return { opened }
    }

    private fun clickOpenAndWaitFor(text: String) {
        rule.onNodeWithText("Open").performClick()
        // Waits up to ten seconds for any node containing the text, because the outcome appears
        // only after Open has been handled.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun contentScreen(file: File, text: String, pw: String, edit: Boolean = false,
                              prefs: DesktopPreferences = DesktopPreferences()): () -> List<String>? {
        var changed: List<String>? = null
        rule.setContent {
            MaterialTheme {
                // The save callback's four values are kept in order: text, path, file name and
                // password, which is how the asserts below read them.
                ContentScreen(text, file.path, pw, prefs, repo, { _, _ -> }, { c, p, n, w -> changed = listOf(c, p, n, w) }, edit)
            }
        }
        return { changed }
    }

    @Test
    fun sal2WrongThenRightPasswordRemembered() {
        val file = sal2("a.sal2", "secret text", "right")
        val opened = passwordScreen(file)
        rule.onNodeWithText("Password").performTextInput("wrong")
        clickOpenAndWaitFor("Wrong password")
        assertEquals(null, opened())
        rule.onNodeWithText("Password").performTextReplacement("right")
        // Clicks the screen's one toggleable control before opening; afterwards the repository
        // holds the password for this path.
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("Open").performClick()
        rule.waitUntil(10_000) { opened() != null }
        assertEquals("secret text" to "right", opened())
        assertEquals("right", runBlocking { repo.getPassword(file.path) })
    }

    @Test
    fun legacySalOffersRememberedPasswordAndUpdatesIt() {
        // Made outside the project's code: a Python script derived key and IV as PasswordDeriveBytes
        // does (SHA-1, 100 iterations, salt "SuolaaSuolaa", the IV's leftover-offset quirk) and
        // encrypted with AES-256-CBC/PKCS7 from the 'cryptography' package; password "vanha salasana".
        val file = tempFolder.newFile("old.sal").apply {
            writeBytes(Base64.getDecoder().decode("u6QbIUr9dotFLu368hrbSyxILPUVA5qREwyyhB6jrMSb4QcUOKaDH7Hnc" +
                "YoZ5VgRVb4UNEJ7phpUGSENCPs+isTlFgZNVfrbQOV/98kewoE="))
        }
        // The screen offers the stored wrong password, so Open with nothing typed shows the error.
        // Opening with the right password then replaces the stored one, without any toggle being
        // clicked.
        runBlocking { repo.setPassword(file.path, "wrong") }
        val opened = passwordScreen(file)
        clickOpenAndWaitFor("Wrong password")
        rule.onNodeWithText("Password").performTextReplacement("vanha salasana")
        rule.onNodeWithText("Open").performClick()
        rule.waitUntil(10_000) { opened() != null }
        assertEquals("Shopping notes\n==\nBank\nPIN hint: birthday\n==\nAlpha\nfirst letter\n", opened()!!.first)
        assertEquals("vanha salasana", runBlocking { repo.getPassword(file.path) })
    }

    @Test
    fun damagedSal2ShowsMessage() {
        val file = sal2("d.sal2", "x", "pw")
        // A file one byte short gives "Damaged file", not "Wrong password", even though the
        // password is right.
        passwordScreen(file, file.readBytes().dropLast(1).toByteArray())
        rule.onNodeWithText("Password").performTextInput("pw")
        clickOpenAndWaitFor("Damaged file")
    }

    @Test
    fun editSaveAndDecryptAgain() {
        val file = sal2("e.sal2", "old", "pw")
        val changed = contentScreen(file, "old", "pw")
        rule.onNodeWithText("Edit").performClick()
        // The editor is found by its current text.
        rule.onNodeWithText("old").performTextReplacement("new text")
        rule.onNodeWithText("Save").performClick()
        rule.waitUntil(10_000) { changed() != null }
        assertEquals(listOf("new text", file.path, "e.sal2", "pw"), changed())
        // Save re-encrypts the same file in place with the same password.
        assertEquals("new text", decrypt(file, "pw"))
    }

    @Test
    fun newFileOpensEmptyInEditMode() {
        contentScreen(sal2("n.sal2", "", "pw"), "", "pw", edit = true)
        // With edit set, the screen starts in edit mode, so its mode switch offers "Read".
        rule.onNodeWithText("Read").assertExists()
        rule.onNodeWithText("").performTextInput("typed")
        rule.onNodeWithText("typed").assertExists()
    }

    @Test
    fun saveAsWritesNewFileAndRefreshesRememberedPassword() {
        val target = File(tempFolder.root, "b.sal2").path
        // Storing a stale password for the target path shows that Save As overwrites the
        // remembered entry with the new password.
        runBlocking { repo.setPassword(target, "stale") }
        val changed = contentScreen(sal2("a.sal2", "body", "old"), "body", "old")
        rule.onNodeWithText("Save As").performClick()
        rule.onNodeWithText("File name").performTextReplacement("b.sal2")
        rule.onNodeWithText("New password").performTextInput("new")
        rule.onNodeWithText("Confirm password").performTextInput("new")
        // Two nodes read exactly "Save"; the second one confirms the Save As dialog.
        rule.onAllNodesWithText("Save")[1].performClick()
        rule.waitUntil(10_000) { changed() != null }
        assertEquals(listOf("body", target, "b.sal2", "new"), changed())
        assertEquals("body", decrypt(File(target), "new"))
        assertEquals("new", runBlocking { repo.getPassword(target) })
    }

    @Test
    fun sectionClickPutsTheSectionAtTheTopAndClosesList() {
        // The paragraphs wrap, onto more lines while the list narrows the text; only blank lines follow "Last".
        val text = "Top\n==\nFirst\n" + ("word ".repeat(60) + "\n").repeat(40) + "==\nLast\n" + "\n".repeat(200)
        // The trailing lines let the view scroll far enough for the last section to reach the top.
        contentScreen(sal2("s.sal2", text, "pw"), text, "pw")
        rule.onNodeWithText("Last").performClick()
        rule.waitForIdle()
        // Exact "First" matches only a section-list entry, because the editor's whole text is one
        // node, so its absence means the list closed.
        rule.onNodeWithText("First").assertDoesNotExist()
        val field = rule.onNodeWithText("Top\n==", substring = true)
        val layouts = mutableListOf<TextLayoutResult>()
        field.performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        val image = field.captureToImage().toPixelMap()
        // The colour that fills the most pixels is taken as the background.
        val background = (0 until image.height).flatMap { y -> (0 until image.width).map { x -> image[x, y] } }
            .groupingBy { it }.eachCount().maxBy { it.value }.key
        val inkRows = (0 until image.height).filter { y -> (0 until image.width).any { x -> image[x, y] != background } }
        // The section's "==" line is the top line of the view: ink is there and in the "Last" line below, none further.
        assertTrue(inkRows.isNotEmpty())
        // getLineBottom(0) is one line's height, so all ink must lie within two lines from the
        // top: the "==" line and "Last".
        assertTrue(inkRows.max() < layouts.single().getLineBottom(0) * 2)
    }

    @Test
    fun fontSizeAndFamilyAreStored() {
        val prefs = DesktopPreferences()
        // The size is read before the click, so A+ is checked as exactly one step up.
        val size = prefs.fontSize
        contentScreen(sal2("f.sal2", "t", "pw"), "t", "pw", prefs = prefs)
        rule.onNodeWithText("A+").performClick()
        rule.onNodeWithText("Font:", substring = true).performClick()
        rule.onNodeWithText("serif").performClick()
        // Both choices reach the preferences object at once, with no save step.
        assertEquals(size + 1, prefs.fontSize)
        assertEquals("serif", prefs.fontFamily)
    }
}
