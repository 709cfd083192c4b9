/*
 * Shows the user's plan and credit status as a card, and offers a Pro upgrade dialog.
 * PlanCreditCard reads settings, credit and ad-loading state from MainViewModel as Compose state.
 * It uses them to choose between a Pro summary and a free-plan view with a rewarded-ad button.
 * ProInfoDialog lists the purchasable plans from ONE_STORE_PRO_PLANS only when
 * OneStoreBillingBridge.isSupported is true and a view model was passed; otherwise it shows static
 * text. Both flows set a loading flag before starting a callback-driven action, and every callback
 * path clears that flag again.
 */
package com.example.autocallbackapp.ui

import android.app.Activity
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.autocallbackapp.service.AdMobRewardManager
import com.example.autocallbackapp.service.OneStoreBillingBridge
import com.example.autocallbackapp.ui.theme.HubOem

/**
 * Plans shown in the dialog, in this order, each holding a product id, a title, a price label and
 * an optional badge. The first entry passes no badge, and a blank badge renders no line.
 * ProInfoDialog preselects "naepyeons_pro_12m", so that id must stay in this list or no row will
 * appear selected while the purchase still uses it.
 */
private val ONE_STORE_PRO_PLANS = listOf(
    OneStoreProPlanOption("naepyeons_pro_1m", "1개월 이용권", "5,900원"),
    OneStoreProPlanOption("naepyeons_pro_3m", "3개월 이용권", "16,500원", "7% 할인"),
    OneStoreProPlanOption("naepyeons_pro_6m", "6개월 이용권", "29,900원", "16% 할인"),
    OneStoreProPlanOption("naepyeons_pro_12m", "12개월 이용권", "49,900원", "30% 할인 · 추천"),
)

/**
 * Renders the credit card. It asks the view model to refresh credit whenever the auth token
 * changes, and it enables the ad button only when an ad can actually add credits.
 */
