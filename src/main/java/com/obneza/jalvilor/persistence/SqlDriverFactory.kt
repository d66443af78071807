/*
 * Opens the app's SQLite database file in a per-user data folder chosen by operating system. The
 * schema is created only when the file did not exist before the driver opened it.
 */
package com.obneza.jalvilor.persistence

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver

import java.io.File

/**
 * Creates a JDBC-backed SQLite driver at the platform's per-user data directory.
 *
 * On first creation the schema is created in the new database.
 */
class SqlDriverFactory {

    fun create(): SqlDriver {
        val file = dataDir().resolve("jalvilor.db")
        file.parentFile?.mkdirs()
        // Checked before the driver opens the file, because opening creates it. A file that
        // already exists, even an empty one, is never given the schema.
        val fresh = !file.exists()
        val driver = JdbcSqliteDriver("jdbc:sqlite:${file.absolutePath}")
        if (fresh) {
            JalviLorDatabase.Schema.create(driver)
        }
        return driver
    }

    private fun dataDir(): File {
        val user = System.getProperty("user.home")
        val os = System.getProperty("os.name", "").lowercase()
        // The first matching branch wins, so an os name containing both "mac" and "win" gets the
        // macOS path.
        return when {
            os.contains("mac") ->
                File(user, "Library/Application Support/JalviLor")
            // When APPDATA is unset, Windows falls back to AppData/Roaming under the home
            // directory. On other systems a blank XDG_DATA_HOME is treated like an unset one.
            os.contains("win") ->
                File(System.getenv("APPDATA") ?: "$user/AppData/Roaming", "JalviLor")
            else ->
                File(System.getenv("XDG_DATA_HOME")?.takeIf { it.isNotBlank() } ?: "$user/.local/share", "jalvilor")
        }
    }
}
