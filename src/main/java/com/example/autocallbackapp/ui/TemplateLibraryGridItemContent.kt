/*
 * Renders one template of a lazy grid as a tappable rounded card, taking the entry at the given
 * index from items and drawing its body with templateCardContent. A tap runs the handler that
 * pendingPhotoClick builds from that item and the shared pendingPhotoItem state.
 */
package com.example.autocallbackapp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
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
 * Content of one cell in the template library grid.
 */
@Suppress("FunctionNaming")
class TemplateLibraryGridItemContent(
    private val items: List<HubTemplateItem>,
    private val pendingPhotoItem: MutableState<HubTemplateItem?>,
) {
    @Composable
    @Suppress("UnusedParameter")
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Throws IndexOutOfBoundsException when index falls outside items.
        val item = items[index]
        // Keyed only on item, so the handler is rebuilt when the entry at this index changes and
        // reused across recompositions otherwise.
        val onClick = remember(item) { pendingPhotoClick(item, pendingPhotoItem) }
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
            templateCardContent(item = item)
        }
    }
}