@Composable
fun PlanCreditCard(
    viewModel: MainViewModel,
    onOpenProInfo: () -> Unit
) {
    val context = LocalContext.current
    // Collecting these flows recomposes the card whenever the view model publishes new settings,
    // credit or loading values.
    val settings by viewModel.settingsState.collectAsState()
    val credit by viewModel.creditState.collectAsState()
    val adLoading by viewModel.isAdLoading.collectAsState()

    // Keyed on the token, so the effect runs on first composition and again each time the token
    // value changes. A blank token skips the refresh, so credit is not requested before a token
    // exists.
    LaunchedEffect(settings.hubAuthToken) {
        if (settings.hubAuthToken.isNotBlank()) {
            viewModel.refreshCreditStatus()
        }
    }

    // Pro users are never treated as full. For a free user with 10 credits and a maximum of 10,
    // the result is true, and the ad button is disabled.
    val isCreditFull = !credit.isPro && credit.credits >= credit.maxCredits
    // All four conditions must hold. Because adLoading is part of the check, the button disables
    // itself while an ad is loading, which prevents a second loadAndShow call.
    val canWatchAd =
        !adLoading &&
            !credit.isPro &&
            credit.remainingAdsToday > 0 &&
            !isCreditFull
    // A negative nextAdGain is clamped to 0, which falls through to the default label below.
    val nextAdGain = credit.nextAdGain.coerceAtLeast(0)

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (credit.isPro) {
                // A fixed container color is used for Pro; free users get the theme's
                // primaryContainer.
                HubOem.BlueDark
            } else {
                MaterialTheme.colorScheme.primaryContainer
            }
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Default.WorkspacePremium,
                        contentDescription = null,
                        tint = if (credit.isPro) Color(0xFFFBBF24) else MaterialTheme.colorScheme.primary
                    )
                    Text(
                        text = if (credit.isPro) "Pro 요금제 이용 중" else "무료 요금제 · 잔여 건수",
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                        color = if (credit.isPro) Color.White else MaterialTheme.colorScheme.onSurface
                    )
                }
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = if (credit.isPro) HubOem.Green else MaterialTheme.colorScheme.primary
                ) {
                    // Pro shows a fixed unlimited label; free users see "credits / maxCredits",
                    // for example "3 / 10".
                    Text(
                        text = if (credit.isPro) {
                            "무제한"
                        } else {
                            "${credit.credits} / ${credit.maxCredits}건"
                        },
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            }

            if (credit.isPro) {
                // Keeps at most the first ten characters of the expiry string. An empty string
                // stays empty, which routes the text below to the fallback branches.
                val expires = credit.proExpiresAt.take(10)
                val contractText = if (credit.proContractMonths > 0) {
                    "${credit.proContractMonths}개월 계약 · "
                } else {
                    ""
                }
                // Three cases. Known days and a known expiry give a countdown, for example D-12
                // with the date, the contract text and the device limit. A negative day count with
                // a known expiry shows only the expiry date. No expiry at all shows an
                // indefinite-Pro line. The contract text is empty when proContractMonths is 0 or
                // less.
                val remainingText =
                    if (credit.proRemainingDays >= 0 && expires.isNotBlank()) {
                        "남은 기간: D-${credit.proRemainingDays}일 (~$expires 만료) · " +
                            contractText +
                            "최대 ${credit.maxDevices}대"
                    } else if (expires.isNotBlank()) {
                        "만료일: $expires · ${contractText}최대 ${credit.maxDevices}대"
                    } else {
                        "무기한 Pro · 최대 ${credit.maxDevices}대 연결 가능"
                    }
                Text(
                    text = remainingText,
                    color = Color(0xFFFDE68A),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium
                )
                Text(
                    text =
                        "광고 없이 발송량 무제한(통신사 정책 범위 내) 및 " +
                            "PC 웹 대량 예약·스마트 AI 문구 다듬기를 이용할 수 있습니다.",
                    color = Color(0xFFE0E7FF),
                    style = MaterialTheme.typography.bodySmall
                )
            } else {
                // When full, this explains that credits must drop before an ad can recharge them.
                // Otherwise it shows today's ad count against the daily limit, the reward per ad
                // and the holding cap.
                val adText =
                    if (isCreditFull) {
                        "무료 최대 보유 한도(${credit.maxCredits}건)를 보유 중입니다. " +
                            "발송 후 건수가 줄어들면 광고 시청으로 다시 충전할 수 있습니다."
                    } else {
                        "오늘 무료 광고 충전: ${credit.adRewardCountToday} / ${credit.maxDailyAds}회 " +
                            "(1회 +${credit.rewardPerAd}건 · 최대 ${credit.maxCredits}건 보유)"
                    }
                Text(
                    text = adText,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The ad flow needs an Activity. If the composition context is not one, a
                    // toast is shown and the handler returns before the loading flag is set, so
                    // the button does not get stuck in its loading state.
                    Button(
                        onClick = {
                            val activity = context as? Activity
                            if (activity == null) {
                                Toast.makeText(
                                    context,
                                    "광고 화면을 열 수 없습니다.",
                                    Toast.LENGTH_SHORT
                                ).show()
                                return@Button
                            }
                            viewModel.setAdLoading(true)
                            AdMobRewardManager.loadAndShow(
                                activity = activity,
                                onReward = {
                                    viewModel.setAdLoading(false)
                                    viewModel.claimAdReward { _, msg ->
                                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                                    }
                                },
                                onLoadFailed = { msg ->
                                    viewModel.setAdLoading(false)
                                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                                },
                                onNotRewarded = {
                                    viewModel.setAdLoading(false)
                                    Toast.makeText(
                                        context,
                                        "광고를 끝까지 시청해야 충전됩니다.",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            )
                        },
                        enabled = canWatchAd,
                        modifier = Modifier.weight(1.45f),
                        shape = RoundedCornerShape(10.dp)
                    ) {
                        // While loading, a small spinner and waiting text replace the icon and
                        // label.
                        if (adLoading) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                strokeWidth = 2.dp,
                                color = Color.White
                            )
                            Spacer(Modifier.width(6.dp))
                            Text("광고 준비 중...")
                        } else {
                            Icon(
                                Icons.Default.PlayCircle,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp)
                            )
                            Spacer(Modifier.width(6.dp))
                            // Order matters: full, then out of ads today, then a partial fill. For
                            // example, with rewardPerAd 3 and nextAdGain 2, "+2" is shown because
                            // 1 until 3 covers 1 and 2. With nextAdGain 0 or 3 or more, the full
                            // "+3" is shown.
                            Text(
                                when {
                                    isCreditFull ->
                                        "최대 ${credit.maxCredits}건 보유 중"
                                    credit.remainingAdsToday <= 0 ->
                                        "오늘 충전 완료"
                                    nextAdGain in 1 until credit.rewardPerAd ->
                                        "광고 보고 +${nextAdGain}건 채움"
                                    else ->
                                        "광고 보고 +${credit.rewardPerAd}건"
                                },
                                maxLines = 1
                            )
                        }
                    }

                    // The card only calls back here; it does not open the dialog itself.
                    OutlinedButton(
                        onClick = onOpenProInfo,
                        modifier = Modifier.weight(0.95f),
                        shape = RoundedCornerShape(10.dp)
                    ) {
                        Text("Pro 업그레이드")
                    }
                }
            }
        }
    }
}

/**
 * Shows the Pro benefits and, when billing is available and a view model is supplied, a plan
 * picker and a purchase button. The processing flag locks selection and dismissal until the
 * purchase either completes or fails.
 */
