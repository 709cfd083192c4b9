package com.example.autocallbackapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared composable lambdas used by the template library sheet. */
internal object TemplateLibrarySheetSingletons {
    /** Close button icon. */
    val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "닫기")
    }

    /** Single-line search hint text. */
    val searchHint: @Composable () -> Unit = {
        Text("검색어 (예: 감사, 부재중, 명절, 부동산)", maxLines = 1)
    }

    /** Search icon shown inside a button. */
    val searchIcon: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Search, "검색", Modifier.size(18.dp))
    }

    /** Delete icon tinted with the error color. */
    val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Default.DeleteOutline, "삭제", Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error)
    }

    /** Label of the button that applies photo and text together. */
    val applyPhotoAndTextButtonText: @Composable RowScope.() -> Unit = {
        Text("사진+문구 함께 적용")
    }

    /** Label of the text button that attaches only the photo. */
    val applyPhotoOnlyButtonText: @Composable RowScope.() -> Unit = {
        Text("사진만 첨부")
    }

    /** Label of the cancel text button. */
    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("취소")
    }
}
