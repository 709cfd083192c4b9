/*
 * Builds the app's root Compose screen from the state flows of a single MainViewModel. It walks
 * the user through login, consent and onboarding before showing a four-tab scaffold, and layers an
 * auth alert and an OTA update dialog on top of whatever screen is active. An update check runs on
 * first composition and again on every resume. A keyed effect starts hub realtime sync and
 * re-checks the session every 20 seconds, but only while logged in. Tab selection is local UI
 * state that child screens change through callbacks, while OtaUpdateDialog only draws OtaUiState
 * and sends clicks back to the view model.
 */
package com.example.autocallbackapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.autocallbackapp.service.OtaUiState
import com.example.autocallbackapp.ui.AppSettingsScreen
import com.example.autocallbackapp.ui.CallbackScreen
import com.example.autocallbackapp.ui.ConsentScreen
import com.example.autocallbackapp.ui.InboundMessagesScreen
import com.example.autocallbackapp.ui.LogScreen
import com.example.autocallbackapp.ui.LoginScreen
import com.example.autocallbackapp.ui.MainViewModel
import com.example.autocallbackapp.ui.OnboardingGuideScreen
import com.example.autocallbackapp.ui.theme.HubOem
import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainNavigation() {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so every screen
    // handed vm below shares this same state across recompositions.
    val vm: MainViewModel = viewModel()
    val authSession by vm.authSession.collectAsState()
    val authAlert by vm.authAlert.collectAsState()
    val inboundState by vm.inboundState.collectAsState()
    val otaState by vm.otaState.collectAsState()
    // Tab index 0 to 3, remembered above the gating branches so it survives recomposition; the
    // login and onboarding callbacks reset it to 0 so the user always lands on the first tab.
    var selectedTab by remember { mutableIntStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Keyed on Unit, so this runs once when the composable enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        vm.checkForOtaUpdate(false)
    }
    // Repeats the update check each time the host lifecycle reaches ON_RESUME; onDispose removes
    // the observer so a replaced or disposed owner stops calling the view model.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                vm.checkForOtaUpdate(false)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    val loggedIn = authSession.isLoggedIn
    // Keyed on loggedIn, so a login or logout cancels the running coroutine and starts a new one;
    // a logged-out start stops sync and returns at once.
    LaunchedEffect(loggedIn) {
        if (!authSession.isLoggedIn) {
            vm.stopHubRealtimeSync()
            return@LaunchedEffect
        }

        vm.startHubRealtimeSync()
        // Re-validate the session periodically while logged in.
        while (authSession.isLoggedIn) {
            // authSession is a delegated State read, so each loop condition sees the latest value;
            // 20000 ms gives one session check every 20 seconds, and a key change also ends the
            // loop by cancelling the effect.
            delay(20000L)
            vm.checkSessionOnStartup()
        }
    }

    // Shown as a dialog above whichever screen the branch below draws; dismissing and tapping the
    // button both go to dismissAlert. The elvis fallback in the text is needed because a delegated
    // local cannot be smart-cast after this null check.
    if (authAlert != null) {
        AlertDialog(
            onDismissRequest = { vm.dismissAlert() },
            confirmButton = {
                Button(onClick = { vm.dismissAlert() }) {
                    Text("확인")
                }
            },
            title = {
                Text("안내")
            },
            text = {
                Text(authAlert ?: "", style = MaterialTheme.typography.bodyLarge)
            },
        )
    }

    // The gates are checked in order: login, then consent, then onboarding, and only a session
    // passing all three reaches the tabs. ConsentScreen's callback logs out, which returns the
    // user to the login branch.
    if (!authSession.isLoggedIn) {
        LoginScreen(vm, { selectedTab = 0 })
    } else if (!authSession.consentCompleted) {
        ConsentScreen(
            vm,
            { vm.logout() },
        )
    } else if (!authSession.onboardingCompleted) {
        OnboardingGuideScreen(
            authSession.username,
            {
                vm.completeOnboarding()
                selectedTab = 0
            },
        )
    } else {
        // Indices outside 0 to 2 fall through to the settings title, matching the else branch in
        // the content switch below.
        val screenTitle = when (selectedTab) {
            0 -> "내폰S"
            1 -> "수신 문자"
            2 -> "전송 이력"
            else -> "설정"
        }

        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Text(
                            screenTitle,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = HubOem.Surface,
                        titleContentColor = HubOem.TextPrimary,
                        actionIconContentColor = HubOem.TextSecondary,
                    ),
                )
            },
            bottomBar = {
                NavigationBar {
                    NavigationBarItem(
                        selected = selectedTab == 0,
                        onClick = { selectedTab = 0 },
                        icon = { Icon(Icons.Default.Call, contentDescription = null) },
                        label = { Text("내폰전송") },
                    )
                    NavigationBarItem(
                        selected = selectedTab == 1,
                        onClick = { selectedTab = 1 },
                        icon = {
                            BadgedBox(
                                badge = {
                                    if (inboundState.unreadCount > 0) {
                                        // Caps the badge text, so 150 unread messages show as 99;
                                        // at zero the badge is left out entirely.
                                        Badge { Text(inboundState.unreadCount.coerceAtMost(99).toString()) }
                                    }
                                },
                            ) {
                                Icon(Icons.Default.Inbox, contentDescription = null)
                            }
                        },
                        label = { Text("수신문자") },
                    )
                    NavigationBarItem(
                        selected = selectedTab == 2,
                        onClick = { selectedTab = 2 },
                        icon = { Icon(Icons.Default.History, contentDescription = null) },
                        label = { Text("전송이력") },
                    )
                    NavigationBarItem(
                        selected = selectedTab == 3,
                        onClick = { selectedTab = 3 },
                        icon = { Icon(Icons.Default.Settings, contentDescription = null) },
                        label = { Text("설정") },
                    )
                }
            },
        ) { innerPadding ->
            Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
                // InboundMessagesScreen's callback switches straight to the settings tab at index
                // 3.
                when (selectedTab) {
                    0 -> CallbackScreen(vm)
                    1 -> InboundMessagesScreen(vm, { selectedTab = 3 })
                    2 -> LogScreen(vm)
                    else -> AppSettingsScreen(
                        vm,
                        authSession.username,
                    )
                }
            }
        }
    }

    // Checked after the screen branch, so the dialog can appear over the login, consent,
    // onboarding or tab screens alike.
    if (otaState.isModalOpen) {
        OtaUpdateDialog(
            state = otaState,
            onDownload = { vm.downloadAndInstallOta() },
            onDismiss = { vm.dismissOtaModal() },
        )
    }
}

