/*
 * Renders one template row of a lazy list as a tappable rounded card, using the entry at the given
 * index from items. A tap runs the handler that templateApplyClick builds from the apply callback,
 * the item, the context and the dismiss callback. templateItemContent draws the card body. It
 * receives the view model and the type, search, category, loading, error, category-list and
 * item-list states. This class only passes those states through and keeps no state of its own, so
 * every row works on the same state objects the caller owns.
 */
package com.example.autocallbackapp.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.autocallbackapp.service.HubTemplateItem

/**
 * Content of one row in the template library list.
 */
@Suppress("FunctionNaming", "LongParameterList")
class TemplateLibraryListItemContent(
    private val items: List<HubTemplateItem>,
    private val onApplyText: (String) -> Unit,
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val viewModel: MainViewModel,
    private val selectedTypeState: MutableState<String>,
    private val searchQueryState: MutableState<String>,
    private val selectedCategoryState: MutableState<String>,
    private val isLoadingState: MutableState<Boolean>,
    private val errorMsgState: MutableState<String>,
    private val categoriesState: MutableState<List<String>>,
    private val itemsState: MutableState<List<HubTemplateItem>>,
) {
    @Composable
    @Suppress("UnusedParameter")
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException when index falls outside items.
        val item = items[index]
        // Keyed on all four captured values, so the handler is rebuilt when any of them changes,
        // for example when a different item lands at this index, and reused across recompositions
        // otherwise.
        val onClick = remember(onApplyText, item, context, onDismiss) {
            templateApplyClick(onApplyText, item, context, onDismiss)
        }
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant
                    .copy(alpha = 0.5f),
            ),
        ) {
            // context is passed on as dialogContext, the same Context that the click handler
            // captures.
            templateItemContent(
                item = item,
                viewModel = viewModel,
                dialogContext = context,
                selectedTypeState = selectedTypeState,
                searchQueryState = searchQueryState,
                selectedCategoryState = selectedCategoryState,
                isLoadingState = isLoadingState,
                errorMsgState = errorMsgState,
                categoriesState = categoriesState,
                itemsState = itemsState,
            )
        }
    }
}
