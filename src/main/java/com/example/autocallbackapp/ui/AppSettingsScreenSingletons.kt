/*
 * Holds fixed Compose content for the app settings screen as object-level lambdas that capture
 * nothing, so every caller shares one instance. Lambdas with a RowScope receiver fit only slots
 * whose content is laid out in a row, while the plain ones fit any composable slot. All text is
 * static Korean wording, and the only theme values read are colour and typography.
 */
package com.example.autocallbackapp.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the app settings screen
object AppSettingsScreenSingletons {

    // helper for SMS PC sync description
    internal val pcWebSyncDescription: @Composable () -> Unit = {
        Text(
            "PC 웹(sms.example)에서 작성한 예약·단체 문자를 이 휴대폰으로 자동 발송하고, 받은 문자를 PC에서 확인합니다.",
            modifier = Modifier.padding(
                horizontal = 10.dp,
                vertical = 8.dp,
            ),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    /**
     * The icon has a null content description, so accessibility services announce only the "select
     * app" label, and the 4 dp spacer keeps that label apart from the 16 dp icon.
     */
    internal val selectAppsButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Apps, null, modifier = Modifier
                .size(16.dp),
        )

        Spacer(modifier = Modifier.width(4.dp))

        Text("앱 선택")
    }

    /**
     * This is the bold "log out" title, while the RowScope lambda below is the plain "log out"
     * action label.
     */
    internal val logoutDialogTitle: @Composable () -> Unit = {
        Text("로그아웃", fontWeight = FontWeight.Bold)
    }

    internal val logoutButtonText: @Composable RowScope.() -> Unit = {
        Text("로그아웃")
    }

    internal val logoutCancelButtonText: @Composable RowScope.() -> Unit = {
        Text("취소")
    }

    /**
     * The "delete account" title uses the theme's error colour to mark the action as destructive.
     */
    internal val deleteAccountDialogTitle: @Composable () -> Unit = {
        Text(
            "회원 탈퇴",
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.error,
        )
    }

    /**
     * This label tells the user the extra reason is optional and capped at 200 characters.
     */
    internal val deleteReasonDetailLabel: @Composable () -> Unit = {
        Text("기타 사유 입력 (선택 · 최대 200자)")
    }

    internal val deleteReasonDetailPlaceholder: @Composable () -> Unit = {
        Text("서비스 개선에 참고할 의견을 남겨주세요.")
    }

    /**
     * This uses the same "cancel" text as the other two cancel lambdas, but each is a separate
     * instance.
     */
    internal val deleteAccountCancelButtonText: @Composable RowScope.() -> Unit = {
        Text("취소")
    }

    /**
     * This placeholder asks the user to search for apps by name and gives example app names.
     */
    internal val appSearchPlaceholder: @Composable () -> Unit = {
        Text("앱 이름 검색 (예: 메시지, 카카오톡)")
    }

    /**
     * This is the "save" action label, a row-scoped lambda like the "cancel" label that follows.
     */
    internal val appPickerSaveButtonText: @Composable RowScope.() -> Unit = {
        Text("저장")
    }

    internal val appPickerCancelButtonText: @Composable RowScope.() -> Unit = {
        Text("취소")
    }
}
