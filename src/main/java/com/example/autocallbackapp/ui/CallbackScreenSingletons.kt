/*
 * Holds fixed Compose content for the callback screen: button labels, icon-plus-text rows, dialog
 * titles and a battery guidance message, mostly in Korean. Each is a top-level lambda value,
 * created once and reused wherever the screen passes it into a slot. Values typed RowScope.() ->
 * Unit fit Material3 button content slots, which lay children out in a row. Values typed () ->
 * Unit fit title, text, label, placeholder or icon slots.
 */
package com.example.autocallbackapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.BookmarkAdd
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LibraryBooks
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The text asks the user to lift the battery-saving limit so callback messages after a call are
 * sent reliably in the background. It then gives the path to the app's battery setting, choosing
 * the unrestricted option. The double newline splits it into two paragraphs.
 */
internal val batteryOptimizationMessage: @Composable () -> Unit = {
    Text(
        text = "통화 종료 후 자동 콜백 문자가 백그라운드에서 안정적으로 발송되려면 배터리 절전 제한을 해제하는 것이 좋습니다.\n\n아래 [설정으로 이동]을 누른 뒤\n앱 정보 → 배터리 → '제한 없음'을 선택해 주세요."
    )
}

/**
 * The icon has a null content description because the text beside it already names the button for
 * screen readers. A 16dp icon and a 6dp gap keep it compact next to labelLarge text.
 */
internal val examplesButtonContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Default.LibraryBooks, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = "예시 문구·사진", style = MaterialTheme.typography.labelLarge)
}

internal val changeTimeButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "시간 변경")
}

internal val laterButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "나중에")
}

internal val openSettingsButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "설정으로 이동")
}

/**
 * This icon has no text beside it, so its content description is the only label screen readers
 * get. The white tint is fixed, so it shows only on a dark or coloured backdrop.
 */
internal val deleteIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "삭제",
        tint = Color.White,
    )
}

internal val titleLabel: @Composable () -> Unit = {
    Text(text = "제목")
}

internal val batteryOptimizationTitle: @Composable () -> Unit = {
    Text(
        text = "배터리 최적화 해제 안내",
        fontWeight = FontWeight.Bold,
    )
}

internal val aiSuggestionTitle: @Composable () -> Unit = {
    Text(
        text = "✨ 스마트 AI 추천 문구",
        fontWeight = FontWeight.Bold,
    )
}

internal val closeButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "닫기")
}

internal val applySuggestionButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "이 문구 적용")
}

internal val saveButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "저장")
}

internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "취소")
}

internal val saveToLibraryTitle: @Composable () -> Unit = {
    Text(
        text = "내 문자 보관함에 저장",
        fontWeight = FontWeight.Bold,
    )
}

internal val addButtonContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Default.Add, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(4.dp))
    Text(text = "추가")
}

/**
 * The icon keeps Material3's default size, larger than the other button icons. With bold
 * titleMedium text, this makes the button stand out as the main action.
 */
internal val saveAllButtonContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Default.Save, contentDescription = null)
    Spacer(modifier = Modifier.width(8.dp))
    Text(
        text = "저장하기",
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
}

/**
 * Only a format hint shown in an empty field; it is never the field's value.
 */
internal val phoneNumberPlaceholder: @Composable () -> Unit = {
    Text(text = "010-1234-5678")
}

/**
 * maxLines = 1 keeps the label on one line in a narrow row.
 */
internal val saveMyMessageButtonContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Default.BookmarkAdd, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(4.dp))
    Text(text = "내 문자 저장", maxLines = 1)
}

/**
 * Uses the same Close icon as deleteIcon but has its own description and no fixed tint, so it
 * takes the surrounding content color.
 */
internal val unexcludeIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "제외 해제",
        modifier = Modifier.size(16.dp),
    )
}

internal val guideButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "안내")
}

internal val addPhotoButtonContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Default.AddPhotoAlternate, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = "사진 추가")
}
