/*
 * Stores a PIN and per-document passwords in a properties file under the user's home directory.
 * Every call reads the whole file again with load(), and every change edits that copy and rewrites
 * the whole file with save(), so nothing is kept in memory between calls. Document passwords use
 * "pwd."-prefixed keys from key() and the PIN uses "pin", so clearAllPasswords can drop one group
 * and keep the other.
 */
package fi.welvolio.hideit.desktop

import fi.welvolio.hideit.shared.storage.PasswordRepository

import java.io.File
import java.util.Base64
import java.util.Properties

class DesktopPasswordRepository : PasswordRepository {
    private val dir = File(System.getProperty("user.home"), ".hideit").also { it.mkdirs() }
    private val file = File(dir, "passwords.properties")

    private fun load(): Properties = Properties().apply {
        if (file.exists()) file.inputStream().use { load(it) }
    }

    private fun save(props: Properties) {
        // The passwords and the PIN are stored as typed, so only the owner may read or write the file.
        file.createNewFile()
        // Each pair first clears the permission for everyone and then grants it to the owner
        // alone.
        file.setReadable(false, false); file.setReadable(true, true)
        file.setWritable(false, false); file.setWritable(true, true)
        file.outputStream().use { props.store(it, null) }
    }

    // Document paths are Base64-encoded so they are safe to use as property keys
    private fun key(documentPath: String): String =
        "pwd." + Base64.getEncoder().encodeToString(documentPath.toByteArray(Charsets.UTF_8))

    override suspend fun hasPin(): Boolean = load().getProperty("pin") != null
    override suspend fun getPin(): String? = load().getProperty("pin")
    override suspend fun setPin(pin: String) { val p = load(); p["pin"] = pin; save(p) }
    /**
     * A missing PIN reads as null, so it never matches.
     */
    override suspend fun checkPin(pin: String): Boolean = getPin() == pin

    override suspend fun hasPassword(documentPath: String): Boolean =
        load().containsKey(key(documentPath))

    override suspend fun getPassword(documentPath: String): String? =
        load().getProperty(key(documentPath))

    override suspend fun setPassword(documentPath: String, password: String) {
        val p = load(); p[key(documentPath)] = password; save(p)
    }

    override suspend fun removePassword(documentPath: String) {
        val p = load(); p.remove(key(documentPath)); save(p)
    }

    override suspend fun clearAllPasswords(keepPin: Boolean) {
        val p = load()
        // The keys are copied to a list first so the map is not changed while its key set is being
        // walked; with keys pin, pwd.a and pwd.b and keepPin true, only pin remains.
        p.keys.toList().filter { it.toString().startsWith("pwd.") }.forEach { p.remove(it) }
        if (!keepPin) p.remove("pin")
        save(p)
    }
}
