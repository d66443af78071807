/*
 * Runs the desktop app as a state machine over three AppState cases: no file, password entry and
 * decrypted content. main creates one preferences object and one repository for the app's lifetime
 * and picks the starting state from the first command-line argument. Each screen reports back
 * through callbacks that replace the state, and that state also sets the window title. The no-file
 * screen can open an existing file through a native dialog, or collect a password for a new file
 * before creating it on a background coroutine.
 */
package fi.welvolio.hideit.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import fi.welvolio.hideit.desktop.ui.ContentScreen
import fi.welvolio.hideit.desktop.ui.PasswordScreen
import fi.welvolio.hideit.shared.model.SalFile
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun main(args: Array<String>) = application {
    val preferences = remember { DesktopPreferences() }
    val repository = remember { DesktopPasswordRepository() }

    // The starting state is computed only once. If the first argument names a file that exists and
    // can be read, the app goes straight to password entry. A missing argument, a nonexistent path
    // or a failed read falls back to NoFile. For example, launching with an existing "notes.sal"
    // opens the password screen with "notes.sal" as the title.
    val initialState = remember {
        val path = args.firstOrNull()?.let { File(it) }?.takeIf { it.exists() }
        if (path != null) {
            val bytes = runCatching { path.readBytes() }.getOrNull()
            if (bytes != null) {
                AppState.EnterPassword(
                    SalFile(bytes = bytes, displayName = path.name, documentPath = path.absolutePath),
                    filePath = path.absolutePath
                )
            } else {
                AppState.NoFile
            }
        } else {
            AppState.NoFile
        }
    }

    // Every screen change is an assignment to this variable. Compose then recomposes both the
    // title below and the when branch inside the window.
    var state by remember { mutableStateOf<AppState>(initialState) }

    // Only the states that carry a file show its display name as the title. NoFile shows the app
    // name instead.
    val title = when (val s = state) {
        is AppState.Content -> s.file.displayName
        is AppState.EnterPassword -> s.file.displayName
        else -> "HideIt"
    }

    Window(
        onCloseRequest = ::exitApplication,
        title = title,
        icon = painterResource("icon.png")
    ) {
        MaterialTheme {
            // Each state maps to exactly one screen. A decrypted file keeps its original SalFile.
            // A new file and content changed on the content screen both get a SalFile with an
            // empty byte array, because the text and password travel in the state itself. Only a
            // newly created file starts in edit mode, and leaving the password screen returns to
            // NoFile.
            when (val s = state) {
                is AppState.NoFile -> NoFileScreen(
                    onFileOpened = { file, filePath ->
                        state = AppState.EnterPassword(file = file, filePath = filePath)
                    },
                    onNewFileCreated = { content, filePath, displayName, password ->
                        state = AppState.Content(
                            file = SalFile(bytes = byteArrayOf(), displayName = displayName, documentPath = filePath),
                            filePath = filePath,
                            content = content,
                            password = password,
                            initialEditMode = true
                        )
                    }
                )
                is AppState.EnterPassword -> PasswordScreen(
                    file = s.file,
                    repository = repository,
                    onDecrypted = { content, password ->
                        state = AppState.Content(file = s.file, filePath = s.filePath, content = content, password = password)
                    },
                    onBack = { state = AppState.NoFile }
                )
                is AppState.Content -> ContentScreen(
                    content = s.content,
                    filePath = s.filePath,
                    password = s.password,
                    preferences = preferences,
                    repository = repository,
                    onFileOpened = { file, filePath ->
                        state = AppState.EnterPassword(file = file, filePath = filePath)
                    },
                    onContentChanged = { newContent, filePath, displayName, newPassword ->
                        state = AppState.Content(
                            file = SalFile(bytes = byteArrayOf(), displayName = displayName, documentPath = filePath),
                            filePath = filePath,
                            content = newContent,
                            password = newPassword
                        )
                    },
                    initialEditMode = s.initialEditMode
                )
            }
        }
    }
}

@Composable
private fun NoFileScreen(
    onFileOpened: (SalFile, String) -> Unit,
    onNewFileCreated: (String, String, String, String) -> Unit
) {
    // The scope is tied to this composable, so coroutines for opening or creating files are
    // cancelled if this screen leaves composition.
    val scope = rememberCoroutineScope()
    var showNewFileDialog by remember { mutableStateOf(false) }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("HideIt", style = MaterialTheme.typography.headlineMedium)
            Text(
                text = "Open a .sal or .sal2 encrypted file",
                style = MaterialTheme.typography.bodyMedium
            )
            // openFile suspends while the native dialog is shown off the UI thread. The callback
            // runs only if the user picks a file that can be read.
            Button(onClick = {
                scope.launch { openFile(onFileOpened = onFileOpened) }
            }) { Text("Open File") }
            Button(onClick = { showNewFileDialog = true }) { Text("New File") }
        }
    }

    // The dialog is hidden before creation is launched, so a second click cannot start another
    // creation.
    if (showNewFileDialog) {
        NewFileDialog(
            onDismiss = { showNewFileDialog = false },
            onCreate = { password ->
                showNewFileDialog = false
                scope.launch { createNewFile(onNewFileCreated = onNewFileCreated, password = password) }
            }
        )
    }
}

@Composable
private fun NewFileDialog(onDismiss: () -> Unit, onCreate: (String) -> Unit) {
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // A mismatch is flagged only once the confirm field has text, so an empty confirm field never
    // shows the error.
    val mismatch = confirm.isNotEmpty() && password != confirm
    // Creation needs a non-empty password that matches its confirmation. For example, "abc"/"abc"
    // enables the button, "abc"/"ab" does not, and ""/"" does not either.
    val canCreate = password.isNotEmpty() && password == confirm

    // The confirm button checks canCreate on click as well as through enabled, so onCreate never
    // receives an empty or unmatched password.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { if (canCreate) onCreate(password) },
                enabled = canCreate
            ) { Text("Create") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("New File") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("Password") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true
                )
                OutlinedTextField(
                    value = confirm,
                    onValueChange = { confirm = it },
                    label = { Text("Confirm Password") },
                    isError = mismatch,
                    supportingText = if (mismatch) {{ Text("Passwords do not match") }} else null,
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true
                )
            }
        }
    )
}

/**
 * Shows the open dialog and hands the chosen file on; a cancelled dialog or a failed read keeps
 * the caller's screen.
 */
internal suspend fun openFile(onFileOpened: (SalFile, String) -> Unit) {
    // The AWT FileDialog is modal, so setting it visible blocks until the user chooses or cancels.
    // Running it on the IO dispatcher keeps that wait off the UI thread. A null result from this
    // block ends openFile without calling back.
    val selected = withContext(Dispatchers.IO) {
        val dialog = FileDialog(null as Frame?, "Open file", FileDialog.LOAD).apply {
            isVisible = true
        }
        // A cancelled dialog leaves directory or file null, and that becomes the null result.
        val dir  = dialog.directory ?: return@withContext null
        val name = dialog.file      ?: return@withContext null
        File(dir, name)
    } ?: return
    // If the read fails, this returns quietly and the state stays as it was, with no error shown.
    val bytes = try { withContext(Dispatchers.IO) { selected.readBytes() } }
                catch (_: Exception) { return }
    // The absolute path is passed twice: once as the SalFile's documentPath and once as the
    // separate filePath that the states carry.
    onFileOpened(SalFile(bytes, selected.name, selected.absolutePath), selected.absolutePath)
}
