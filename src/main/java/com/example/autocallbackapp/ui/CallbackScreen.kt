/*
 * The "내폰전송" tab: the callback texts per call kind (incoming, outgoing, missed) with their
 * switches, presets, attached photos, AI refine, saving to "my messages", the template library,
 * excluded numbers, send filters and the battery-optimisation guide. Texts are edited as drafts
 * and written with [저장하기]; switches, filters, presets and photos are written at once.
 */
package com.example.autocallbackapp.ui

import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.autocallbackapp.service.ContactHubClient
import com.example.autocallbackapp.ui.theme.HubOem

/** Industry presets for the three texts. */
private val INDUSTRY_PRESETS = listOf(
    IndustryTemplatePreset(
        "부동산",
        "통화 감사합니다. 문의하신 매물 정보를 정리해 곧 보내드리겠습니다.",
        "방금 연락드린 부동산입니다. 편하실 때 회신 부탁드립니다.",
        "지금 현장 안내 중이라 전화를 받지 못했습니다. 확인 후 바로 연락드리겠습니다."
    ),
    IndustryTemplatePreset(
        "보험",
        "상담 전화 감사합니다. 말씀하신 보장 내용을 확인해 안내드리겠습니다.",
        "방금 연락드린 담당 설계사입니다. 궁금하신 점은 언제든 문자 주세요.",
        "고객 상담 중이라 전화를 받지 못했습니다. 곧 다시 연락드리겠습니다."
    ),
    IndustryTemplatePreset(
        "병원·학원",
        "문의 전화 감사합니다. 예약·상담 안내를 문자로 보내드립니다.",
        "방금 연락드린 곳입니다. 일정 확인 후 회신 부탁드립니다.",
        "진료(수업) 중이라 전화를 받지 못했습니다. 확인 후 연락드리겠습니다."
    ),
    IndustryTemplatePreset(
        "일반 업무",
        "통화 감사합니다. 필요하신 내용은 이 번호로 편하게 문자 주세요.",
        "방금 전화드렸습니다. 통화 가능하실 때 연락 부탁드립니다.",
        "지금 통화가 어려워 전화를 받지 못했습니다. 확인 후 바로 연락드리겠습니다."
    ),
)

private val MESSAGE_TABS = listOf("수신 통화", "발신 종료", "부재중")

private fun toast(context: Context, msg: String) = Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()

private fun hhmm(h: Int, m: Int) = "%02d:%02d".format(h, m)

@Composable
private fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = HubOem.CardShape,
        colors = CardDefaults.cardColors(containerColor = HubOem.Surface)
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, fontWeight = FontWeight.Bold, color = HubOem.TextPrimary, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row toggles, so the label and the switch form one control.
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = HubOem.TextSecondary, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

