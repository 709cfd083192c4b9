/*
 * Persists the app's callback settings in a Preferences DataStore and exposes them as a single
 * CallbackSettings value. Reads go through settingsFlow, which maps every stored snapshot to a
 * complete settings object and fills in a default for each key never written. Writes go through
 * small suspend update functions, each one edit transaction over the keys it owns. Some writers
 * also delete older keys (the unordered image set, the receive-only flag, the hub password) so
 * later reads resolve through the newer keys. The hub token is encrypted by SecureCrypto on write
 * and decrypted on read.
 */
package com.example.autocallbackapp.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray

/**
 * The delegate returns the same DataStore for the file named settings, so every repository
 * instance reads and writes one shared store.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class SettingsRepository(private val context: Context) {

    // Emits a fresh CallbackSettings when collected and again after every committed edit. A key
    // absent from the snapshot falls back to the literal default beside it, so a new install gets
    // these defaults without any write.
    val settingsFlow: Flow<CallbackSettings> = context.dataStore.data.map { prefs ->
        val ordered = prefs[KEY_IMAGES_ORDERED]
        // Prefers the JSON array, which keeps the user's order. If it is missing, blank or fails
        // to parse, the legacy string set is used, and that set carries no ordering. Example:
        // stored text ["a.jpg","b.jpg"] yields a.jpg then b.jpg.
        val images: List<String> = if (!ordered.isNullOrBlank()) {
            try {
                val arr = JSONArray(ordered)
                (0 until arr.length()).map { arr.getString(it) }
            } catch (e: Exception) {
                prefs[KEY_IMAGES]?.toList() ?: emptyList()
            }
        } else {
            prefs[KEY_IMAGES]?.toList() ?: emptyList()
        }
        val legacyReceiveOnly = prefs[KEY_RECEIVE_ONLY_MODE] ?: false
        // An explicit callback flag wins. Otherwise the old receive-only flag is inverted, so a
        // stored receive-only true reads as callback disabled, and no flag at all reads as
        // enabled.
        val callbackEnabled = prefs[KEY_CALLBACK_ENABLED] ?: !legacyReceiveOnly
        val hubQueueEnabled = prefs[KEY_HUB_ENABLED] ?: true
        // The hub URL is the stored hub_server_url, else DEFAULT_HUB_SERVER_URL; username and
        // password are always empty here, whatever is stored. Only the token is read back,
        // decrypted. The poll interval is returned as stored, or 15 seconds when absent.
        CallbackSettings(
            messageText = prefs[KEY_MESSAGE] ?: "통화 감사합니다. 전달드릴 안내 내용입니다.",
            outgoingMessageText = prefs[KEY_OUTGOING_MESSAGE] ?: "",
            missedMessageText = prefs[KEY_MISSED_MESSAGE] ?: "지금 통화가 어려워 전화를 받지 못했습니다. 확인 후 바로 연락드리겠습니다.",
            outgoingCallEnabled = prefs[KEY_OUTGOING_CALL] ?: true,
            excludedNumbers = prefs[KEY_EXCLUDED_NUMBERS] ?: emptySet(),
            attachedImagePaths = images,
            excludeContacts = prefs[KEY_EXCLUDE_CONTACTS] ?: false,
            excludeRepresentative = prefs[KEY_EXCLUDE_REP] ?: true,
            cooldownEnabled = prefs[KEY_COOLDOWN_ENABLED] ?: true,
            cooldownHours = prefs[KEY_COOLDOWN_HOURS] ?: 24,
            nightBlockEnabled = prefs[KEY_NIGHT_BLOCK] ?: true,
            nightStartHour = prefs[KEY_NIGHT_START_H] ?: 20,
            nightStartMinute = prefs[KEY_NIGHT_START_M] ?: 0,
            nightEndHour = prefs[KEY_NIGHT_END_H] ?: 9,
            nightEndMinute = prefs[KEY_NIGHT_END_M] ?: 0,
            weekendBlockEnabled = prefs[KEY_WEEKEND_BLOCK] ?: true,
            missedCallEnabled = prefs[KEY_MISSED_CALL] ?: true,
            callbackEnabled = callbackEnabled,
            hubQueueEnabled = hubQueueEnabled,
            hubServerUrl = prefs[KEY_HUB_URL] ?: DEFAULT_HUB_SERVER_URL,
            hubUsername = "",
            hubPassword = "",
            hubAuthToken = SecureCrypto.decrypt(prefs[KEY_HUB_TOKEN] ?: ""),
            hubPollIntervalSec = prefs[KEY_HUB_POLL_SEC] ?: 15,
            hubIncludeImages = prefs[KEY_HUB_INCLUDE_IMAGES] ?: false,
            notiTargetPackages = prefs[KEY_NOTI_TARGET_PACKAGES] ?: emptySet(),
            lowCreditAlertEnabled = prefs[KEY_LOW_CREDIT_ALERT] ?: true,
        )
    }

    suspend fun updateMessageText(text: String) {
        context.dataStore.edit { prefs -> prefs[KEY_MESSAGE] = text }
    }

    // One transaction writes all three texts, so collectors never see a mix of old and new
    // messages.
    suspend fun updateSituationMessages(incoming: String, outgoing: String, missed: String) {
        context.dataStore.edit { prefs ->
            prefs[KEY_MESSAGE] = incoming
            prefs[KEY_OUTGOING_MESSAGE] = outgoing
            prefs[KEY_MISSED_MESSAGE] = missed
        }
    }

    suspend fun updateOutgoingCallEnabled(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[KEY_OUTGOING_CALL] = enabled }
    }

    suspend fun addExcludedNumber(phone: String) {
        // Strips every non-digit, so "010-1234-5678" is stored as 01012345678. A result shorter
        // than four digits, such as "1-2-3" giving 123, returns without writing.
        val normalized = phone.replace(Regex("[^0-9]"), "")
        if (normalized.length < 4) return
        context.dataStore.edit { prefs ->
            val current = prefs[KEY_EXCLUDED_NUMBERS] ?: emptySet()
            // Set addition makes a repeated number a no-op.
            prefs[KEY_EXCLUDED_NUMBERS] = current + normalized
        }
    }

    suspend fun removeExcludedNumber(phone: String) {
        val normalized = phone.replace(Regex("[^0-9]"), "")
        context.dataStore.edit { prefs ->
            val current = prefs[KEY_EXCLUDED_NUMBERS] ?: emptySet()
            // Removes both the digits-only form and the exact input, so an entry goes whether it
            // was stored normalized or verbatim. Removing an absent value leaves the set
            // unchanged, and there is no length check here.
            prefs[KEY_EXCLUDED_NUMBERS] = current - normalized - phone
        }
    }

    /** 사용자가 지정한 순서대로 이미지 경로 저장 */
    suspend fun updateImages(paths: List<String>) {
        // The JSON text is built before the transaction. An empty list stores [], which reads back
        // as an empty list rather than triggering the legacy fallback.
        val arr = JSONArray()
        paths.forEach { arr.put(it) }
        // Writing the ordered JSON and deleting the legacy set in one edit means no reader sees
        // both, and later reads never fall back to the old unordered paths.
        context.dataStore.edit { prefs ->
            prefs[KEY_IMAGES_ORDERED] = arr.toString()
            // 레거시 Set은 제거
            prefs.remove(KEY_IMAGES)
        }
    }

    suspend fun updateExcludeContacts(exclude: Boolean) {
        context.dataStore.edit { prefs -> prefs[KEY_EXCLUDE_CONTACTS] = exclude }
    }

    suspend fun updateExcludeRepresentative(exclude: Boolean) {
        context.dataStore.edit { prefs -> prefs[KEY_EXCLUDE_REP] = exclude }
    }

    // Both values land together. Hours are stored as given.
    suspend fun updateCooldown(enabled: Boolean, hours: Int) {
        context.dataStore.edit { prefs ->
            prefs[KEY_COOLDOWN_ENABLED] = enabled
            prefs[KEY_COOLDOWN_HOURS] = hours
        }
    }

    // Hours and minutes are stored exactly as passed, with no range or ordering check. An end
    // earlier than the start, as in the defaults 20:00 and 09:00, is kept as is.
    suspend fun updateNightBlock(enabled: Boolean, sH: Int, sM: Int, eH: Int, eM: Int) {
        context.dataStore.edit { prefs ->
            prefs[KEY_NIGHT_BLOCK] = enabled
            prefs[KEY_NIGHT_START_H] = sH
            prefs[KEY_NIGHT_START_M] = sM
            prefs[KEY_NIGHT_END_H] = eH
            prefs[KEY_NIGHT_END_M] = eM
        }
    }

    suspend fun updateWeekendBlock(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[KEY_WEEKEND_BLOCK] = enabled }
    }

    suspend fun updateMissedCallEnabled(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[KEY_MISSED_CALL] = enabled }
    }

    suspend fun updateCallbackEnabled(enabled: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[KEY_CALLBACK_ENABLED] = enabled
            // Dropping the legacy receive-only key leaves the explicit flag as the only input to
            // callbackEnabled.
            prefs.remove(KEY_RECEIVE_ONLY_MODE)
        }
    }

    suspend fun updateHubEnabled(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[KEY_HUB_ENABLED] = enabled }
    }

    suspend fun updateHubIncludeImages(include: Boolean) {
        context.dataStore.edit { prefs -> prefs[KEY_HUB_INCLUDE_IMAGES] = include }
    }

    suspend fun updateHubPollInterval(pollIntervalSec: Int) {
        // Clamped to 5..300 seconds before storing: 2 becomes 5, 600 becomes 300, 30 stays 30.
        context.dataStore.edit { prefs -> prefs[KEY_HUB_POLL_SEC] = pollIntervalSec.coerceIn(5, 300) }
    }

    suspend fun updateHubAuthToken(token: String) {
        // Only the encrypted form is written. The stored password key is cleared in the same
        // transaction, leaving the token as the only hub credential kept.
        context.dataStore.edit { prefs ->
            prefs[KEY_HUB_TOKEN] = SecureCrypto.encrypt(token)
            prefs.remove(KEY_HUB_PASSWORD)
        }
    }

    suspend fun updateNotiTargetPackages(packages: Set<String>) {
        // Replaces the whole set rather than merging, so an empty set clears every target.
        context.dataStore.edit { prefs -> prefs[KEY_NOTI_TARGET_PACKAGES] = packages }
    }

    suspend fun updateLowCreditAlertEnabled(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[KEY_LOW_CREDIT_ALERT] = enabled }
    }

    // Key names are the on-disk identifiers. Renaming one orphans the stored value, and the reader
    // then returns its default.
    companion object {
        const val DEFAULT_HUB_SERVER_URL = "https://hub.example"
        val KEY_MESSAGE = stringPreferencesKey("message_text")
        val KEY_OUTGOING_MESSAGE = stringPreferencesKey("outgoing_message_text")
        val KEY_MISSED_MESSAGE = stringPreferencesKey("missed_message_text")
        val KEY_OUTGOING_CALL = booleanPreferencesKey("outgoing_call_enabled")
        val KEY_EXCLUDED_NUMBERS = stringSetPreferencesKey("excluded_numbers")
        /**
         * Legacy unordered image set, read only as a fallback and removed by updateImages.
         */
        val KEY_IMAGES = stringSetPreferencesKey("attached_images")
        val KEY_IMAGES_ORDERED = stringPreferencesKey("attached_images_ordered_json")
        val KEY_EXCLUDE_CONTACTS = booleanPreferencesKey("exclude_contacts")
        val KEY_EXCLUDE_REP = booleanPreferencesKey("exclude_representative")
        val KEY_COOLDOWN_ENABLED = booleanPreferencesKey("cooldown_enabled")
        val KEY_COOLDOWN_HOURS = intPreferencesKey("cooldown_hours")
        val KEY_NIGHT_BLOCK = booleanPreferencesKey("night_block")
        val KEY_NIGHT_START_H = intPreferencesKey("night_start_h")
        val KEY_NIGHT_START_M = intPreferencesKey("night_start_m")
        val KEY_NIGHT_END_H = intPreferencesKey("night_end_h")
        val KEY_NIGHT_END_M = intPreferencesKey("night_end_m")
        val KEY_WEEKEND_BLOCK = booleanPreferencesKey("weekend_block")
        val KEY_MISSED_CALL = booleanPreferencesKey("missed_call_enabled")
        /**
         * Legacy flag, read only to derive callbackEnabled when callback_enabled is absent.
         */
        val KEY_RECEIVE_ONLY_MODE = booleanPreferencesKey("receive_only_mode")
        val KEY_CALLBACK_ENABLED = booleanPreferencesKey("callback_enabled")
        val KEY_HUB_ENABLED = booleanPreferencesKey("hub_queue_enabled")
        val KEY_HUB_URL = stringPreferencesKey("hub_server_url")
        /** Auth server base address, read by authServerUrl(context). */
        val KEY_AUTH_URL = stringPreferencesKey("auth_server_url")
        val KEY_HUB_USERNAME = stringPreferencesKey("hub_username")
        val KEY_HUB_PASSWORD = stringPreferencesKey("hub_password")
        val KEY_HUB_TOKEN = stringPreferencesKey("hub_auth_token")
        val KEY_HUB_POLL_SEC = intPreferencesKey("hub_poll_interval_sec")
        val KEY_HUB_INCLUDE_IMAGES = booleanPreferencesKey("hub_include_images")
        val KEY_NOTI_TARGET_PACKAGES = stringSetPreferencesKey("noti_target_packages")
        val KEY_LOW_CREDIT_ALERT = booleanPreferencesKey("low_credit_alert_enabled")
    }
}
