package fi.welvolio.hideit.desktop.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fi.welvolio.hideit.desktop.DesktopPreferences
import fi.welvolio.hideit.desktop.openFile
import fi.welvolio.hideit.desktop.parseSections
import fi.welvolio.hideit.shared.model.SalFile
import fi.welvolio.hideit.shared.storage.PasswordRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The font families offered, by the names DesktopPreferences stores. */
private val fontFamilies = linkedMapOf(
    "monospace" to FontFamily.Monospace,
    "sans-serif" to FontFamily.SansSerif,
    "serif" to FontFamily.Serif,
)

/**
 * Shows the decrypted text, read-only or in edit mode, beside a list of its sections. Save writes
 * the text as .sal2 with the current password to the same path; Save As takes a new password and
 * file name. Each save ends in [onContentChanged] with the new path, name and password.
 */
@Composable
fun ContentScreen(
    content: String,
    filePath: String,
    password: String,
    preferences: DesktopPreferences,
    repository: PasswordRepository,
    onFileOpened: (SalFile, String) -> Unit,
    onContentChanged: (content: String, filePath: String, displayName: String, password: String) -> Unit,
    initialEditMode: Boolean = false,
) {
    val scope = rememberCoroutineScope()
    // The field's state lives as long as the screen: a save hands the same text back as content.
    val fieldState = remember { TextFieldState(content) }
    // Mirrors the field's text as state, so each change parses the sections again below.
    val editedContent = remember { mutableStateOf(content) }
    LaunchedEffect(fieldState) { snapshotFlow { fieldState.text.toString() }.collect { editedContent.value = it } }
    var editMode by remember { mutableStateOf(initialEditMode) }
    // Kept as a MutableState rather than delegated, because SectionItemContent and SectionClick
    // take the holder itself and write to it.
    val showSections = remember { mutableStateOf(true) }
    // Written on every layout of the field; SectionClick waits here for a fresh value.
    val textLayoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }
    val scrollState = rememberScrollState()
    // Starts from the stored preferences; each change is written back at once.
    var fontFamily by remember { mutableStateOf(preferences.fontFamily) }
    var fontSize by remember { mutableStateOf(preferences.fontSize) }
    var fontMenu by remember { mutableStateOf(false) }
    var showSaveAs by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    val sections = remember(editedContent.value) { parseSections(editedContent.value) }
    // Rebuilt with each new section list, so row indexes always refer to the list the LazyColumn
    // counts.
    val sectionItem = remember(sections) {
        SectionItemContent(sections, scope, scrollState, showSections, textLayoutResult, editedContent)
    }

    // Encrypts the text through encryptAndSave, then writes it to the file named, which a relative
    // name places beside the current file.
    suspend fun save(newPassword: MutableState<String>, fileName: MutableState<String>, isEncrypting: MutableState<Boolean>, onDismiss: () -> Unit) {
        // Taken before encryption, so onContentChanged reports exactly the text that was
        // encrypted, even if typing goes on meanwhile.
        val text = fieldState.text.toString()
        // Set only by onSave. Both stay null when encryption fails, and by then onError has
        // already set the message.
        var encrypted: Pair<ByteArray, String>? = null
        // A relative name resolves against the current file's folder: "/docs/a.sal" with "b.sal2"
        // gives "/docs/b.sal2". absoluteFile gives a relative filePath a parent.
        var target: File? = null
        // encryptAndSave calls onDismiss right after onSave, so the dialog closes before the file
        // is written. Write errors show in message instead.
        encryptAndSave(
            onSave = { bytes, pw, name ->
                encrypted = bytes to pw
                target = File(name).takeIf { it.isAbsolute } ?: File(File(filePath).absoluteFile.parentFile, name)
            },
            onDismiss = onDismiss,
            onError = { message = it },
            currentContent = text,
            password = newPassword,
            fileName = fileName,
            isEncrypting = isEncrypting,
        )
        val (bytes, pw) = encrypted ?: return
        val file = target ?: return
        try {
            withContext(Dispatchers.IO) {
                // Overwrites any existing file. On failure the message is set and onContentChanged
                // is not called, so the screen keeps its old path and password.
                file.writeBytes(bytes)
                // A password remembered for the written path would no longer open it.
                val remembered = repository.getPassword(file.absolutePath)
                // Only an existing entry is changed; a path with no remembered password still has
                // none afterwards.
                if (remembered != null && remembered != pw) repository.setPassword(file.absolutePath, pw)
            }
        } catch (e: Exception) {
            message = "Save failed: ${e.message}"
            return
        }
        message = "Saved ${file.name}"
        // Reached only after a successful write.
        onContentChanged(text, file.absolutePath, file.name, pw)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedButton(onClick = { scope.launch { openFile(onFileOpened) } }) { Text("Open") }
            OutlinedButton(onClick = { editMode = !editMode }) { Text(if (editMode) "Read" else "Edit") }
            Button(onClick = {
                scope.launch {
                    // Save reuses the current password and the current file's name, which resolves
                    // back to the same path. The bytes are always SAL2, even under another
                    // extension; PasswordScreen picks the decryptor by magic bytes, not by name.
                    // The flag and the dismiss here are throwaway.
                    save(mutableStateOf(password), mutableStateOf(File(filePath).name), mutableStateOf(true)) {}
                }
            }) { Text("Save") }
            Button(onClick = { showSaveAs = true }) { Text("Save As") }
            TextButton(onClick = { showSections.value = !showSections.value }) { Text("Sections") }
            Box {
                TextButton(onClick = { fontMenu = true }) { Text("Font: $fontFamily") }
                DropdownMenu(expanded = fontMenu, onDismissRequest = { fontMenu = false }) {
                    fontFamilies.keys.forEach { name ->
                        DropdownMenuItem(text = { Text(name) }, onClick = {
                            fontFamily = name
                            preferences.fontFamily = name
                            fontMenu = false
                        })
                    }
                }
            }
            // The font size stays within 8 to 48 and is stored at each step.
            TextButton(onClick = { fontSize = (fontSize - 1).coerceAtLeast(8); preferences.fontSize = fontSize }) { Text("A-") }
            Text("$fontSize")
            TextButton(onClick = { fontSize = (fontSize + 1).coerceAtMost(48); preferences.fontSize = fontSize }) { Text("A+") }
        }
        message?.let { Text(it, modifier = Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.bodySmall) }
        HorizontalDivider()
        Row(modifier = Modifier.weight(1f)) {
            // The list is left out when the text has no sections, whatever the toggle says.
            if (showSections.value && sections.isNotEmpty()) {
                LazyColumn(modifier = Modifier.width(240.dp).fillMaxHeight()) {
                    items(sections.size) { index -> sectionItem(this, index) }
                }
                VerticalDivider()
            }
            // The field scrolls itself, so it keeps the cursor in view while typing.
            BasicTextField(
                state = fieldState,
                readOnly = !editMode,
                textStyle = TextStyle(
                    fontFamily = fontFamilies[fontFamily] ?: FontFamily.Default,
                    fontSize = fontSize.sp,
                    color = MaterialTheme.colorScheme.onSurface,
                ),
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                onTextLayout = { getResult -> textLayoutResult.value = getResult() },
                scrollState = scrollState,
                modifier = Modifier.weight(1f).fillMaxHeight().padding(16.dp),
            )
        }
    }

    if (showSaveAs) {
        // The name offered is the current base name with .sal2, so "notes.sal" becomes
        // "notes.sal2".
        SaveAsDialog(
            initialName = File(filePath).nameWithoutExtension + ".sal2",
            scope = scope,
            onDismiss = { showSaveAs = false },
            save = ::save,
        )
    }
}

