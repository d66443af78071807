/*
 * Holds an editable header row as Compose state and turns it into a RequestHeader on demand.
 */
package net.dorlelio.simuflow.ui.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import net.dorlelio.simuflow.model.request.RequestHeader

class DraftHeader(key: String = "", value: String = "", description: String = "") : DraftKeyValue {
    override var key: String by mutableStateOf(key)
    override var value: String by mutableStateOf(value)
    override var description: String by mutableStateOf(description)

    /**
     * Key and value pass through even when blank; a blank description such as "  " becomes null.
     */
    fun build(): RequestHeader =
        RequestHeader(key = key, value = value, description = description.ifBlank { null })
}
