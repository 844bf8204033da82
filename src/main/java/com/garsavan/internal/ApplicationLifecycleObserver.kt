package com.garsavan.internal

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.stateIn

/**
 * Whether the app is in the foreground (its process lifecycle at least STARTED), followed in
 * [externalScope] for as long as that scope lives. Observers are added and removed on the main
 * thread, as the process lifecycle requires.
 */
class ApplicationLifecycleObserver(
    externalScope: CoroutineScope,
    private val processLifecycle: Lifecycle,
) {
    val isInForeground: StateFlow<Boolean> = callbackFlow {
        val observer = LifecycleEventObserver { _, _ -> trySend(isStarted()) }
        onMain { processLifecycle.addObserver(observer) }
        awaitClose { onMain { processLifecycle.removeObserver(observer) } }
    }.stateIn(externalScope, SharingStarted.Eagerly, isStarted())

    private fun isStarted() = processLifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    private fun onMain(block: () -> Unit) {
        val main = Looper.getMainLooper()
        if (Looper.myLooper() == main) block() else Handler(main).post(block)
    }
}
