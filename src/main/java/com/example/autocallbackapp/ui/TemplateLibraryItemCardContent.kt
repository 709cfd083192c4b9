/*
 * Renders the content of one template card: a header row with a tag chip and a one-line title,
 * then either an action button or a length label, then the body text cut to a line limit. Every
 * composition reads selectedType, so changing the type switches both the header's trailing element
 * and the body's line limit. The other state holders are not read here. They are only passed on to
 * the action built for the button.
 */
package com.example.autocallbackapp.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.autocallbackapp.service.HubTemplateItem

/**
 * Invoked with the enclosing ColumnScope (an extension function type cannot be a supertype).
 * The MutableState holders are shared references held for the instance's lifetime, so writes made
 * through them are seen by whoever created them.
 */
internal class TemplateLibraryItemCardContent(
    private val item: HubTemplateItem,
    private val model: MainViewModel,
    private val context: Context,
    private val selectedType: MutableState<String>,
    private val searchQuery: MutableState<String>,
    private val selectedCategory: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val errorMsg: MutableState<String>,
    private val categories: MutableState<List<String>>,
    private val items: MutableState<List<HubTemplateItem>>
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = androidx.compose.ui.Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
            ) {
                // The weight of 1f lets the tag and title take whatever width the trailing element
                // leaves, so a long title ends in an ellipsis instead of pushing the button or
                // count off the card.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                ) {
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.16f)
                    ) { TemplateLibraryItemTag(item) }
                    Text(
                        text = item.title,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // Only the "my" type gets the button. Every other type, including "sms", shows the
                // body length here instead.
                if (selectedType.value == "my") {
                    IconButton(
                        onClick = remember(model, item, context) {
                            TemplateLibraryItemAction(
                                model = model,
                                item = item,
                                context = context,
                                searchQuery = searchQuery,
                                selectedType = selectedType,
                                selectedCategory = selectedCategory,
                                isLoading = isLoading,
                                errorMsg = errorMsg,
                                categories = categories,
                                items = items
                            )
                        },
                        modifier = Modifier.size(28.dp)
                    ) { TemplateLibraryIconButtonIcon() }
                } else {
                    // Character count of the template body
                    Text(
                        (item.body.length.toString() + "자"),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // The line limit depends on the type: "sms" cuts the body at 3 lines and any other
            // value at 6, and text past the limit ends in an ellipsis.
            Text(
                text = item.body,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = (if (selectedType.value == "sms") 3 else 6),
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
