package fi.welvolio.hideit.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import fi.welvolio.hideit.shared.crypto.Sal2AuthException
import fi.welvolio.hideit.shared.crypto.Sal2Decryptor
import fi.welvolio.hideit.shared.crypto.Sal2Format
import fi.welvolio.hideit.shared.crypto.Sal2FormatException
import fi.welvolio.hideit.shared.crypto.SalDecryptor
import fi.welvolio.hideit.shared.model.SalFile
import fi.welvolio.hideit.shared.storage.PasswordRepository
import java.security.GeneralSecurityException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Asks for the file's password and decrypts it: a .sal2 file (magic "SAL2") through Sal2Decryptor,
 * any other through the legacy SalDecryptor. A password remembered for the file is offered.
 */
@Composable
fun PasswordScreen(
    file: SalFile,
    repository: PasswordRepository,
    onDecrypted: (content: String, password: String) -> Unit,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed on the file, so opening another file clears the password, the checkbox, the error and
    // the busy flag.
    var password by remember(file) { mutableStateOf("") }
    var rememberPassword by remember(file) { mutableStateOf(false) }
    var error by remember(file) { mutableStateOf<String?>(null) }
    var busy by remember(file) { mutableStateOf(false) }

    // A remembered password is filled in and the checkbox ticked. With none, the fields stay as
    // they are.
    LaunchedEffect(file) {
        withContext(Dispatchers.IO) { repository.getPassword(file.documentPath) }?.let {
            password = it
            rememberPassword = true
        }
    }

    fun open() {
        // Blocks empty submits and a second open while one runs. Enter reaches here too, not only
        // the button.
        if (password.isEmpty() || busy) return
        // Copied so that edits during decryption change neither what is decrypted nor what is
        // stored.
        val typed = password
        busy = true
        error = null
        scope.launch {
            // Catches are tried in order, so the specific ones must stay above the catch-all
            // Exception.
            try {
                val content = withContext(Dispatchers.Default) { decrypt(file.bytes, typed) }
                // The password is stored or removed only after decryption succeeds. With the box
                // unticked, a success forgets any entry for this path.
                withContext(Dispatchers.IO) {
                    if (rememberPassword) repository.setPassword(file.documentPath, typed)
                    else repository.removePassword(file.documentPath)
                }
                onDecrypted(content, typed)
            } catch (e: Sal2AuthException) {
                error = "Wrong password, or the file is damaged"
            } catch (e: Sal2FormatException) {
                error = "Damaged file: ${e.message}"
            } catch (e: GeneralSecurityException) {
                // A legacy file gives no authentication: a bad padding is all a wrong password shows.
                error = "Wrong password, or the file is damaged"
            } catch (e: Exception) {
                error = "Could not open the file: ${e.message}"
            } finally {
                // Cleared on every outcome, so a failed attempt can be retried.
                busy = false
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.width(360.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(file.displayName, style = MaterialTheme.typography.headlineSmall)
            OutlinedTextField(
                value = password,
                onValueChange = { password = it; error = null },
                label = { Text("Password") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                isError = error != null,
                supportingText = error?.let { { Text(it) } },
                modifier = Modifier.onPreviewKeyEvent {
                    // Only the key-down of Enter is consumed; other keys reach the field.
                    if (it.key == Key.Enter && it.type == KeyEventType.KeyDown) { open(); true } else false
                },
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = rememberPassword, onCheckedChange = { rememberPassword = it })
                Text("Remember password")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onBack) { Text("Back") }
                Button(onClick = ::open, enabled = password.isNotEmpty() && !busy) {
                    Text(if (busy) "Decrypting…" else "Open")
                }
            }
        }
    }
}

/**
 * The length check comes first, so a file shorter than the magic goes to the legacy decryptor
 * instead of failing in copyOfRange. SAL2 returns bytes read as UTF-8; the legacy decryptor
 * returns a String.
 */
private fun decrypt(bytes: ByteArray, password: String): String =
    if (bytes.size >= Sal2Format.MAGIC.size && bytes.copyOfRange(0, Sal2Format.MAGIC.size).contentEquals(Sal2Format.MAGIC))
        String(Sal2Decryptor().decrypt(bytes, password), Charsets.UTF_8)
    else SalDecryptor().decrypt(bytes, password)
