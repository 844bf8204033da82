package com.garsavan.internal.ondevice

import com.garsavan.internal.backend.ModelApiClient
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadedModelStoreTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun downloadsWhenMissingOrStaleAndKeepsTheOldCopyWhenARefreshFails() = runBlocking {
        ModelFiles().use { files ->
            var now = 1_000_000_000_000L
            val root = folder.newFolder("models")
            val store = DownloadedModelStore(root, ModelApiClient("key", "app"), maxAgeMs = 60_000, now = { now })
            val a = store.fetch(files.url("a.json"))
            assertEquals("model /a.json" to 1, a.file.readText() to files.requests)

            now += 59_000
            assertEquals(a, store.fetch(files.url("a.json")))
            assertEquals(1, files.requests)

            // Stale, and the backend is gone: the stored copy is used.
            now += 1_000
            files.down = true
            assertEquals(a, store.fetch(files.url("a.json")))
            assertEquals("model /a.json" to 2, a.file.readText() to files.requests)
            // No copy at all: the fetch fails.
            assertThrows(IOException::class.java) { runBlocking { store.fetch(files.url("b.json")) } }

            // A download of another model drops the old one; a clock behind the file's time counts as stale.
            files.down = false
            val b = store.fetch(files.url("b.json"))
            assertEquals(listOf(b.file), root.listFiles()!!.toList())
            now -= 10_000
            store.fetch(files.url("b.json"))
            assertEquals(5, files.requests)
        }
    }
}
