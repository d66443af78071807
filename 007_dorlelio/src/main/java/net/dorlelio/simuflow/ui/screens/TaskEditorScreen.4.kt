package net.dorlelio.simuflow.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.dorlelio.simuflow.model.request.RequestAuthType
import net.dorlelio.simuflow.ui.components.JBDropdown
import net.dorlelio.simuflow.ui.components.JBTextField
import net.dorlelio.simuflow.ui.state.DraftTaskState

/**
 * Every field writes straight into draft; this panel keeps no state of its own.
 */
@Composable
private fun AuthPanel(draft: DraftTaskState) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        JBDropdown(
            selected = draft.authType,
            entries = RequestAuthType.entries,
            onItemSelected = { authType -> draft.authType = authType },
            modifier = Modifier.width(200.dp),
            label = "Auth type",
            itemLabel = { it.name }
        )

        // Credential fields depend on the selected auth type
        when (draft.authType) {
            RequestAuthType.BEARER -> {
                JBTextField(
                    value = draft.authToken,
                    onValueChange = { value -> draft.authToken = value },
                    modifier = Modifier.fillMaxWidth(),
                    label = "Token",
                    placeholder = "Bearer token",
                    isPassword = true
                )
            }

            RequestAuthType.BASIC -> {
                JBTextField(
                    value = draft.authUsername,
                    onValueChange = { value -> draft.authUsername = value },
                    modifier = Modifier.fillMaxWidth(),
                    label = "Username",
                    placeholder = "Username"
                )
                JBTextField(
                    value = draft.authPassword,
                    onValueChange = { value -> draft.authPassword = value },
                    modifier = Modifier.fillMaxWidth(),
                    label = "Password",
                    placeholder = "Password"
                )
            }

            // Listing NONE keeps this when exhaustive, so a new RequestAuthType entry must get its
            // own branch here.
            RequestAuthType.NONE -> Unit
        }
    }
}
