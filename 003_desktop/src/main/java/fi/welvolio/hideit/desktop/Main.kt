package fi.welvolio.hideit.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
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

/**
 * Only the first argument is used; any further arguments are ignored.
 */
fun main(args: Array<String>) = application {
    // remember keeps a single preferences and repository instance across recompositions, so every
    // screen shares them.
    val preferences = remember { DesktopPreferences() }
    val repository = remember { DesktopPasswordRepository() }

    // If a file path was passed as the first CLI argument, start directly on the password screen
    val initialState: AppState = remember {
        // A missing path or a failed read falls back to NoFile rather than failing at startup.
        args.firstOrNull()
            ?.let { File(it).takeIf { f -> f.exists() } }
            ?.let { f ->
                val bytes = runCatching { f.readBytes() }.getOrNull()
                if (bytes != null) AppState.EnterPassword(SalFile(bytes, f.name, f.absolutePath), f.absolutePath)
                else AppState.NoFile
            } ?: AppState.NoFile
    }
    // This one state value drives both the window title and which screen is shown.
    var state by remember { mutableStateOf(initialState) }

    val title = when (val s = state) {
        is AppState.NoFile        -> "HideIt"
        is AppState.EnterPassword -> s.file.displayName
        is AppState.Content       -> s.file.displayName
    }

    Window(
        onCloseRequest = ::exitApplication,
        title = title,
        icon = painterResource("icon.png"),
    ) {
        MaterialTheme {
            // Back from the password screen returns to NoFile, and the password is kept only in
            // the Content state.
            when (val s = state) {
                is AppState.NoFile -> NoFileScreen { file, filePath ->
                    state = AppState.EnterPassword(file, filePath)
                }
                is AppState.EnterPassword -> PasswordScreen(
                    file = s.file,
                    repository = repository,
                    onOpened = { content, password ->
                        state = AppState.Content(s.file, s.filePath, content, password)
                    },
                    onBack = { state = AppState.NoFile },
                )
                is AppState.Content -> ContentScreen(
                    content                = s.content,
                    currentFilePath        = s.filePath,
                    currentPassword        = s.password,
                    preferences            = preferences,
                    repository             = repository,
                    onRequestPasswordEntry = { file, filePath ->
                        state = AppState.EnterPassword(file, filePath)
                    },
                    onFileRenamed = { newContent, newPath, newName, pw ->
                        state = AppState.Content(
                            file     = SalFile(ByteArray(0), newName, newPath),
                            filePath = newPath,
                            content  = newContent,
                            password = pw,
                        )
                    },
                )
            }
        }
    }
}

@Composable
private fun NoFileScreen(onFileOpened: (SalFile, String) -> Unit) {
    val scope = rememberCoroutineScope()
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("HideIt", style = MaterialTheme.typography.headlineMedium)
            Text("Open a .sal or .sal2 encrypted file", style = MaterialTheme.typography.bodyMedium)
            Button(onClick = {
                scope.launch {
                    // Setting isVisible on a LOAD FileDialog blocks until the user closes it, so
                    // the dialog runs off the calling dispatcher.
                    val selected = withContext(Dispatchers.IO) {
                        val dialog = FileDialog(null as Frame?, "Open file", FileDialog.LOAD).apply {
                            isVisible = true
                        }
                        // A cancelled dialog leaves directory or file null, and returning null
                        // keeps the app on this screen.
                        val dir  = dialog.directory ?: return@withContext null
                        val name = dialog.file      ?: return@withContext null
                        File(dir, name)
                    }
                    if (selected != null) {
                        // If the read fails, the coroutine ends quietly and the state stays
                        // NoFile, with no error shown.
                        val bytes = try { withContext(Dispatchers.IO) { selected.readBytes() } }
                                    catch (_: Exception) { return@launch }
                        // The absolute path is passed twice, once inside SalFile and once as the
                        // state's filePath.
                        onFileOpened(SalFile(bytes, selected.name, selected.absolutePath), selected.absolutePath)
                    }
                }
            }) { Text("Open File") }
        }
    }
}
