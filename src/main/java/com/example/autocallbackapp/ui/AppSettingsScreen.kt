/*
 * Settings tab: account, plan and credits, PC-web (hub) sync and its worker status, the apps whose
 * notifications are forwarded, the low-credit alert, update check, guide, logout and account
 * deletion.
 */
package com.example.autocallbackapp.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.example.autocallbackapp.ui.theme.HubOem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val POLL_INTERVALS = listOf(5, 15, 30, 60, 300)
private val DELETE_REASONS = listOf("사용 빈도가 낮아요", "원하는 기능이 없어요", "요금이 부담돼요", "오류가 잦아요", "기타")

@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

@Composable
private fun SectionTitle(text: String) {
    HorizontalDivider(Modifier.padding(vertical = 6.dp))
    Text(text, fontWeight = FontWeight.Bold, color = HubOem.TextPrimary)
}

@Composable
fun AppSettingsScreen(vm: MainViewModel, username: String) {
    val context = LocalContext.current
    val settings by vm.settingsState.collectAsState()
    val worker by vm.hubWorkerState.collectAsState()
    var showPro by remember { mutableStateOf(false) }
    var showPicker by remember { mutableStateOf(false) }
    var showLogout by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }
    var syncing by remember { mutableStateOf(false) }
    var syncResult by remember { mutableStateOf("") }

    // Notification access is granted in system settings, so it is re-read whenever the app resumes.
    fun hasNotiAccess() = context.packageName in NotificationManagerCompat.getEnabledListenerPackages(context)
    var notiAccess by remember { mutableStateOf(hasNotiAccess()) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) notiAccess = hasNotiAccess()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("계정: $username", fontWeight = FontWeight.Bold)
        PlanCreditCard(vm) { showPro = true }

        SectionTitle("PC 웹 연동")
        AppSettingsScreenSingletons.pcWebSyncDescription()
        SettingSwitch("PC 웹 연동 사용", settings.hubQueueEnabled) { vm.updateHubEnabled(it) }
        SettingSwitch("이미지 포함 발송", settings.hubIncludeImages) { vm.updateHubIncludeImages(it) }
        Text("확인 주기: ${settings.hubPollIntervalSec}초")
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            POLL_INTERVALS.forEach { sec ->
                FilterChip(
                    selected = settings.hubPollIntervalSec == sec,
                    onClick = { vm.updateHubPollInterval(sec) },
                    label = { Text("${sec}초") },
                )
            }
        }
        Text(
            "상태: " + when {
                worker.isProcessing -> "발송 처리 중"
                worker.isPolling -> "자동 확인 중"
                else -> "중지됨"
            } + " · 마지막 동기화 ${worker.lastSyncTime.ifBlank { "-" }}",
            style = MaterialTheme.typography.bodySmall,
        )
        if (worker.statusMessage.isNotBlank()) {
            Text(worker.statusMessage, style = MaterialTheme.typography.bodySmall, color = HubOem.TextSecondary)
        }
        Text(
            "누적 성공 ${worker.totalProcessed}건 / 실패 ${worker.totalFailed}건",
            style = MaterialTheme.typography.bodySmall,
            color = HubOem.TextSecondary,
        )
        OutlinedButton(
            onClick = {
                syncing = true
                vm.syncHubQueueNow {
                    syncing = false
                    syncResult = it
                }
            },
            enabled = !syncing,
        ) { Text(if (syncing) "동기화 중..." else "지금 동기화") }
        if (syncResult.isNotBlank()) Text(syncResult, style = MaterialTheme.typography.bodySmall)

        SectionTitle("알림 수신 앱")
        Text(
            "선택된 앱 ${settings.notiTargetPackages.size}개 · 알림 접근 권한 " + if (notiAccess) "허용됨" else "꺼짐",
            style = MaterialTheme.typography.bodySmall,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(onClick = { showPicker = true }, content = AppSettingsScreenSingletons.selectAppsButtonContent)
            TextButton(onClick = {
                runCatching { context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }
            }) { Text("알림 접근 설정") }
        }

        SectionTitle("알림")
        SettingSwitch("크레딧 부족 알림", settings.lowCreditAlertEnabled) { vm.updateLowCreditAlertEnabled(it) }

        SectionTitle("앱")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(onClick = { vm.checkForOtaUpdate(true) }) { Text("업데이트 확인") }
            OutlinedButton(onClick = { vm.openOnboardingGuide() }) { Text("사용 가이드 다시 보기") }
        }

        SectionTitle("계정 관리")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(onClick = { showLogout = true }) { Text("로그아웃") }
            TextButton(onClick = { showDelete = true }) { Text("회원 탈퇴", color = HubOem.Red) }
        }
    }

    if (showPro) ProInfoDialog(vm) { showPro = false }
    if (showPicker) NotiTargetAppsDialog(settings.notiTargetPackages, { vm.updateNotiTargetPackages(it) }) { showPicker = false }
    if (showLogout) {
        AlertDialog(
            onDismissRequest = { showLogout = false },
            title = AppSettingsScreenSingletons.logoutDialogTitle,
            text = { Text("로그아웃하시겠습니까?") },
            confirmButton = {
                TextButton(onClick = {
                    showLogout = false
                    vm.logout()
                }, content = AppSettingsScreenSingletons.logoutButtonText)
            },
            dismissButton = {
                TextButton(onClick = { showLogout = false }, content = AppSettingsScreenSingletons.logoutCancelButtonText)
            },
        )
    }
    if (showDelete) DeleteAccountDialog(vm) { showDelete = false }
}

