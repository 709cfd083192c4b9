/*
 * The template library behind the callback screen's "예시 문구·사진" button: text templates by
 * type, category and search, the user's own saved messages (deletable), and photo cards that are
 * attached as MMS images with or without their text. Rows and cards are drawn by
 * TemplateLibraryListItemContent, TemplateLibraryGridItemContent and TemplateLibraryItemCardContent;
 * the glue they call is declared here.
 */
package com.example.autocallbackapp.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.autocallbackapp.service.HubTemplateItem
import com.example.autocallbackapp.service.HubTemplateListResult

/** Library types (server `type` values) and their tab labels; "mms" is the photo grid, "my" the user's own. */
private val TEMPLATE_TYPES = listOf("sms" to "단문", "lms" to "장문", "mms" to "사진", "callback" to "업무 콜백", "my" to "내 문자")

/** Loads the list for the selected type; a reply for a type no longer selected is dropped. */
internal fun loadTemplates(
    model: MainViewModel,
    selectedType: MutableState<String>,
    searchQuery: MutableState<String>,
    selectedCategory: MutableState<String>,
    isLoading: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    categories: MutableState<List<String>>,
    items: MutableState<List<HubTemplateItem>>,
) {
    val type = selectedType.value
    isLoading.value = true
    errorMsg.value = ""
    val onResult: (HubTemplateListResult) -> Unit = { r ->
        if (selectedType.value == type) {
            isLoading.value = false
            items.value = r.items
            categories.value = r.categories
            errorMsg.value = if (r.success) "" else r.message.ifBlank { "목록을 불러오지 못했습니다." }
        }
    }
    if (type == "my") model.fetchMyTemplates(searchQuery.value, onResult)
    else model.fetchTemplates(type, selectedCategory.value, searchQuery.value, onResult)
}

internal fun templateApplyClick(onApplyText: (String) -> Unit, item: HubTemplateItem, context: Context, onDismiss: () -> Unit): () -> Unit = {
    onApplyText(item.body)
    Toast.makeText(context, "문구가 적용되었습니다. [저장하기]를 눌러 저장하세요.", Toast.LENGTH_SHORT).show()
    onDismiss()
}

@Composable
internal fun ColumnScope.templateItemContent(
    item: HubTemplateItem,
    viewModel: MainViewModel,
    dialogContext: Context,
    selectedTypeState: MutableState<String>,
    searchQueryState: MutableState<String>,
    selectedCategoryState: MutableState<String>,
    isLoadingState: MutableState<Boolean>,
    errorMsgState: MutableState<String>,
    categoriesState: MutableState<List<String>>,
    itemsState: MutableState<List<HubTemplateItem>>,
) = TemplateLibraryItemCardContent(
    item, viewModel, dialogContext, selectedTypeState, searchQueryState, selectedCategoryState,
    isLoadingState, errorMsgState, categoriesState, itemsState
).invoke(this)

internal fun pendingPhotoClick(item: HubTemplateItem, pendingPhotoItem: MutableState<HubTemplateItem?>): () -> Unit =
    { pendingPhotoItem.value = item }

