package com.garsavan.example

import android.os.Looper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Robolectric host of the example app: `mvn -q -pl example -am test -Dmaven.test.skip -Dexample=max` (README). */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class, sdk = [35])
class ExampleRun {
    private val timeouts = mutableListOf<String>()

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication() as ExampleApp
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        activity.get().runSteps(::await)
        activity.pause().stop()
        app.printEventBatches(::await)
        activity.destroy()
        app.backend.stop()
        check(timeouts.isEmpty()) { "steps without a result: $timeouts" }
    }

    // Runs the main looper (where the mediation stand-ins call back) until done() or 20 s pass.
    private fun await(what: String, done: () -> Boolean): Boolean {
        val deadline = System.nanoTime() + 20_000_000_000L
        while (!done()) {
            if (System.nanoTime() > deadline) {
                println("    !! no result within 20 s: $what")
                timeouts += what
                return false
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return true
    }
}
