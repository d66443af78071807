/*
 * Holds an editable query parameter row as Compose state and turns it into a RequestParam on
 * demand.
 */
package net.dorlelio.simuflow.ui.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import net.dorlelio.simuflow.model.request.RequestParam

class DraftParam(key: String = "", value: String = "", description: String = "") : DraftKeyValue {
    override var key: String by mutableStateOf(key)
    override var value: String by mutableStateOf(value)
    override var description: String by mutableStateOf(description)

    /**
     * Key and value pass through even when blank; a blank description such as "  " becomes null.
     */
    fun build(): RequestParam =
        RequestParam(key = key, value = value, description = description.ifBlank { null })
}
