package fi.welvolio.hideit.desktop

import fi.welvolio.hideit.shared.model.SalFile

/**
 * Screens move NoFile to EnterPassword to Content; only Content carries the decrypted text and its
 * password.
 */
sealed class AppState {
    object NoFile : AppState()
    data class EnterPassword(val file: SalFile, val filePath: String) : AppState()
    data class Content(val file: SalFile, val filePath: String, val content: String, val password: String) : AppState()
}