/**
 * Save is enabled only with a non-empty password, a matching confirmation, a non-blank name and no
 * save in progress. The dialog leaves composition when closed, so its fields start fresh each time
 * it opens.
 */
@Composable
private fun SaveAsDialog(
    initialName: String,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    save: suspend (MutableState<String>, MutableState<String>, MutableState<Boolean>, () -> Unit) -> Unit,
) {
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val fileName = remember { mutableStateOf(initialName) }
    val isEncrypting = remember { mutableStateOf(false) }
    // The mismatch shows only once the confirmation has text.
    val mismatch = confirm.value.isNotEmpty() && password.value != confirm.value
    val canSave = password.value.isNotEmpty() && password.value == confirm.value &&
        fileName.value.isNotBlank() && !isEncrypting.value

    // While encrypting, neither an outside click nor Cancel closes the dialog. On success the
    // dialog closes without clearing isEncrypting; that state goes with it.
    AlertDialog(
        onDismissRequest = { if (!isEncrypting.value) onDismiss() },
        confirmButton = {
            Button(
                onClick = {
                    isEncrypting.value = true
                    // The screen's scope runs the save, so closing the dialog does not cancel it.
                    scope.launch { save(password, fileName, isEncrypting, onDismiss) }
                },
                enabled = canSave,
            ) { Text(if (isEncrypting.value) "Encrypting…" else "Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !isEncrypting.value) { Text("Cancel") } },
        title = { Text("Save As") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = fileName.value,
                    onValueChange = { fileName.value = it },
                    label = { Text("File name") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = password.value,
                    onValueChange = { password.value = it },
                    label = { Text("New password") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = confirm.value,
                    onValueChange = { confirm.value = it },
                    label = { Text("Confirm password") },
                    isError = mismatch,
                    supportingText = if (mismatch) {{ Text("Passwords do not match") }} else null,
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
            }
        },
    )
}