@Composable
fun ProInfoDialog(
    viewModel: MainViewModel? = null,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Remembered across recompositions only, so each new dialog starts with the 12-month plan
    // selected.
    var selectedProductId by remember { mutableStateOf("naepyeons_pro_12m") }
    var processing by remember { mutableStateOf(false) }
    // Null when no view model was passed; the purchase then sends an empty account id through
    // orEmpty.
    val session = viewModel?.authSession?.collectAsState()?.value

    AlertDialog(
        onDismissRequest = {
            if (!processing) onDismiss()
        },
        confirmButton = {
            if (OneStoreBillingBridge.isSupported && viewModel != null) {
                // The purchase button exists only when billing is supported and a view model is
                // present, so the smart cast on viewModel below holds.
                Button(
                    onClick = {
                        val activity = context as? Activity
                        if (activity == null) {
                            Toast.makeText(context, "결제 화면을 열 수 없습니다.", Toast.LENGTH_SHORT).show()
                            return@Button
                        }
                        processing = true
                        OneStoreBillingBridge.purchaseProPlan(
                            activity = activity,
                            productId = selectedProductId,
                            username = session?.username.orEmpty(),
                            onPurchased = { purchaseToken, productId, orderId ->
                                viewModel.verifyOneStorePurchase(productId, purchaseToken, orderId) { ok, msg ->
                                    processing = false
                                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                                    if (ok) onDismiss()
                                }
                            },
                            onMessage = { msg ->
                                processing = false
                                Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                            }
                        )
                    },
                    enabled = !processing
                ) {
                    if (processing) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = Color.White)
                        Spacer(Modifier.width(6.dp))
                        Text("결제 확인 중...")
                    } else {
                        Text("원스토어 결제하기")
                    }
                }
            } else {
                // With no billing or no view model, this confirm button is the only way to close
                // the dialog.
                TextButton(onClick = onDismiss) {
                    Text("확인")
                }
            }
        },
        dismissButton = {
            if (OneStoreBillingBridge.isSupported && viewModel != null && !processing) {
                TextButton(onClick = onDismiss) {
                    Text("닫기")
                }
            }
        },
        title = { Text("Pro 플랜 혜택") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "광고 전면 제거 · 발송량 무제한(통신사 정책 범위 내) · 스마트 AI 문구 다듬기 & PC 웹 대량 예약 발송을 모두 이용합니다.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                if (OneStoreBillingBridge.isSupported && viewModel != null) {
                    // Each row updates selectedProductId when tapped. Taps are ignored while
                    // processing, so the product cannot change after a purchase has started.
                    ONE_STORE_PRO_PLANS.forEach { plan ->
                        val selected = selectedProductId == plan.productId
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(enabled = !processing) { selectedProductId = plan.productId },
                            shape = RoundedCornerShape(10.dp),
                            color = if (selected) MaterialTheme.colorScheme.primaryContainer
                            else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                            border = BorderStroke(
                                width = if (selected) 1.5.dp else 1.dp,
                                color = if (selected) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.outlineVariant
                            )
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 12.dp, vertical = 10.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column {
                                    Text(
                                        plan.title,
                                        fontWeight = FontWeight.Bold,
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                    // A blank badge adds no second line, as with the 1-month plan.
                                    if (plan.badge.isNotBlank()) {
                                        Text(
                                            plan.badge,
                                            color = MaterialTheme.colorScheme.primary,
                                            fontWeight = FontWeight.SemiBold,
                                            style = MaterialTheme.typography.labelSmall
                                        )
                                    }
                                }
                                Text(
                                    plan.priceText,
                                    fontWeight = FontWeight.ExtraBold,
                                    style = MaterialTheme.typography.titleSmall,
                                    color = if (selected) MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.onSurface
                                )
                            }
                        }
                    }
                    // States that the plan is applied automatically once the receipt is verified.
                    Text(
                        "결제 완료 즉시 원스토어 영수증 검증 후 Pro 요금제가 자동 적용됩니다.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                } else {
                    // Fallback content when in-app billing is not offered: a static list of
                    // benefits, with trimIndent removing the source indentation.
                    Text(
                        """
                        • 자동 콜백 및 예약 문자 발송량 무제한 (통신사 정책 범위 내)
                        • PC 웹 대시보드 엑셀/CSV 대량 예약 발송
                        • 스마트 AI 문구 다듬기 & 수신자별 1:1 분산
                        • 고객 회신 문자 실시간 PC·앱 동기화
                        """.trimIndent()
                    )
                    // Tells the user that upgrades in this mode are requested through the web
                    // dashboard and applied once payment is confirmed.
                    Text(
                        text = "PC 웹 대시보드(dashboard.example/app)에서 업그레이드 신청 후 입금 확인 시 반영됩니다.",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    )
}