@Composable
fun CallbackScreen(vm: MainViewModel) {
    val context = LocalContext.current
    val settings by vm.settingsState.collectAsState()

    var tab by remember { mutableIntStateOf(0) }
    var incoming by remember(settings.messageText) { mutableStateOf(settings.messageText) }
    var outgoing by remember(settings.outgoingMessageText) { mutableStateOf(settings.outgoingMessageText) }
    var missed by remember(settings.missedMessageText) { mutableStateOf(settings.missedMessageText) }
    val draft = when (tab) { 0 -> incoming; 1 -> outgoing; else -> missed }
    val setDraft: (String) -> Unit = { when (tab) { 0 -> incoming = it; 1 -> outgoing = it; else -> missed = it } }

    var showLibrary by remember { mutableStateOf(false) }
    var showBattery by remember { mutableStateOf(false) }
    var refining by remember { mutableStateOf(false) }
    var suggestions by remember { mutableStateOf<List<ContactHubClient.RefineVariant>?>(null) }
    var saveTitle by remember { mutableStateOf<String?>(null) }
    var excludeInput by remember { mutableStateOf("") }

    val pickImages = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris: List<Uri> ->
        if (uris.isNotEmpty()) vm.importImages(uris)
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(HubOem.CanvasBg)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        SectionCard("자동 콜백 문자") {
            SwitchRow("통화 종료 후 자동 문자 발송", settings.callbackEnabled) { vm.updateCallbackEnabled(it) }
        }

        SectionCard("상황별 문구") {
            TabRow(selectedTabIndex = tab, containerColor = HubOem.Surface) {
                MESSAGE_TABS.forEachIndexed { i, label ->
                    Tab(selected = tab == i, onClick = { tab = i }, text = { Text(label) })
                }
            }
            when (tab) {
                1 -> SwitchRow("발신 종료 문자 발송", settings.outgoingCallEnabled) { vm.updateOutgoingCallEnabled(it) }
                2 -> SwitchRow("부재중 문자 발송", settings.missedCallEnabled) { vm.updateMissedCallEnabled(it) }
            }
            OutlinedTextField(
                value = draft,
                onValueChange = setDraft,
                label = { Text("${MESSAGE_TABS[tab]} 문구") },
                minLines = 4,
                modifier = Modifier.fillMaxWidth()
            )
            Text("${draft.length}자", style = MaterialTheme.typography.labelSmall, color = HubOem.TextMuted)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedButton(onClick = { showLibrary = true }, content = examplesButtonContent)
                OutlinedButton(enabled = !refining && draft.isNotBlank(), onClick = {
                    refining = true
                    vm.refineCallbackMessage(draft, "정중하고 신뢰감 있는 안내") { r ->
                        refining = false
                        if (r.success && r.variants.isNotEmpty()) suggestions = r.variants
                        else toast(context, r.message.ifBlank { "AI 추천 문구를 받지 못했습니다." })
                    }
                }) { Text(if (refining) "AI 다듬는 중…" else "AI 문구 다듬기") }
                OutlinedButton(enabled = draft.isNotBlank(), onClick = { saveTitle = draft.take(20) }, content = saveMyMessageButtonContent)
            }
            Button(onClick = {
                vm.updateSituationMessages(incoming, outgoing, missed)
                toast(context, "문구가 저장되었습니다.")
            }, modifier = Modifier.fillMaxWidth(), content = saveAllButtonContent)
        }

        SectionCard("업종별 추천 문구") {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                INDUSTRY_PRESETS.forEach { p ->
                    OutlinedButton(onClick = {
                        vm.updateSituationMessages(p.incoming, p.outgoing, p.missed)
                        toast(context, "'${p.label}' 문구가 적용되었습니다.")
                    }) { Text(p.label) }
                }
            }
        }

        SectionCard("첨부 사진 (MMS)") {
            OutlinedButton(onClick = { pickImages.launch("image/*") }, content = addPhotoButtonContent)
            if (settings.attachedImagePaths.isEmpty()) {
                Text("첨부된 사진이 없습니다.", color = HubOem.TextMuted)
            } else {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    settings.attachedImagePaths.forEach { path ->
                        Box(Modifier.size(88.dp).background(HubOem.Track, HubOem.ChipShape)) {
                            val bitmap = remember(path) {
                                BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = 8 })?.asImageBitmap()
                            }
                            if (bitmap != null) Image(bitmap, contentDescription = "첨부 사진", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                            IconButton(
                                onClick = { vm.removeImage(path) },
                                modifier = Modifier.align(Alignment.TopEnd).size(28.dp).background(Color.Black.copy(alpha = 0.5f), HubOem.ChipShape),
                                content = deleteIcon
                            )
                        }
                    }
                }
            }
        }

        SectionCard("제외 번호") {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(
                    value = excludeInput,
                    onValueChange = { excludeInput = it },
                    placeholder = phoneNumberPlaceholder,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    modifier = Modifier.weight(1f)
                )
                Button(onClick = {
                    vm.addExcludedNumber(excludeInput)
                    excludeInput = ""
                }, content = addButtonContent)
            }
            if (settings.excludedNumbers.isEmpty()) Text("제외된 번호가 없습니다.", color = HubOem.TextMuted)
            settings.excludedNumbers.sorted().forEach { number ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(number, color = HubOem.TextPrimary, modifier = Modifier.weight(1f))
                    IconButton(onClick = { vm.removeExcludedNumber(number) }, content = unexcludeIcon)
                }
            }
        }

        SectionCard("발송 필터") {
            SwitchRow("주소록에 저장된 번호 제외", settings.excludeContacts) { vm.updateExcludeContacts(it) }
            SwitchRow("대표번호(1588 등) 제외", settings.excludeRepresentative) { vm.updateExcludeRep(it) }
            SwitchRow("같은 번호 재발송 제한", settings.cooldownEnabled) { vm.updateCooldown(it, settings.cooldownHours) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("재발송 제한 ${settings.cooldownHours}시간", color = HubOem.TextSecondary, modifier = Modifier.weight(1f))
                TextButton(onClick = { vm.updateCooldown(settings.cooldownEnabled, (settings.cooldownHours - 1).coerceAtLeast(1)) }) { Text("-") }
                TextButton(onClick = { vm.updateCooldown(settings.cooldownEnabled, settings.cooldownHours + 1) }) { Text("+") }
            }
            SwitchRow("야간 발송 차단", settings.nightBlockEnabled) {
                vm.updateNightBlock(it, settings.nightStartHour, settings.nightStartMinute, settings.nightEndHour, settings.nightEndMinute)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "야간 ${hhmm(settings.nightStartHour, settings.nightStartMinute)} ~ ${hhmm(settings.nightEndHour, settings.nightEndMinute)}",
                    color = HubOem.TextSecondary,
                    modifier = Modifier.weight(1f)
                )
                // Start time first, then end time; the window is saved once both are chosen.
                TextButton(onClick = {
                    TimePickerDialog(context, { _, sH, sM ->
                        TimePickerDialog(context, { _, eH, eM ->
                            vm.updateNightBlock(settings.nightBlockEnabled, sH, sM, eH, eM)
                        }, settings.nightEndHour, settings.nightEndMinute, true).apply { setTitle("종료 시간") }.show()
                    }, settings.nightStartHour, settings.nightStartMinute, true).apply { setTitle("시작 시간") }.show()
                }, content = changeTimeButtonContent)
            }
            SwitchRow("주말 발송 차단", settings.weekendBlockEnabled) { vm.updateWeekendBlock(it) }
        }

        SectionCard("배터리 최적화") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("백그라운드 발송이 멈추지 않도록 배터리 최적화를 해제하세요.", color = HubOem.TextSecondary, modifier = Modifier.weight(1f))
                OutlinedButton(onClick = { showBattery = true }, content = guideButtonContent)
            }
        }
    }

    if (showLibrary) {
        TemplateLibrarySheet(vm, onApplyText = setDraft, onDismiss = { showLibrary = false })
    }

    suggestions?.let { variants ->
        var selected by remember(variants) { mutableIntStateOf(0) }
        AlertDialog(
            onDismissRequest = { suggestions = null },
            title = aiSuggestionTitle,
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    variants.forEachIndexed { i, v ->
                        Row(Modifier.fillMaxWidth().clickable { selected = i }, verticalAlignment = Alignment.Top) {
                            RadioButton(selected = selected == i, onClick = { selected = i })
                            Column {
                                if (v.label.isNotBlank()) Text(v.label, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                                Text(v.text, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            },
            confirmButton = {
                Button(onClick = {
                    setDraft(variants[selected].text)
                    suggestions = null
                }, content = applySuggestionButtonContent)
            },
            dismissButton = { TextButton(onClick = { suggestions = null }, content = closeButtonContent) }
        )
    }

    saveTitle?.let { title ->
        AlertDialog(
            onDismissRequest = { saveTitle = null },
            title = saveToLibraryTitle,
            text = {
                OutlinedTextField(value = title, onValueChange = { saveTitle = it }, label = titleLabel, singleLine = true)
            },
            confirmButton = {
                Button(enabled = title.isNotBlank(), onClick = {
                    val body = draft
                    saveTitle = null
                    vm.saveMyTemplate(title.trim(), body) { ok, msg ->
                        toast(context, msg.ifBlank { if (ok) "내 문자에 저장되었습니다." else "저장하지 못했습니다." })
                    }
                }, content = saveButtonContent)
            },
            dismissButton = { TextButton(onClick = { saveTitle = null }, content = cancelButtonContent) }
        )
    }

    if (showBattery) {
        AlertDialog(
            onDismissRequest = { showBattery = false },
            title = batteryOptimizationTitle,
            text = batteryOptimizationMessage,
            confirmButton = {
                Button(onClick = {
                    showBattery = false
                    val request = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
                    try {
                        context.startActivity(request)
                    } catch (e: Exception) {
                        context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                    }
                }, content = openSettingsButtonContent)
            },
            dismissButton = { TextButton(onClick = { showBattery = false }, content = laterButtonContent) }
        )
    }
}
