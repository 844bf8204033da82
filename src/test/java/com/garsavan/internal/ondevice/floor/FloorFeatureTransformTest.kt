package com.garsavan.internal.ondevice.floor

import com.garsavan.internal.ondevice.floor.FloorFeatureTransform.FILLED_COLUMNS
import com.garsavan.internal.ondevice.floor.FloorFeatureTransform.UNFILLED_COLUMNS
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

/** The model input layout: row selection and order, and value/presence pairs. */
class FloorFeatureTransformTest {
    private fun FloatArray.column(width: Int, column: Int) = List(size / width) { this[it * width + column] }

    @Test
    fun rowsAreNewestFirstAvailableKeptAndCapped() {
        // 30 unavailable ads answered 0..29 s ago and 10 older available ones: the available
        // ones keep their 10 rows, the newest 22 unavailable fill the rest.
        val ads = List(30) { filledAd(sAgo = it.toFloat()) } + List(10) { filledAd(sAgo = 100f + it, available = true) }
        val filled = FloorFeatureTransform.transform(floorInput(filled = ads.shuffled(java.util.Random(1)))).filledAds
        assertEquals(List(22) { it.toFloat() } + List(10) { 100f + it }, filled.column(FILLED_COLUMNS, 7))
        assertEquals(List(32) { 1f }, filled.column(FILLED_COLUMNS, 0))

        // More available ads than rows: only available ones.
        val many = List(35) { filledAd(sAgo = it.toFloat(), available = true) } + filledAd(sAgo = 0f)
        assertEquals(List(32) { 1f }, FloorFeatureTransform.transform(floorInput(filled = many)).filledAds.column(FILLED_COLUMNS, 9))

        // Unfilled: the 16 newest, newest first; padding rows stay zero.
        val unfilled = FloorFeatureTransform.transform(floorInput(unfilled = List(20) { unfilledAd(sAgo = 19f - it) })).unfilledAds
        assertEquals(List(16) { it.toFloat() }, unfilled.column(UNFILLED_COLUMNS, 6))
        val few = FloorFeatureTransform.transform(floorInput(unfilled = listOf(unfilledAd(5f)))).unfilledAds
        assertEquals(listOf(1f) + List(15) { 0f }, few.column(UNFILLED_COLUMNS, 0))
    }

    @Test
    fun missingValuesAreToldApartFromZeros() {
        val none = FloorFeatureTransform.transform(floorInput(sLastImp = null, extras = emptyList(), battery = null, sinceInstall = null))
        val zero = FloorFeatureTransform.transform(floorInput(sLastImp = -0f, filled = listOf(filledAd(1f, floor = 0f, cpm = 2f))))
        assertEquals(listOf(0f, 0f), none.context.slice(6..7))
        // -0 is written as +0, so equal inputs encode alike.
        assertEquals(listOf(0f, 1f), zero.context.slice(6..7))
        assertEquals(0f.toRawBits(), zero.context[6].toRawBits())
        // The extras tensor is as wide as the strategy's extras.
        assertEquals(0, none.userExtras.size)
        assertArrayEquals(floatArrayOf(0.5f, 0f), zero.userExtras, 0f)
        // Filled row: marker, format, slot, network bucket, cpm, floor value and presence.
        assertEquals(listOf(1f, 0f, 1f, FeatureHashing.bucket("net").toFloat(), 2f, 0f, 1f), zero.filledAds.slice(0..6))
        assertEquals(listOf(0f, 0f), none.device.slice(2..3))
        assertEquals(listOf(0f, 0f), none.user.slice(4..5))
        assertEquals(listOf(100f, 1f), zero.user.slice(4..5))

        // Strings hash by FNV-1a into 1..1023 (unsigned, also for hashes with the top bit set); none is 0.
        assertEquals(259f, zero.device[6])
        assertEquals(listOf(259, 956, 0, 0), listOf("us", "unity", "", null).map { FeatureHashing.bucket(it) })
    }
}
