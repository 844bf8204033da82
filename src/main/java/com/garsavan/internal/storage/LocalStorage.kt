package com.garsavan.internal.storage

import android.content.Context
import com.garsavan.internal.util.GarsavanLogger
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A string key-value store. */
interface LocalStorage {
    suspend fun getString(key: String): String?
    suspend fun putString(key: String, value: String)
}

/**
 * Persistent store in the app's private SharedPreferences file [fileName]; a later instance on the
 * same file (also after a restart) reads what an earlier one wrote. Disk work runs on the IO
 * dispatcher, and each write is committed before putString returns.
 */
class LocalStorageImpl(context: Context, fileName: String = DEFAULT_FILE_NAME) : LocalStorage {
    private val prefs = (context.applicationContext ?: context).getSharedPreferences(fileName, Context.MODE_PRIVATE)

    override suspend fun getString(key: String): String? = withContext(Dispatchers.IO) { prefs.getString(key, null) }

    override suspend fun putString(key: String, value: String) {
        val written = withContext(Dispatchers.IO) { prefs.edit().putString(key, value).commit() }
        if (!written) GarsavanLogger.error(TAG, "Writing $key to storage failed")
    }

    private companion object {
        const val TAG = "LocalStorage"
        const val DEFAULT_FILE_NAME = "garsavan_storage"
    }
}

/** Process-lifetime store, used when the persistent one can't be created. */
class InMemoryLocalStorage : LocalStorage {
    private val values = ConcurrentHashMap<String, String>()

    override suspend fun getString(key: String): String? = values[key]

    override suspend fun putString(key: String, value: String) {
        values[key] = value
    }
}
