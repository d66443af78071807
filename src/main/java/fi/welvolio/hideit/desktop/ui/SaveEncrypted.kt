package fi.welvolio.hideit.desktop.ui

import androidx.compose.runtime.MutableState

import fi.welvolio.hideit.shared.crypto.Sal2Encryptor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveEncrypted(
    currentContent: String,
    password: MutableState<String>,
    fileName: MutableState<String>,
    isEncrypting: MutableState<Boolean>,
    onSave: (ByteArray, String, String) -> Unit,
    onDismiss: () -> Unit,
    onError: (String) -> Unit,
) {
    try {
        // Encryption runs on the Default dispatcher so the caller's thread is not blocked while
        // the content is encrypted.
        val data = withContext(Dispatchers.Default) {
            Sal2Encryptor()
                .encrypt(currentContent.toByteArray(Charsets.UTF_8), saveAsDialogPassword(password))
        }
        onSave(
            data,
            saveAsDialogPassword(password),
            saveAsDialogFileName(fileName).trim()
        )
        // The dialog is dismissed in both outcomes, after onSave or onError has run.
        onDismiss()
    } catch (e: Exception) {
        // The encrypting flag is only cleared on failure; on success onSave or onDismiss must
        // handle it.
        setSaveAsEncrypting(isEncrypting, false)
        onError("Encryption failed: ${e.message}")
        onDismiss()
    }
}

/** The password typed in the Save As dialog, exactly as typed. */
internal fun saveAsDialogPassword(password: MutableState<String>): String = password.value

/** The file name typed in the Save As dialog. */
internal fun saveAsDialogFileName(fileName: MutableState<String>): String = fileName.value

/** Marks the Save As dialog as encrypting or idle. */
internal fun setSaveAsEncrypting(isEncrypting: MutableState<Boolean>, value: Boolean) {
    isEncrypting.value = value
}