/** Photo card body: no image loader exists, so an image icon stands for the picture. */
@Composable
internal fun ColumnScope.templateCardContent(item: HubTemplateItem) {
    Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Icon(Icons.Default.Image, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Text(item.title, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(item.body, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
internal fun TemplateLibraryItemTag(item: HubTemplateItem) {
    Text(
        item.category.ifBlank { item.type },
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.primary
    )
}

/** Deletes one of "my" templates, then reloads the list. */
internal fun TemplateLibraryItemAction(
    model: MainViewModel,
    item: HubTemplateItem,
    context: Context,
    searchQuery: MutableState<String>,
    selectedType: MutableState<String>,
    selectedCategory: MutableState<String>,
    isLoading: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    categories: MutableState<List<String>>,
    items: MutableState<List<HubTemplateItem>>,
): () -> Unit = {
    model.deleteMyTemplate(item.id) { ok, msg ->
        Toast.makeText(context, msg.ifBlank { if (ok) "삭제되었습니다." else "삭제하지 못했습니다." }, Toast.LENGTH_SHORT).show()
        if (ok) loadTemplates(model, selectedType, searchQuery, selectedCategory, isLoading, errorMsg, categories, items)
    }
}

@Composable
internal fun TemplateLibraryIconButtonIcon() = TemplateLibrarySheetSingletons.deleteIcon()

@Composable
fun TemplateLibrarySheet(vm: MainViewModel, onApplyText: (String) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val selectedType = remember { mutableStateOf("sms") }
    val searchQuery = remember { mutableStateOf("") }
    val selectedCategory = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf("") }
    val categories = remember { mutableStateOf(emptyList<String>()) }
    val items = remember { mutableStateOf(emptyList<HubTemplateItem>()) }
    val pendingPhotoItem = remember { mutableStateOf<HubTemplateItem?>(null) }
    val reload = { loadTemplates(vm, selectedType, searchQuery, selectedCategory, isLoading, errorMsg, categories, items) }
    LaunchedEffect(selectedType.value, selectedCategory.value) { reload() }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("예시 문구·사진", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    IconButton(onClick = onDismiss, content = TemplateLibrarySheetSingletons.closeIcon)
                }
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    TEMPLATE_TYPES.forEach { (type, label) ->
                        FilterChip(selected = selectedType.value == type, onClick = {
                            selectedType.value = type
                            selectedCategory.value = ""
                        }, label = { Text(label) })
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(
                        value = searchQuery.value,
                        onValueChange = { searchQuery.value = it },
                        placeholder = TemplateLibrarySheetSingletons.searchHint,
                        singleLine = true,
                        modifier = Modifier.weight(1f)
                    )
                    Button(onClick = reload, content = TemplateLibrarySheetSingletons.searchIcon)
                }
                if (selectedType.value != "my" && categories.value.isNotEmpty()) {
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        (listOf("") + categories.value).forEach { c ->
                            FilterChip(selected = selectedCategory.value == c, onClick = { selectedCategory.value = c }, label = { Text(c.ifBlank { "전체" }) })
                        }
                    }
                }
                val list = items.value
                when {
                    isLoading.value -> CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
                    errorMsg.value.isNotBlank() -> Text(errorMsg.value, color = MaterialTheme.colorScheme.error)
                    list.isEmpty() -> Text("표시할 항목이 없습니다.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    selectedType.value == "mms" -> {
                        val cell = TemplateLibraryGridItemContent(list, pendingPhotoItem)
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(2),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            items(list.size, key = TemplateLibraryItemKeyAt({ it.id }, list), contentType = TemplateLibraryItemContentTypeAt(TemplateLibraryNullKey, list)) { cell(this, it) }
                        }
                    }
                    else -> {
                        val row = TemplateLibraryListItemContent(
                            list, onApplyText, context, onDismiss, vm, selectedType, searchQuery,
                            selectedCategory, isLoading, errorMsg, categories, items
                        )
                        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            items(list.size, key = TemplateLibraryItemKeyAt({ it.id }, list), contentType = TemplateLibraryContentTypeAt(TemplateLibraryNullKey, list)) { row(this, it) }
                        }
                    }
                }
            }
        }
    }

    pendingPhotoItem.value?.let { item ->
        val attach = { withText: Boolean ->
            pendingPhotoItem.value = null
            if (withText) onApplyText(item.body)
            vm.attachTemplateImage(item.imageUrl) { _, msg -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }
            onDismiss()
        }
        AlertDialog(
            onDismissRequest = { pendingPhotoItem.value = null },
            title = { Text(item.title) },
            text = { Text(item.body) },
            confirmButton = { Button(onClick = { attach(true) }, content = TemplateLibrarySheetSingletons.applyPhotoAndTextButtonText) },
            dismissButton = {
                Row {
                    TextButton(onClick = { attach(false) }, content = TemplateLibrarySheetSingletons.applyPhotoOnlyButtonText)
                    TextButton(onClick = { pendingPhotoItem.value = null }, content = TemplateLibrarySheetSingletons.cancelButtonText)
                }
            }
        )
    }
}
