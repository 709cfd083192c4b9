/*
 * Stand-in for the ad service (AdMob rewarded ads): there is no ad network here, so no ad is
 * loaded or shown. It reports the reward as earned, on the main thread as the ad SDK would, and
 * the hub's reward-ad call then decides the credits within its daily limit.
 */
package com.example.autocallbackapp.service

import android.app.Activity
import android.os.Handler
import android.os.Looper

object AdMobRewardManager {
    @Suppress("UNUSED_PARAMETER")
    fun loadAndShow(
        activity: Activity,
        onReward: () -> Unit,
        onLoadFailed: (String) -> Unit,
        onNotRewarded: () -> Unit
    ) {
        Handler(Looper.getMainLooper()).post { onReward() }
    }
}
