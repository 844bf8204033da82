package com.garsavan

import android.provider.Settings
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GarsavanInitConfigTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun userIdComesFromAndroidIdOrARandomUuidThatRaisesTheFlag() {
        // Readable ANDROID_ID: the same stable, name-based id each time, and no flag.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        GarsavanInitConfig.androidIdUnavailable = false
        val first = GarsavanInitConfig(app, "secret-api-key", "example-app")
        assertEquals(first, GarsavanInitConfig(app, "secret-api-key", "example-app"))
        assertEquals(UUID.nameUUIDFromBytes("a1b2c3d4e5f60718".toByteArray()).toString(), first.internalUserId)
        assertFalse(GarsavanInitConfig.androidIdUnavailable)
        assertFalse("the API key stays out of logs", first.toString().contains("secret-api-key"))

        // Unreadable ANDROID_ID: a fresh random UUID each time, and the flag is raised.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "")
        val a = GarsavanInitConfig(app, "key", "example-app")
        val b = GarsavanInitConfig(app, "key", "example-app")
        assertNotEquals(a.internalUserId, b.internalUserId)
        UUID.fromString(a.internalUserId)
        assertTrue(GarsavanInitConfig.androidIdUnavailable)
    }
}
