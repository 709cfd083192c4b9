/*
 * History tab: the local call log rows, filtered by outcome, with a confirmed clear-all.
 */
package com.example.autocallbackapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.autocallbackapp.ui.theme.HubOem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private fun LogFilter.label() = when (this) {
    LogFilter.ALL -> "전체"
    LogFilter.SUCCESS -> "성공"
    LogFilter.FAILED -> "실패"
    LogFilter.SKIPPED -> "제외"
}

@Composable
fun LogScreen(vm: MainViewModel) {
    val logs by vm.logsState.collectAsState()
    var filter by remember { mutableStateOf(LogFilter.ALL) }
    var confirmClear by remember { mutableStateOf(false) }
    val formatter = remember { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()) }
    val shown = if (filter == LogFilter.ALL) logs else logs.filter { it.status == filter.name }

    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            LogFilter.entries.forEach { f ->
                FilterChip(selected = filter == f, onClick = { filter = f }, label = { Text(f.label()) })
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${shown.size}건", Modifier.weight(1f), color = HubOem.TextSecondary)
            TextButton(onClick = { confirmClear = true }, enabled = logs.isNotEmpty()) { Text("기록 삭제") }
        }
        if (shown.isEmpty()) {
            Text("전송 이력이 없습니다.", color = HubOem.TextMuted)
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(shown, key = { it.id }) { log ->
                    val status = LogFilter.entries.firstOrNull { it.name == log.status }
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(10.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(log.phoneNumber, Modifier.weight(1f), fontWeight = FontWeight.Bold)
                                Text(
                                    status?.label() ?: log.status,
                                    color = when (status) {
                                        LogFilter.SUCCESS -> HubOem.Green
                                        LogFilter.FAILED -> HubOem.Red
                                        else -> HubOem.Amber
                                    },
                                )
                            }
                            Text(
                                "${formatter.format(Date(log.timestamp))} · ${log.messageType}",
                                style = MaterialTheme.typography.bodySmall,
                                color = HubOem.TextSecondary,
                            )
                            if (log.reason.isNotBlank()) {
                                Text(log.reason, style = MaterialTheme.typography.bodySmall, color = HubOem.TextMuted)
                            }
                        }
                    }
                }
            }
        }
    }

    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = { Text("전송 이력 삭제") },
            text = { Text("모든 전송 이력을 삭제할까요?") },
            confirmButton = {
                TextButton(onClick = {
                    confirmClear = false
                    vm.clearLogs()
                }) { Text("삭제") }
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("취소") } },
        )
    }
}
