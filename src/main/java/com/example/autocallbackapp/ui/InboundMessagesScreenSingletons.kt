/*
 * Stores each composable body of the inbound messages screen once, as a val in an object, so the
 * screen can pass the same lambda into component slots. The unscoped lambdas are search-field and
 * toolbar pieces. The RowScope lambdas are button bodies laid out in a row. Nothing here holds
 * state or depends on call order.
 */
package com.example.autocallbackapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Shared composable contents (icons, labels, button bodies) used by the inbound messages screen.
 */
public object InboundMessagesScreenSingletons {
  /**
   * The text lists the fields a search matches: sender number, customer name, message text and
   * device name.
   */
  internal val searchPlaceholder:
      @Composable
      () -> Unit =
    @Composable
    {
      Text("발신번호, 고객명, 문자내용, 단말명 검색")
    }

  internal val clearSearchIcon:
      @Composable
      () -> Unit =
    @Composable
    {
      // The content description gives screen readers a label for the clear-search action, because
      // the icon has no visible text.
      Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = "검색어 지우기"
      )
    }

  internal val allDevicesLabel:
      @Composable
      () -> Unit =
    @Composable
    {
      Text("전체 단말")
    }

  internal val markAllReadIcon:
      @Composable
      () -> Unit =
    @Composable
    {
      Icon(imageVector = Icons.Filled.DoneAll, contentDescription = "모두 읽음")
    }

  internal val refreshIcon:
      @Composable
      () -> Unit =
    @Composable
    {
      Icon(imageVector = Icons.Filled.Refresh, contentDescription = "새로고침")
    }

  internal val searchIcon:
      @Composable
      () -> Unit =
    @Composable
    {
      // A null contentDescription makes accessibility services treat the icon as decorative.
      Icon(imageVector = Icons.Filled.Search, contentDescription = null)
    }

  internal val resetFiltersLabel:
      @Composable
      () -> Unit =
    @Composable
    {
      Text("필터 초기화")
    }

  internal val replyButtonText:
      @Composable
      RowScope.() -> Unit =
    @Composable
    {
      // FontWeight.Bold overrides the weight from labelSmall for this label only, while the other
      // labelSmall settings still apply.
      Text(text = "답장", style = MaterialTheme.typography.labelSmall,
          fontWeight = FontWeight.Bold)
    }

  internal val retryButtonText:
      @Composable
      RowScope.() -> Unit =
    @Composable
    {
      Text("다시 시도")
    }

  internal val openHubSettingsButtonContent:
      @Composable
      RowScope.() -> Unit =
    @Composable
    {
      // The 18dp icon, the 6dp spacer and the label sit side by side because RowScope places them
      // in a row.
      Icon(
        imageVector = Icons.Filled.Settings,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
      )
      Spacer(modifier = Modifier.width(6.dp))
      Text("PC 웹 연동 설정하기")
    }
}
