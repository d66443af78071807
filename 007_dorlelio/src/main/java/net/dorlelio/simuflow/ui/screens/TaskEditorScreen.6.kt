package net.dorlelio.simuflow.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import net.dorlelio.simuflow.model.request.RequestAuthType
import net.dorlelio.simuflow.model.request.RequestContentType
import net.dorlelio.simuflow.model.request.RequestMethod
import net.dorlelio.simuflow.ui.state.DraftTaskState
import net.dorlelio.simuflow.ui.theme.JBColors

/**
 * The placeholder is handled by BasicTextAreaContent, which receives value to decide what to draw
 * around the inner field.
 */
@Composable private fun BasicTextArea(value: String, onValueChange: (String) -> Unit, placeholder: String = "") { BasicTextField(value = value, onValueChange = onValueChange, modifier = Modifier.fillMaxSize(), textStyle = TextStyle(color = JBColors.TEXT_PRIMARY, fontSize = 13.sp, fontFamily = FontFamily.Monospace, lineHeight = 20.sp), cursorBrush = SolidColor(JBColors.ACCENT), decorationBox = { inner -> BasicTextAreaContent(value, placeholder, inner) }) }
private fun readMainTab(mainTab: MutableState<Int>): Int = mainTab.value
private fun writeMainTab(mainTab: MutableState<Int>, tab: Int) { mainTab.value = tab }
private fun setDraftName(draft: DraftTaskState, name: String) { draft.name = name }
private fun setDraftDescription(draft: DraftTaskState, description: String) { draft.description = description }
private fun setDraftMethod(draft: DraftTaskState, method: RequestMethod) { draft.method = method }
private fun requestMethodName(method: RequestMethod): String = method.name
private fun setDraftUrl(draft: DraftTaskState, url: String) { draft.url = url }
/**
 * Any Int is stored as the tab; no range check is made here.
 */
private fun onMainTabSelected(mainTab: MutableState<Int>, tab: Int) { writeMainTab(mainTab, tab) }
private fun readSubTab(subTab: MutableState<Int>): Int = subTab.value
private fun writeSubTab(subTab: MutableState<Int>, tab: Int) { subTab.value = tab }
private fun onSubTabSelected(subTab: MutableState<Int>, tab: Int) { writeSubTab(subTab, tab) }
/**
 * removeAt throws IndexOutOfBoundsException unless index is within 0 until headers.size, so the
 * caller must pass the row's current index.
 */
private fun removeHeader(draft: DraftTaskState, index: Int) { draft.headers.removeAt(index) }
/**
 * Same range rule as removeHeader: index must be within 0 until params.size.
 */
private fun removeParam(draft: DraftTaskState, index: Int) { draft.params.removeAt(index) }
private fun setContentType(draft: DraftTaskState, contentType: RequestContentType) { draft.contentType = contentType }
/**
 * Underscores become spaces and only the first letter stays upper case, so a constant named A_B is
 * shown as "A b".
 */
private fun contentTypeLabel(contentType: RequestContentType): String = contentType.name.replace('_', ' ').lowercase().replaceFirstChar { it.uppercase() }
private fun setBodyContent(draft: DraftTaskState, content: String) { draft.bodyContent = content }
private fun setAuthType(draft: DraftTaskState, authType: RequestAuthType) { draft.authType = authType }
/**
 * Unlike contentTypeLabel, underscores are kept, so a constant named A_B is shown as "A_b".
 */
private fun authTypeLabel(authType: RequestAuthType): String = authType.name.lowercase().replaceFirstChar { it.uppercase() }
private fun setAuthToken(draft: DraftTaskState, token: String) { draft.authToken = token }
