/*
 * The consent values an app's consent platform stores in the default SharedPreferences under the
 * IAB keys (TCF v2, US privacy, GPP), read at one moment so that a load, show or event carries the
 * values that applied when it happened.
 */
package com.garsavan.ads.internal

import android.content.Context

/** Null fields were not set by the consent platform. */
data class ConsentSnapshot(
    /** IABTCF_gdprApplies: whether GDPR applies to this user. */
    val gdprApplies: Boolean? = null,
    /** IABTCF_TCString: the TCF v2 consent string. */
    val tcString: String? = null,
    /** IABTCF_AddtlConsent: Google's additional consent string. */
    val additionalConsent: String? = null,
    /** IABUSPrivacy_String: the US privacy (CCPA) string. */
    val usPrivacy: String? = null,
    /** IABGPP_HDR_GppString: the Global Privacy Platform string. */
    val gppString: String? = null,
)

/** Reads [ConsentSnapshot]s from the app's default SharedPreferences. */
internal class ConsentSnapshotProvider(private val context: Context) {

    /** The values stored now; an empty snapshot when the preferences cannot be read. */
    fun snapshot(): ConsentSnapshot = try {
        // The file behind PreferenceManager.getDefaultSharedPreferences, where CMPs write.
        val all = context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE).all
        ConsentSnapshot(
            gdprApplies = flag(all["IABTCF_gdprApplies"]),
            tcString = text(all["IABTCF_TCString"]),
            additionalConsent = text(all["IABTCF_AddtlConsent"]),
            usPrivacy = text(all["IABUSPrivacy_String"]),
            gppString = text(all["IABGPP_HDR_GppString"]),
        )
    } catch (e: Exception) {
        ConsentSnapshot()
    }

    // The TCF spec stores gdprApplies as an int (1/0); some platforms write a string or boolean.
    private fun flag(value: Any?): Boolean? = when (value) {
        is Int -> value == 1
        is Long -> value == 1L
        is Boolean -> value
        is String -> when (value.trim()) { "1", "true" -> true; "0", "false" -> false; else -> null }
        else -> null
    }

    private fun text(value: Any?): String? = (value as? String)?.takeIf { it.isNotBlank() }
}
