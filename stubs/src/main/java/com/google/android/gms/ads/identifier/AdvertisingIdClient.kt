// Stand-in for Play services' ads-identifier (com.google.android.gms.ads.identifier.AdvertisingIdClient),
// which no registry here serves. A plain stand-in: the id is a random UUID made once per app install
// and kept in the app's private storage; limit-ad-tracking is always off.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

class AdvertisingIdClient {
    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)

    companion object {
        private const val FILE = "standin_advertising_id"
        private const val KEY = "id"

        @JvmStatic
        @Synchronized
        fun getAdvertisingIdInfo(context: Context): Info {
            val prefs = (context.applicationContext ?: context).getSharedPreferences(FILE, Context.MODE_PRIVATE)
            val id = prefs.getString(KEY, null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY, it).commit() }
            return Info(id, isLimitAdTrackingEnabled = false)
        }
    }
}
