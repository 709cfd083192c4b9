/*
 * Holds shared composable lambdas for navigation and dialog UI: Korean text labels, Material
 * icons, a bold error-coloured title and a padded update warning. Lambdas with a RowScope receiver
 * fit slots whose content runs in a Row, such as button content; the BoxScope one fits Box
 * content; plain ones fit ordinary composable parameters. As top-level vals, each lambda is
 * created once and reused on every recomposition.
 */
package com.example.autocallbackapp

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.PhoneCallback
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal val confirmButtonLabel: @Composable RowScope.() -> Unit = { Text("확인") }

/**
 * Colour and weight are read from MaterialTheme during composition, so the title follows the
 * active theme's error colour.
 */
internal val accountStatusTitle: @Composable () -> Unit = {
    Text("계정 상태 안내", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
}

/**
 * A null content description means accessibility services treat the icon as decorative.
 */
internal val phoneCallbackIcon: @Composable () -> Unit = { Icon(Icons.Default.PhoneCallback, null) }

internal val callbackLabel: @Composable () -> Unit = { Text("콜백") }

/**
 * Unlike the other icons, this one has a BoxScope receiver, so it can only be passed where content
 * runs inside a Box.
 */
internal val inboxIcon: @Composable BoxScope.() -> Unit = { Icon(Icons.Default.Inbox, null) }

internal val receivedMessagesLabel: @Composable () -> Unit = { Text("수신 문자") }

internal val historyIcon: @Composable () -> Unit = { Icon(Icons.Default.History, null) }

internal val sentHistoryLabel: @Composable () -> Unit = { Text("전송 이력") }

internal val settingsIcon: @Composable () -> Unit = { Icon(Icons.Default.Settings, null) }

internal val settingsLabel: @Composable () -> Unit = { Text("설정") }

/**
 * The notice says a mandatory update is required and the app cannot be used until it finishes; it
 * has 10.dp padding on every side.
 */
internal val updateRequiredNotice: @Composable () -> Unit = {
    Text(
        "안정적인 서비스 이용을 위해 필수 업데이트가 필요합니다. 업데이트 완료 전에는 앱을 사용하실 수 없습니다.",
        modifier = Modifier.padding(10.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.error,
        fontWeight = FontWeight.SemiBold
    )
}

internal val downloadInstallLabel: @Composable RowScope.() -> Unit = { Text("지금 다운로드 및 설치") }

internal val confirmTextButtonLabel: @Composable RowScope.() -> Unit = { Text("확인") }

internal val laterLabel: @Composable RowScope.() -> Unit = { Text("나중에") }
