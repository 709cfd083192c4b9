/*
 * Inbound tab: the hub's received messages with the dashboard metrics, search, device filter,
 * unread-only and reset, a read toggle and SMS reply per message, mark-all-read and refresh.
 * The list is loaded on entry; the realtime stream (started by the view model) refreshes it.
 */
package com.example.autocallbackapp.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.autocallbackapp.service.HubInboundMessage
import com.example.autocallbackapp.ui.theme.HubOem

@Composable
fun InboundMessagesScreen(vm: MainViewModel, onOpenSettings: () -> Unit) {
    val state by vm.inboundState.collectAsState()
    var deviceMenu by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { vm.refreshInboundMessages() }
    val m = state.metrics

    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            (if (state.sseConnected) "실시간 연결됨" else "실시간 연결 끊김") +
                " · 마지막 업데이트 ${state.lastUpdated.ifBlank { "-" }}",
            style = MaterialTheme.typography.bodySmall,
            color = if (state.sseConnected) HubOem.Green else HubOem.TextMuted,
        )
        Text(
            "활성 회선 ${m.activeLineCount}/${m.registeredLineCount} · 오늘 예약 ${m.todayScheduledCount} · " +
                "완료 ${m.todayCompletedCount} · 남은 한도 ${m.todayRemainingCap}/${m.dailyProcessingCap} · " +
                "이번 달 수신자 ${m.monthlyUniqueRecipientCount} · 미확인 ${m.unreadInboundCount}",
            style = MaterialTheme.typography.bodySmall,
            color = HubOem.TextSecondary,
        )
        OutlinedTextField(
            value = state.searchQuery,
            onValueChange = { vm.updateInboundSearchQuery(it) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = InboundMessagesScreenSingletons.searchPlaceholder,
            leadingIcon = InboundMessagesScreenSingletons.searchIcon,
            trailingIcon = if (state.searchQuery.isEmpty()) null else {
                { IconButton(onClick = { vm.updateInboundSearchQuery("") }, content = InboundMessagesScreenSingletons.clearSearchIcon) }
            },
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box {
                OutlinedButton(onClick = { deviceMenu = true }) {
                    val selected = state.devices.firstOrNull { it.id == state.selectedDeviceId }
                    if (selected == null) InboundMessagesScreenSingletons.allDevicesLabel() else Text(selected.name)
                }
                DropdownMenu(expanded = deviceMenu, onDismissRequest = { deviceMenu = false }) {
                    DropdownMenuItem(text = InboundMessagesScreenSingletons.allDevicesLabel, onClick = {
                        deviceMenu = false
                        vm.selectInboundDevice("ALL")
                    })
                    state.devices.forEach { d ->
                        DropdownMenuItem(text = { Text("${d.name} (${d.messageCount})") }, onClick = {
                            deviceMenu = false
                            vm.selectInboundDevice(d.id)
                        })
                    }
                }
            }
            FilterChip(
                selected = state.unreadOnly,
                onClick = { vm.toggleInboundUnreadOnly(!state.unreadOnly) },
                label = { Text("안 읽은 문자만") },
            )
            TextButton(onClick = { vm.resetInboundFilters() }) { InboundMessagesScreenSingletons.resetFiltersLabel() }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("전체 ${state.totalCount}건 · 안 읽음 ${state.unreadCount}건", Modifier.weight(1f))
            TextButton(onClick = { vm.markAllInboundRead() }) { InboundMessagesScreenSingletons.markAllReadIcon(); Text("모두 읽음") }
            TextButton(onClick = { vm.refreshInboundMessages() }) { InboundMessagesScreenSingletons.refreshIcon(); Text("새로고침") }
        }
        state.errorMessage?.let { error ->
            Text(error, color = HubOem.Red, style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Button(onClick = { vm.refreshInboundMessages() }, content = InboundMessagesScreenSingletons.retryButtonText)
                OutlinedButton(onClick = onOpenSettings, content = InboundMessagesScreenSingletons.openHubSettingsButtonContent)
            }
        }
        when {
            state.isLoading && state.items.isEmpty() -> CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
            state.items.isEmpty() -> Text("수신된 문자가 없습니다.", color = HubOem.TextMuted)
            else -> LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(state.items, key = { it.id }) { msg -> InboundMessageRow(vm, msg) }
            }
        }
    }
}

@Composable
private fun InboundMessageRow(vm: MainViewModel, msg: HubInboundMessage) {
    val context = LocalContext.current
    Card(Modifier.fillMaxWidth().clickable { vm.toggleInboundRead(msg.id, !msg.isRead) }) {
        Column(Modifier.padding(10.dp)) {
            Text(
                listOf(msg.senderName, msg.senderPhone).filter { it.isNotBlank() }.joinToString(" · "),
                fontWeight = if (msg.isRead) FontWeight.Normal else FontWeight.Bold,
            )
            Text(msg.body, style = MaterialTheme.typography.bodyMedium)
            Text(
                listOf(msg.receivedAt, msg.lineName.ifBlank { msg.deviceModel }, msg.category)
                    .filter { it.isNotBlank() }.joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = HubOem.TextMuted,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (msg.isRead) "읽음" else "안 읽음",
                    Modifier.weight(1f),
                    color = if (msg.isRead) HubOem.TextMuted else HubOem.Blue,
                    style = MaterialTheme.typography.labelSmall,
                )
                TextButton(onClick = { vm.toggleInboundRead(msg.id, !msg.isRead) }) {
                    Text(if (msg.isRead) "안 읽음으로 표시" else "읽음으로 표시", style = MaterialTheme.typography.labelSmall)
                }
                TextButton(
                    onClick = {
                        runCatching {
                            context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${msg.senderPhone}")))
                        }
                    },
                    content = InboundMessagesScreenSingletons.replyButtonText,
                )
            }
        }
    }
}