/**
 * Stateless: every visible choice is derived from state, and user actions leave only through the
 * two callbacks.
 */
@Composable
private fun OtaUpdateDialog(
    state: OtaUiState,
    onDownload: () -> Unit,
    onDismiss: () -> Unit,
) {
    // forceUpdate needs an available update as well as the info flag, so a forced flag is ignored
    // while no update is known. isBlocking is true while downloading or when forced.
    val forceUpdate = state.isUpdateAvailable && state.info?.forceUpdate == true
    val isBlocking = state.isDownloading || forceUpdate
    // onDismissRequest and the DialogProperties flags both consult isBlocking, so back press and
    // outside taps do nothing while a download runs or an update is forced.
    AlertDialog(
        onDismissRequest = { if (!isBlocking) onDismiss() },
        confirmButton = {
            when {
                // The first matching branch wins. An available update that is not yet downloading
                // gets the install button. Otherwise a plain confirm appears only when idle and
                // not forced, so no confirm button is shown during checking or downloading.
                state.isUpdateAvailable && !state.isDownloading -> {
                    Button(onClick = onDownload) { Text("확인 후 설치") }
                }
                !state.isDownloading && !state.isChecking && !forceUpdate -> {
                    TextButton(onClick = onDismiss) { Text("확인") }
                }
            }
        },
        dismissButton = {
            if (state.isUpdateAvailable && !isBlocking) {
                // The "later" option is offered only for an optional update when no download is
                // running.
                TextButton(onClick = onDismiss) { Text("나중에") }
            }
        },
        title = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Error tint and the first title mark a forced update; otherwise the title tells
                // an available update apart from a plain check result.
                Icon(
                    Icons.Default.SystemUpdate,
                    contentDescription = null,
                    tint = if (forceUpdate) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                )
                Text(
                    if (forceUpdate) "필수 업데이트 안내" else if (state.isUpdateAvailable) "새 버전 업데이트 안내" else "앱 업데이트 확인",
                    fontWeight = FontWeight.Bold,
                )
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // A forced update adds a tinted warning block above the version line.
                if (forceUpdate) {
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = MaterialTheme.colorScheme.error.copy(alpha = 0.10f),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            "중요 보안 수정이 포함됐습니다. 업데이트를 완료하기 전 기존 서비스 이용은 제한됩니다.",
                            modifier = Modifier.padding(10.dp),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                Text(
                    "현재 설치 버전: v2.1.0 (code 16)",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                state.statusText?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                if (state.isUpdateAvailable) {
                    // Missing or blank release notes skip the panel instead of drawing an empty
                    // box.
                    state.info?.releaseNotes?.takeIf { it.isNotBlank() }?.let { notes ->
                        Surface(
                            shape = RoundedCornerShape(8.dp),
                            color = MaterialTheme.colorScheme.surfaceVariant,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(
                                notes,
                                modifier = Modifier.padding(10.dp),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
                // An indeterminate bar shows while the check runs, separate from the determinate
                // download bar below.
                if (state.isChecking) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                if (state.isDownloading) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // downloadProgress is treated as a percent, so 45 becomes 0.45 in the
                        // indicator's 0 to 1 range and "45%" in the label.
                        LinearProgressIndicator(
                            progress = { state.downloadProgress / 100f },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Text(
                            "다운로드 진행률: ${state.downloadProgress}%",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                // Any error message is drawn last, below the progress indicators, in the error
                // color.
                state.errorMessage?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = !isBlocking,
            dismissOnClickOutside = !isBlocking,
        ),
    )
}