@Composable
private fun NotiTargetAppsDialog(selected: Set<String>, onSave: (Set<String>) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val tempSelected = remember { mutableStateOf(selected) }
    var query by remember { mutableStateOf("") }
    // Launcher apps only: those are the ones a user recognises by name.
    val apps by produceState(emptyList<InstalledAppItem>()) {
        value = withContext(Dispatchers.IO) {
            val pm = context.packageManager
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            pm.queryIntentActivities(launcher, PackageManager.MATCH_ALL)
                .map { InstalledAppItem(it.activityInfo.packageName, it.loadLabel(pm).toString()) }
                .distinctBy { it.packageName }
                .sortedBy { it.label }
        }
    }
    val shown = apps.filter { query.isBlank() || it.label.contains(query, true) || it.packageName.contains(query, true) }
    val rowContent = AppSettingsItemContent(shown, tempSelected)

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("알림 수신 앱 선택") },
        text = {
            Column {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    placeholder = AppSettingsScreenSingletons.appSearchPlaceholder,
                )
                LazyColumn(Modifier.fillMaxWidth().height(360.dp)) {
                    items(shown.size) { index -> with(rowContent) { invoke(index) } }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onSave(tempSelected.value)
                onDismiss()
            }, content = AppSettingsScreenSingletons.appPickerSaveButtonText)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = AppSettingsScreenSingletons.appPickerCancelButtonText) },
    )
}

@Composable
private fun DeleteAccountDialog(vm: MainViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    var reason by remember { mutableStateOf("") }
    var detail by remember { mutableStateOf("") }
    var processing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = { if (!processing) onDismiss() },
        title = AppSettingsScreenSingletons.deleteAccountDialogTitle,
        text = {
            Column {
                Text("탈퇴하면 계정과 남은 크레딧이 삭제됩니다. 탈퇴 사유를 선택해주세요.", style = MaterialTheme.typography.bodySmall)
                DELETE_REASONS.forEach { r ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = reason == r, onClick = { reason = r })
                        Text(r)
                    }
                }
                OutlinedTextField(
                    value = detail,
                    onValueChange = { detail = it.take(200) },
                    modifier = Modifier.fillMaxWidth(),
                    label = AppSettingsScreenSingletons.deleteReasonDetailLabel,
                    placeholder = AppSettingsScreenSingletons.deleteReasonDetailPlaceholder,
                )
                error?.let { Text(it, color = HubOem.Red, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    processing = true
                    error = null
                    vm.deleteAccount(reason, detail.trim()) { ok, message ->
                        processing = false
                        if (ok) {
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                            onDismiss()
                        } else {
                            error = message
                        }
                    }
                },
                enabled = reason.isNotBlank() && !processing,
            ) { Text(if (processing) "처리 중..." else "탈퇴하기", color = HubOem.Red) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !processing, content = AppSettingsScreenSingletons.deleteAccountCancelButtonText)
        },
    )
}
