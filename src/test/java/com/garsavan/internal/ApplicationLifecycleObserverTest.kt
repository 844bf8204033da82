package com.garsavan.internal

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.garsavan.ads.eventually
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApplicationLifecycleObserverTest {
    @Test
    fun foregroundFlagFollowsTheProcessLifecycle() {
        val process = ProcessLifecycleOwner.get()
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        val observer = ApplicationLifecycleObserver(scope, process.lifecycle)
        assertFalse(observer.isInForeground.value)

        process.moveTo(Lifecycle.State.RESUMED)
        eventually("foreground") { observer.isInForeground.value }
        process.moveTo(Lifecycle.State.STARTED)
        eventually("still foreground while started") { observer.isInForeground.value }
        process.moveTo(Lifecycle.State.CREATED)
        eventually("background") { !observer.isInForeground.value }
        scope.cancel()
    }
}
