/*
 * Holds an editable, observable draft of a Task for Compose UI, seeded from an existing task or
 * from defaults when none is given. Each field is a snapshot state, so UI reading it recomposes
 * when it changes. Header and parameter rows live in snapshot lists that the UI can add to or
 * remove from. build() turns the current draft back into an immutable Task, parsing the text
 * fields and choosing credentials by auth type.
 */
package net.dorlelio.simuflow.ui.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import net.dorlelio.simuflow.model.request.Request
import net.dorlelio.simuflow.model.request.RequestAuth
import net.dorlelio.simuflow.model.request.RequestAuthType
import net.dorlelio.simuflow.model.request.RequestBody
import net.dorlelio.simuflow.model.request.RequestContentType
import net.dorlelio.simuflow.model.request.RequestMethod
import net.dorlelio.simuflow.model.task.Task
import net.dorlelio.simuflow.model.task.TaskSettings

class DraftTaskState(task: Task? = null) {
    /**
     * A new draft gets a random UUID once at construction, so repeated build() calls on the same
     * draft keep one id.
     */
    var id: String by mutableStateOf(task?.id ?: UUID.randomUUID().toString())
    var name: String by mutableStateOf(task?.name ?: "")
    var description: String by mutableStateOf(task?.description ?: "")

    var url: String by mutableStateOf(task?.request?.url ?: "")
    var method: RequestMethod by mutableStateOf(task?.request?.method ?: RequestMethod.GET)

    /**
     * Existing headers are copied into a fresh list, and a null description becomes an empty
     * string for editing.
     */
    val headers = mutableStateListOf<DraftHeader>().also { list ->
        task?.request?.headers?.forEach { list += DraftHeader(it.key, it.value, it.description ?: "") }
    }

    val params = mutableStateListOf<DraftParam>().also { list ->
        task?.request?.params?.forEach { list += DraftParam(it.key, it.value, it.description ?: "") }
    }

    var bodyContent: String by mutableStateOf(task?.request?.body?.body ?: "")
    var contentType: RequestContentType by mutableStateOf(task?.request?.body?.contentType ?: RequestContentType.NONE)

    var authType: RequestAuthType by mutableStateOf(task?.request?.auth?.type ?: RequestAuthType.BEARER)
    /**
     * Credentials are read by key whatever the stored auth type, and a missing key yields an empty
     * field.
     */
    var authToken: String by mutableStateOf(task?.request?.auth?.credentials?.get("token") ?: "")
    var authUsername: String by mutableStateOf(task?.request?.auth?.credentials?.get("username") ?: "")
    var authPassword: String by mutableStateOf(task?.request?.auth?.credentials?.get("password") ?: "")

    /**
     * Numeric settings are kept as text so a field can hold partial or invalid input while being
     * typed; build() parses them later.
     */
    var count: String by mutableStateOf(task?.settings?.count?.toString() ?: "1")
    var delayMs: String by mutableStateOf(task?.settings?.delayMs?.toString() ?: "0")
    var timeoutMs: String by mutableStateOf(task?.settings?.timeoutMs?.toString() ?: "5000")
    var maxFailureCount: String by mutableStateOf(task?.settings?.maxFailureCount?.toString() ?: "0")
    var maxFailureRate: String by mutableStateOf(task?.settings?.maxFailureRate?.toString() ?: "100")
    var startDelayMs: String by mutableStateOf(task?.settings?.startDelayMs?.toString() ?: "0")
    var enabled: Boolean by mutableStateOf(task?.settings?.isEnabled ?: true)
    var stopOnFailure: Boolean by mutableStateOf(task?.settings?.isStopOnFailure ?: false)

    fun build(): Task {
        // Only the fields of the selected type are written. For example, BASIC with a token also
        // filled sends just username and password, while the token stays in the draft.
        val credentials = when (authType) {
            RequestAuthType.NONE -> emptyMap()
            RequestAuthType.BEARER -> mapOf("token" to authToken)
            RequestAuthType.BASIC -> mapOf("username" to authUsername, "password" to authPassword)
        }

        // A body is always attached, even when the content type is NONE.
        val request = Request.builder()
            .url(url)
            .method(method)
            .headers(headers.map { it.build() })
            .params(params.map { it.build() })
            .body(RequestBody(bodyContent, contentType))
            .auth(RequestAuth(authType, credentials))
            .build()

        // Unparseable text falls back to the same defaults the constructor uses. For example,
        // count "12x" gives 1 and an empty timeout gives 5000.
        val settings = TaskSettings.builder()
            .count(count.toLongOrNull() ?: 1L)
            .delayMs(delayMs.toLongOrNull() ?: 0L)
            .timeoutMs(timeoutMs.toLongOrNull() ?: 5000L)
            .maxFailureCount(maxFailureCount.toLongOrNull() ?: 0L)
            .maxFailureRate(maxFailureRate.toLongOrNull() ?: 100L)
            .startDelayMs(startDelayMs.toLongOrNull() ?: 0L)
            .enabled(enabled)
            .stopOnFailure(stopOnFailure)
            .build()

        return Task.builder()
            .id(id)
            .name(name.ifBlank { "Unnamed Task" })
            .description(description)
            .request(request)
            .settings(settings)
            .build()
    }
}
