package fi.welvolio.hideit.desktop

import fi.welvolio.hideit.shared.model.SalFile

/**
 * Sealed class representing overall application state.
 */
sealed class AppState {
    /** No file is open yet. */
    object NoFile : AppState()

    /** File exists but we have not yet verified the password. */
    data class EnterPassword(val file: SalFile, val filePath: String) : AppState()

    /** Password accepted; showing decrypted content. */
    data class Content(
        val file: SalFile,
        val filePath: String,
        val content: String,
        val password: String,
        val initialEditMode: Boolean = false,
    ) : AppState()
}
