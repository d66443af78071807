package fi.welvolio.hideit.desktop

import fi.welvolio.hideit.shared.crypto.Sal2Encryptor
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Creates a new encrypted .sal2 file with empty content.
 *
 * Shows a save file dialog, encrypts an empty byte array with [password],
 * writes the result to the chosen path, and invokes [onNewFileCreated] with
 * the resulting app state values.
 *
 * @param onNewFileCreated Callback invoked with (content, filePath, fileName, password)
 *                         after the file has been successfully created.
 * @param password The password used to encrypt the new file.
 */
suspend fun createNewFile(
    onNewFileCreated: (content: String, filePath: String, fileName: String, password: String) -> Unit,
    password: String,
) {
    val saveFile = withContext(Dispatchers.IO) {
        val dialog = FileDialog(null as Frame?, "Save new file", FileDialog.SAVE).apply {
            file = "new.sal2"
            // The dialog is modal, so this call blocks until it closes and the directory and file
            // read below reflect the user's choice.
            isVisible = true
        }
        val chosenDir = dialog.directory
        val chosenFile = dialog.file
        if (chosenDir == null || chosenFile == null) {
            // User cancelled the dialog
            null
        } else {
            // A name like "notes" becomes "notes.sal2". The check ignores case, so "A.SAL2" is
            // kept as is.
            val file = File(chosenDir, chosenFile)
            // Ensure the extension is .sal2
            if (file.name.endsWith(".sal2", ignoreCase = true)) file else File(file.parent, file.name + ".sal2")
        }
    } ?: return  // User cancelled; do nothing

    // Encrypt empty content
    val encrypted = withContext(Dispatchers.IO) {
        Sal2Encryptor().encrypt(ByteArray(0), password)
    }

    withContext(Dispatchers.IO) {
        saveFile.writeBytes(encrypted)
    }

    // This is reached only after the write succeeds. The empty string matches the empty plaintext
    // that was encrypted.
    onNewFileCreated("", saveFile.absolutePath, saveFile.name, password)
}
