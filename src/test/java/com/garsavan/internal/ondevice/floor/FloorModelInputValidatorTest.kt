/*
 * Checks that FloorModelInputValidator.firstInvalid returns the path of the first field that
 * breaks the input contract, or null when every field is valid. Paths count list entries from
 * zero, so the third filled ad's cpm is "recent_filled_ads[2].cpm".
 */
package com.garsavan.internal.ondevice.floor

import org.junit.Assert.assertEquals
import org.junit.Test

class FloorModelInputValidatorTest {
    @Test
    fun reportsTheFirstInvalidField() {
        val inf = Float.POSITIVE_INFINITY
        // Each key is an input that differs from the valid defaults in the listed fields; the
        // value is the path expected back, or null for the valid default.
        val cases = mapOf(
            floorInput() to null,
            // The first failing field in contract order wins.
            floorInput(slot = 0, hour = 24) to "slot",
            floorInput(hour = 24) to "local_hour",
            floorInput(sLastImp = Float.NaN) to "since_last_imp_s",
            floorInput(randU = 1f) to "random_u",
            floorInput(extras = listOf(0f, inf)) to "extras[1]",
            floorInput(filled = listOf(filledAd(1f), filledAd(2f), filledAd(3f, cpm = Float.NaN))) to "recent_filled_ads[2].cpm",
            floorInput(filled = listOf(filledAd(1f, slot = 3))) to "recent_filled_ads[0].slot",
            floorInput(unfilled = listOf(unfilledAd(-inf))) to "recent_unfilled_ads[0].since_response_s",
            floorInput(battery = 1.5f) to "device.battery_level",
            floorInput(sinceInstall = inf) to "user.since_install_s",
        )
        // mapOf keeps insertion order, so the values line up with the results of mapping the keys
        // in the same order.
        assertEquals(cases.values.toList(), cases.keys.map { FloorModelInputValidator.firstInvalid(it) })
    }
}
