/*
 * Encrypts the text as UTF-8 on a background dispatcher, then either passes the bytes to onSave or
 * reports the failure through onError; both paths end with onDismiss.
 */
package fi.welvolio.hideit.desktop.ui

import androidx.compose.runtime.MutableState
import fi.welvolio.hideit.shared.crypto.Sal2Encryptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun encryptAndSave(
    onSave: (ByteArray, String, String) -> Unit,
    onDismiss: () -> Unit,
    onError: (String) -> Unit,
    currentContent: String,
    password: MutableState<String>,
    fileName: MutableState<String>,
    isEncrypting: MutableState<Boolean>
) {
    try {
        // Runs on Dispatchers.Default so encryption does not block the caller's thread.
        val encryptedBytes = withContext(Dispatchers.Default) {
            val encryptor = Sal2Encryptor()
            val plaintext = currentContent.toByteArray(Charsets.UTF_8)
            encryptor.encrypt(plaintext, password.value)
        }
        // Only the file name is trimmed; the password is passed unchanged.
        onSave(encryptedBytes, password.value, fileName.value.trim())
        onDismiss()
    } catch (e: Exception) {
        // The busy flag is reset only on failure, not on success.
        isEncrypting.value = false
        onError("Encryption failed: ${e.message}")
        onDismiss()
    }
}
