/*
 * Shows a four-step onboarding walkthrough in Compose. One remembered index selects a page from a
 * fixed list, and the whole screen is redrawn from that page. Each page supplies a badge, title,
 * subtitle, icon, accent colour and three highlight cards. The accent colour tints the step
 * indicator, the main button and the header icon, so all three change together. The bottom bar
 * moves the index back and forth and calls the caller's onFinish on the last page, while the top
 * bar can call it at any time. Only the page flagged as the web dashboard page adds a panel that
 * copies the dashboard address or opens it in a browser.
 */
package com.example.autocallbackapp.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.MarkChatUnread
import androidx.compose.material.icons.filled.PhoneCallback
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** PC 웹 대시보드 접속 주소 — 4단계 가이드에서 사용 */
private const val WEB_DASHBOARD_URL = "https://dashboard.example/app"
/** 기능별 상세 사용 가이드 페이지 (웹) */
private const val WEB_GUIDE_URL = "https://dashboard.example/guide"

/**
 * username appears only in the first page's title, and onFinish is the only way control leaves
 * this screen. This composable never calls onFinish during composition, only from click handlers,
 * so the caller decides what happens next, such as navigating away.
 */
@Composable
fun OnboardingGuideScreen(
    username: String,
    onFinish: () -> Unit
) {
    // Keyed on username, so the list is rebuilt if the name changes but not on ordinary
    // recompositions. pageIndex is not reset by that rebuild, which is harmless because the list
    // always has exactly four entries.
    val pages = remember(username) {
        listOf(
            OnboardingPage(
                badge = "STEP 1 / 4 · 가입 완료",
                title = "${username}님, 환영합니다!\n무료 체험 20건이 지급되었어요",
                subtitle = "설치 즉시 자동 콜백 문자를 바로 테스트해 볼 수 있습니다.",
                icon = Icons.Default.CardGiftcard,
                accentColor = Color(0xFF2563EB),
                highlights = listOf(
                    GuideHighlight(
                        title = "가입 보너스 20건 즉시 제공",
                        description = "별도 결제나 카드 등록 없이 지금 바로 자동 콜백 문자를 발송해 보세요."
                    ),
                    GuideHighlight(
                        title = "무료 충전 (최대 20건 보유 · 하루 2회)",
                        description = "잔여 건수가 줄어들면 광고 1회당 +5건씩(일 최대 2회) 충전할 수 있으며, 3건·1건 남거나 소진되면 알림으로 알려드려요."
                    ),
                    GuideHighlight(
                        title = "필요할 때 Pro 무제한 업그레이드",
                        description = "발송량이 많아지면 월 5,900원(1년 49,900원)으로 광고 없이 무제한(통신사 정책 범위 내) 이용할 수 있습니다."
                    )
                )
            ),
            OnboardingPage(
                badge = "STEP 2 / 4 · 자동 콜백 설정",
                title = "통화 종료·부재중 시\n30초 만에 자동 문자 발송",
                subtitle = "한 번만 설정해 두면 바쁜 업무 중에도 고객에게 명함과 안내 문자를 놓치지 않고 보냅니다.",
                icon = Icons.Default.PhoneCallback,
                accentColor = Color(0xFF059669),
                highlights = listOf(
                    GuideHighlight(
                        title = "콜백 탭에서 상황별 문구·예시 206종 활용",
                        description = "하단 '콜백' 탭에서 수신/발신/부재중 문구와 명함 이미지를 설정하고, [예시 문구·사진]으로 206종 무료 문구·일러스트를 바로 적용하세요."
                    ),
                    GuideHighlight(
                        title = "스팸·중복 발송 자동 보호",
                        description = "같은 번호 24시간 재발송 방지, 야간·주말 차단, 주소록·대표번호 제외, 제외 번호 관리를 한곳에서 설정합니다."
                    ),
                    GuideHighlight(
                        title = "발신·부재중 스위치도 탭 안에서 바로!",
                        description = "발신 종료·부재중 문구 탭 바로 안에서 발송 ON/OFF를 직관적으로 켜고 끌 수 있습니다."
                    )
                )
            ),
            OnboardingPage(
                badge = "STEP 3 / 4 · 수신 연동 & 권한",
                title = "고객 답장 문자와 알림도\n한곳에서 모아보세요",
                subtitle = "필수 권한을 허용하면 콜백 발송부터 고객 회신 확인까지 끊김 없이 동작합니다.",
                icon = Icons.Default.MarkChatUnread,
                accentColor = Color(0xFFD97706),
                highlights = listOf(
                    GuideHighlight(
                        title = "배터리·알림 권한 간편 점검",
                        description = "하단 '설정' 탭에서 배터리 최적화 해제 안내와 알림 접근 권한을 언제든 쉽게 확인하고 켤 수 있습니다."
                    ),
                    GuideHighlight(
                        title = "PC 웹 연동 & 수신 앱 선택",
                        description = "설정 탭의 'PC 웹 연동'에서 PC로 보낼 수신 앱(문자·카카오톡 등)을 선택하면 고객 회신이 자동 정리됩니다."
                    ),
                    GuideHighlight(
                        title = "실시간 수신 문자·전송 이력 확인",
                        description = "하단 '수신 문자'·'전송 이력' 탭에서 고객 답장 1탭 회신과 발송 결과를 바로 확인할 수 있습니다."
                    )
                )
            ),
            OnboardingPage(
                badge = "STEP 4 / 4 · PC 웹 대시보드 연동",
                title = "PC 웹에서도 더 강력한\n기능을 함께 쓸 수 있어요!",
                subtitle = "방금 가입한 아이디·비밀번호 그대로 PC 브라우저에서 로그인하면 스마트폰과 실시간 연동됩니다.",
                icon = Icons.Default.Computer,
                accentColor = Color(0xFF7C3AED),
                isWebDashboardPage = true,
                highlights = listOf(
                    GuideHighlight(
                        title = "🎲 내편S 독점 · 1:1 정성 분산 발송 (선택)",
                        description = "AI 6종 말투 랜덤 + 카테고리 사진 6종 랜덤 + 수신자 순서·간격 랜덤으로 지인끼리 비교해도 1:1 문자처럼 전달합니다."
                    ),
                    GuideHighlight(
                        title = "📚 설날·추석·성탄·경조사 무료 206종 보관함",
                        description = "단문 60 · 장문 60 · 개성 있는 일러스트 사진 60종 + 업무 콜백 26종을 클릭 한 번에 바로 적용하세요."
                    ),
                    GuideHighlight(
                        title = "📊 엑셀/CSV 대량 예약 & 실시간 회신 확인",
                        description = "고객 명단을 엑셀로 올려 안전 한도에 맞춰 예약 발송하고, 고객 답장을 PC 큰 화면에서 실시간 확인합니다."
                    )
                )
            )
        )
    }

    // The single piece of mutable screen state. It starts at 0 and only the next and previous
    // handlers change it. The next handler stops advancing at lastIndex and the previous button is
    // shown only above 0, so the index stays within 0..3.
    var pageIndex by remember { mutableIntStateOf(0) }
    // Indexing is unchecked, so any change that lets pageIndex leave the list's range would throw
    // here on the next recomposition.
    val page = pages[pageIndex]
    // With four pages lastIndex is 3, so this is true only on the fourth step. It switches both
    // the main button's label and its click behaviour.
    val isLastPage = pageIndex == pages.lastIndex
    // Read during composition so the clipboard and browser handlers below can be remembered
    // against it.
    val context = LocalContext.current

    // On the last page the main button finishes the guide, otherwise it advances
    val onNextClick = remember(isLastPage, onFinish) { { if (isLastPage) onFinish() else pageIndex += 1 } }
    // Has no remember keys, unlike the next-click handler, which is re-created whenever isLastPage
    // or onFinish changes so that its captured branch stays current. This one only decrements
    // through the pageIndex delegate, which writes to the same remembered state holder, so one
    // instance stays correct for the screen's lifetime.
    val onPrevClick = remember { { pageIndex -= 1 } }

    // Scaffold supplies innerPadding from the heights of the top and bottom bars. The scrolling
    // content applies it, so text is not hidden behind the fixed button area.
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 20.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "사용 가이드",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                // Calls onFinish directly from any step, ending the guide without visiting the
                // remaining pages.
                TextButton(onClick = onFinish, content = OnboardingGuideScreenSingletons.skipButtonText)
            }
        },
        bottomBar = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Step indicator: one pill per page, drawn from pages.indices so it follows the
                // list length.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The current step is drawn 24dp wide in the page accent colour and the others
                    // 8dp in outlineVariant. On step 2, for example, the second pill is the long
                    // coloured one.
                    pages.indices.forEach { index ->
                        Box(
                            modifier = Modifier
                                .padding(horizontal = 4.dp)
                                .height(8.dp)
                                .width(if (index == pageIndex) 24.dp else 8.dp)
                                .clip(CircleShape)
                                .background(
                                    if (index == pageIndex) page.accentColor
                                    else MaterialTheme.colorScheme.outlineVariant
                                )
                        )
                    }
                }
                // Navigation row. The weights below decide how the width is split between the
                // previous and next buttons.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Hidden on the first page, so the index cannot be decremented below 0 from
                    // here.
                    if (pageIndex > 0) {
                        OutlinedButton(
                            onClick = onPrevClick,
                            modifier = Modifier
                                .weight(1f)
                                .height(50.dp),
                            shape = RoundedCornerShape(12.dp),
                            content = OnboardingGuideScreenSingletons.previousButtonText
                        )
                    }
                    // Takes all of the row's width on step 1 (weight 1 alone). Later it has weight
                    // 2 against the previous button's 1, so it gets two thirds of the width left
                    // after the 10dp gap.
                    Button(
                        onClick = onNextClick,
                        modifier = Modifier
                            .weight(if (pageIndex > 0) 2f else 1f)
                            .height(50.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = page.accentColor)
                    ) {
                        // The same button finishes on the last page, so its label changes together
                        // with what onNextClick does.
                        Text(
                            if (isLastPage) "내편S 시작하기" else "다음",
                            fontWeight = FontWeight.Bold,
                            fontSize = 15.sp
                        )
                    }
                }
            }
        }
    ) { innerPadding ->
        val onCopyClick = remember(context) {
            {
                // Recreated only when the context changes. Each tap copies the address as plain
                // text with a visible label and then confirms it with a short toast.
                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Replaces whatever was on the primary clip. The label string is a description
                // only, and the pasted text is WEB_DASHBOARD_URL itself.
                cm.setPrimaryClip(ClipData.newPlainText("웹 대시보드 주소", WEB_DASHBOARD_URL))
                // The toast repeats the exact copied address, so the user can check it without
                // pasting.
                Toast.makeText(context, "웹 주소($WEB_DASHBOARD_URL)가 복사되었습니다.", Toast.LENGTH_SHORT)
                    .show()
            }
        }
        val onOpenDashboardClick = remember(context) {
            {
                // runCatching absorbs any exception from startActivity, for example when no app
                // can handle the VIEW intent. The result is discarded, so a failed tap does
                // nothing and shows no message.
                runCatching {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(WEB_DASHBOARD_URL))
                    )
                }
                // Returning Unit explicitly keeps the lambda typed as () -> Unit, which the
                // button's onClick parameter requires.
                Unit
            }
        }

        // innerPadding is applied before verticalScroll so the scrolling area sits between the
        // bars. The inner horizontal padding is applied inside the scroll so it scrolls with the
        // content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Header: a tinted square holding the page icon, next to the step badge. Both use the
            // page accent colour at low alpha for their backgrounds.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(page.accentColor.copy(alpha = 0.14f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = page.icon,
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = page.accentColor
                    )
                }
                // The badge text, such as the STEP 1 / 4 label, comes straight from the page data.
                // It is not derived from pageIndex, so the two must be kept in agreement by hand.
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = page.accentColor.copy(alpha = 0.12f)
                ) {
                    Text(
                        text = page.badge,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                        color = page.accentColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            Text(
                text = page.title,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                lineHeight = 32.sp
            )
            Text(
                text = page.subtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                lineHeight = 21.sp
            )

            Spacer(Modifier.height(2.dp))

            // One card per highlight. Each current page defines three, and an empty list would
            // simply draw no cards.
            page.highlights.forEach { item ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(
                            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
                        )
                        .border(
                            width = 1.dp,
                            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f),
                            shape = RoundedCornerShape(14.dp)
                        )
                        .padding(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The icon choice follows isWebDashboardPage: AutoAwesome on the dashboard
                    // step and CheckCircle everywhere else.
                    Icon(
                        if (page.isWebDashboardPage) Icons.Default.AutoAwesome else Icons.Default.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier
                            .padding(top = 2.dp)
                            .size(20.dp),
                        tint = page.accentColor
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            text = item.title,
                            fontWeight = FontWeight.Bold,
                            fontSize = 14.5.sp,
                            color = MaterialTheme.colorScheme.onSurface
                        )
                        Text(
                            text = item.description,
                            fontSize = 13.sp,
                            lineHeight = 19.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }

            // Only the page with isWebDashboardPage set, currently the fourth, shows the address
            // panel and its two actions.
            if (page.isWebDashboardPage) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(page.accentColor.copy(alpha = 0.09f))
                        .border(
                            width = 1.dp,
                            color = page.accentColor.copy(alpha = 0.35f),
                            shape = RoundedCornerShape(14.dp)
                        )
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text(
                        text = "PC 웹 대시보드 접속 주소",
                        fontSize = 13.sp,
                        color = page.accentColor,
                        fontWeight = FontWeight.Bold
                    )
                    // Shows the same constant that the copy and open handlers use, so the
                    // displayed, copied and opened addresses cannot differ.
                    Text(
                        text = WEB_DASHBOARD_URL,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Copies the address through onCopyClick, which also confirms with a
                        // toast.
                        OutlinedButton(
                            onClick = onCopyClick,
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(10.dp),
                            content = OnboardingGuideScreenSingletons.copyAddressButtonContent
                        )
                        // Opens the address through onOpenDashboardClick, which ignores failures
                        // silently.
                        Button(
                            onClick = onOpenDashboardClick,
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = page.accentColor),
                            content = OnboardingGuideScreenSingletons.openWebButtonContent
                        )
                    }
                }
            }

            // Extra space at the end so the last card or panel does not sit against the bottom bar
            // when scrolled fully down.
            Spacer(Modifier.height(12.dp))
        }
    }
}
