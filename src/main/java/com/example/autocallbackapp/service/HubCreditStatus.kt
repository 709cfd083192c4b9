/*
 * Credit and plan state for a hub account; defaults describe a free plan with one device, 20 of 20
 * credits and two daily ad rewards of five.
 */
package com.example.autocallbackapp.service

data class HubCreditStatus(
    val plan: String = "free",
    val isPro: Boolean = false,
    val maxDevices: Int = 1,

    val proExpiresAt: String = "",
    val proRemainingDays: Int = -1,
    val proContractMonths: Int = 0,

    val credits: Int = 20,
    val maxCredits: Int = 20,

    val adRewardCountToday: Int = 0,
    val maxDailyAds: Int = 2,
    val remainingAdsToday: Int = 2,
    val rewardPerAd: Int = 5,
    val nextAdGain: Int = 0,
    val canWatchAd: Boolean = false,

    val message: String = "",
)
