/*
 * Draws one consent line whose checked state lives with the caller: taps report through onToggle,
 * and the caller passes the new value back in as checked. An optional onView callback adds a
 * tappable link at the row's trailing edge.
 */
package com.example.autocallbackapp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.autocallbackapp.ui.theme.HubOem

// A small consent row: a checkbox with a label and an optional inline "view" link.
@Composable
private fun SmallConsentRow(label: String, checked: Boolean, bold: Boolean = false, onView: (() -> Unit)? = null, onToggle: () -> Unit) {
    // The whole row toggles on tap, so the label works as part of the checkbox hit area.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle)
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onCheckedChange ignores the proposed value and just calls onToggle, so the caller alone
        // decides the new state.
        Checkbox(
            checked = checked,
            onCheckedChange = { onToggle() },
            modifier = Modifier.size(32.dp),
            colors = CheckboxDefaults.colors(checkedColor = HubOem.Blue),
        )
        Spacer(Modifier.width(6.dp))
        // weight(1f) lets the label take the leftover width, which pushes the optional link to the
        // far end.
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = HubOem.TextPrimary,
            fontSize = if (bold) 13.sp else 12.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        )
        // With onView null, only the checkbox and label are drawn.
        if (onView != null) {
            // clip comes before clickable so the press ripple keeps the rounded corners.
            Text(
                "보기",
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .clickable(onClick = onView)
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                color = HubOem.BlueText,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.SemiBold,
                textDecoration = TextDecoration.Underline,
            )
        }
    }
}
