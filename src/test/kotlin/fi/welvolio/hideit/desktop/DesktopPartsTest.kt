/*
 * Tests two desktop pieces: parseSections, which splits text at "==" lines into titled Sections
 * with character offsets, and DesktopPasswordRepository, which keeps passwords per path plus a PIN
 * in a properties file under the user's home. The repository test points user.home at a new
 * temporary directory before making any repository, and restores it in finally.
 */
package fi.welvolio.hideit.desktop

import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.attribute.PosixFilePermissions
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DesktopPartsTest {
    @Test
    fun parseSectionsAnchorsTitlesPreambleAndOrder() {
        // "#", "-" and blank lines are no titles; "==" with no title before the next "==" gives nothing.
        val text = "Intro\n# c\n==\n# n\n- i\n\nZeta\nbody\n==\n==\nalpha\n==\n"
        // A section's offset is where its "==" line starts, not where its title starts. "Zeta"
        // gets the offset of the "==" before "# n", and the preamble "Intro" gets 0.
        assertEquals(
            listOf(Section("Intro", 0), Section("alpha", text.indexOf("==\nalpha")), Section("Zeta", text.indexOf("==\n# n"))),
            parseSections(text),
        )
        // The first section keeps its place, the rest sort ignoring case; a leading "==" adds no preamble.
        assertEquals(listOf(Section("b", 0), Section("a", 5), Section("C", 10)), parseSections("==\nb\n==\na\n==\nC"))
        // With CRLF endings the "==" starts at offset 3, and the title comes back as "T" without
        // its carriage return.
        assertEquals(listOf(Section("x", 0), Section("T", 3)), parseSections("x\r\n==\r\nT\r\n"))
        // With no "==" line there is no preamble either.
        assertEquals(emptyList<Section>(), parseSections("just text\nno anchors"))
    }

    @Test
    fun passwordRepositoryRoundTripAndClear() = runBlocking {
        val home = System.getProperty("user.home")
        System.setProperty("user.home", Files.createTempDirectory("hideit-home").toString())
        try {
            val repo = DesktopPasswordRepository()
            repo.setPin("1234")
            repo.setPassword("/a/x.sal2", "pw=1:ä")
            repo.setPassword("/b/y.sal", "other")
            // A new instance reads the value back from the file, and "=", ":" and a non-ASCII
            // letter come through the properties format unchanged.
            assertEquals("pw=1:ä", DesktopPasswordRepository().getPassword("/a/x.sal2"))
            val file = Paths.get(System.getProperty("user.home"), ".hideit", "passwords.properties")
            // Only the owner may read and write the file.
            assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)))
            repo.removePassword("/b/y.sal")
            assertFalse(repo.hasPassword("/b/y.sal"))
            // keepPin = true clears only the passwords and leaves the PIN checkable; false removes
            // the PIN as well.
            repo.clearAllPasswords(keepPin = true)
            assertNull(repo.getPassword("/a/x.sal2"))
            assertTrue(repo.checkPin("1234"))
            repo.clearAllPasswords(keepPin = false)
            assertFalse(repo.hasPin())
        } finally {
            System.setProperty("user.home", home)
        }
    }
}
