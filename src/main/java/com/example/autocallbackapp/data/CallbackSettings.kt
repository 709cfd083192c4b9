/*
 * Holds every setting for automatic follow-up texts in one immutable value: message texts per call
 * kind, on/off switches, excluded numbers, attached images, cooldown and night/weekend quiet
 * periods, hub server access and polling, and watched notification packages. Every field has a
 * default, so an empty constructor yields a full configuration.
 */
package com.example.autocallbackapp.data

/**
 * Being a data class, changes are made with copy(), and equality compares all fields. The default
 * night window runs from 20:00 to 9:00, so its start is later than its end and the period crosses
 * midnight.
 */
data class CallbackSettings(
    val messageText: String = "통화 감사합니다. 전달드릴 안내 내용입니다.",
    /** 발신 전화 전용 메시지. */
    val outgoingMessageText: String = "",
    val missedMessageText: String = "지금 통화가 어려워 전화를 받지 못했습니다. 확인 후 바로 연락드리겠습니다.",
    val outgoingCallEnabled: Boolean = true,
    val excludedNumbers: Set<String> = emptySet(),
    val attachedImagePaths: List<String> = emptyList(),
    val excludeContacts: Boolean = false,
    val excludeRepresentative: Boolean = true,
    val cooldownEnabled: Boolean = true,
    val cooldownHours: Int = 24,
    val nightBlockEnabled: Boolean = true,
    val nightStartHour: Int = 20,
    val nightStartMinute: Int = 0,
    val nightEndHour: Int = 9,
    val nightEndMinute: Int = 0,
    val weekendBlockEnabled: Boolean = true,
    /** 부재중 문자(missed) 자동발송 ON/OFF */
    val missedCallEnabled: Boolean = true,
    /** 재통화(callback) 자동발송 ON/OFF */
    val callbackEnabled: Boolean = true,
    /** 허브 큐 사용 ON/OFF */
    val hubQueueEnabled: Boolean = true,
    /** SMS 허브 베이스 URL */
    val hubServerUrl: String = SettingsRepository.DEFAULT_HUB_SERVER_URL,
    /** 허브 자격증명 */
    val hubUsername: String = "",
    val hubPassword: String = "",
    /** 허브 인증 토큰 */
    val hubAuthToken: String = "",
    /** 허브 폴링 주기(초). 기본 15 */
    val hubPollIntervalSec: Int = 15,
    /** 허브 전송에 이미지 첨부(MMS)를 포함할지 여부 */
    val hubIncludeImages: Boolean = false,
    /** 알림 대상 앱 패키지 목록 */
    val notiTargetPackages: Set<String> = emptySet(),
    /** 잔여 크레딧 부족 경고 알림 ON/OFF */
    val lowCreditAlertEnabled: Boolean = true,
)
