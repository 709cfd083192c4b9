/*
 * Draws one selectable row per installed app in a lazy list, looking the app up by index and
 * keeping the selection as a set of package names in shared mutable state. Both the row click and
 * the checkbox replace the whole set with a new one, so readers of the state recompose on each
 * change.
 */
package com.example.autocallbackapp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Row for one installed app: clicking the row or its checkbox toggles the
 *  app's package name in [tempSelected]. */
internal class AppSettingsItemContent(
    private val items: List<InstalledAppItem>,
    private val tempSelected: MutableState<Set<String>>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        // Read during composition, so this row recomposes whenever the shared set is replaced.
        val isChecked = item.packageName in tempSelected.value
        Row(
            modifier = Modifier.fillMaxWidth()
                .clickable {
                    // Flips the isChecked value captured at composition: if the package is in the
                    // set, a click removes it, otherwise it adds it, and set plus and minus keep
                    // names unique.
                    tempSelected.value = (
                    if (isChecked) tempSelected.value - item.packageName else tempSelected.value + item.packageName
                )
                }
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(
                checked = isChecked,
                onCheckedChange = { checked ->
                    tempSelected.value = (
                    if (checked) tempSelected.value + item.packageName else tempSelected.value - item.packageName
                )
                },
            )
            Spacer(Modifier.width(6.dp))
            // A weight of 1f lets the text column take the width left over after the checkbox and
            // spacer.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = item.label,
                    fontWeight = if (isChecked) FontWeight.Bold else FontWeight.Normal,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    text = item.packageName,
                    color = Color.Gray,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
