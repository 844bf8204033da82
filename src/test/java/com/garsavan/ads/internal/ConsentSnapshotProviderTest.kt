package com.garsavan.ads.internal

import android.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Consent is read from the default SharedPreferences, where consent platforms write the IAB keys. */
@RunWith(RobolectricTestRunner::class)
class ConsentSnapshotProviderTest {
    @Test
    fun readsTheIabKeysAtEachSnapshot() {
        val context = RuntimeEnvironment.getApplication()
        val provider = ConsentSnapshotProvider(context)
        assertEquals(ConsentSnapshot(), provider.snapshot())

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.edit().putInt("IABTCF_gdprApplies", 1).putString("IABTCF_TCString", "CPtc")
            .putString("IABTCF_AddtlConsent", "1~2.3").putString("IABUSPrivacy_String", "1YNN")
            .putString("IABGPP_HDR_GppString", "DBABMA~").commit()
        assertEquals(ConsentSnapshot(true, "CPtc", "1~2.3", "1YNN", "DBABMA~"), provider.snapshot())

        // Some platforms store the flag as a string; blank strings count as unset.
        prefs.edit().putString("IABTCF_gdprApplies", "0").putString("IABTCF_TCString", " ").commit()
        assertEquals(ConsentSnapshot(false, null, "1~2.3", "1YNN", "DBABMA~"), provider.snapshot())
    }
}
