/*
 * Checks that LocalStorageImpl keeps values per storage name. The latest putString on a key wins,
 * a fresh instance with the same name reads the value back, another name sees nothing, and a key
 * that was never written gives null.
 */
package com.garsavan.internal.storage

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalStorageImplTest {
    @Test
    fun valuesSurviveANewInstanceOnTheSameFileOnly() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val first = LocalStorageImpl(app, "store-a")
        first.putString("k", "one")
        first.putString("k", "two")
        // Reading through a new instance on the same name shows that the value is stored, not just
        // held in the first object's memory.
        assertEquals("two", LocalStorageImpl(app, "store-a").getString("k"))
        assertNull(LocalStorageImpl(app, "store-b").getString("k"))
        assertNull(LocalStorageImpl(app, "store-a").getString("missing"))
    }
}
