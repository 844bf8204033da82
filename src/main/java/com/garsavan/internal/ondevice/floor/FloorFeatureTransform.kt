/*
 * Turns a FloorModelInput into six flat row-major float arrays laid out for the floor model. Each
 * group is written row by row into a fixed-size Tensor, and rows left unwritten stay zero. The
 * leading 1f in every ad row therefore marks a real row as opposed to padding. Nullable numbers
 * become a value and presence pair, booleans become 0 or 1, enums become their index, and strings
 * become FeatureHashing buckets. Filled and unfilled ads are sorted newest first by seconds since
 * response, then capped at 32 and 16 rows.
 */
package com.garsavan.internal.ondevice.floor

object FloorFeatureTransform {
    const val CONTEXT_COLUMNS = 9
    const val MAX_FILLED_ROWS = 32
    const val FILLED_COLUMNS = 18
    const val MAX_UNFILLED_ROWS = 16
    const val UNFILLED_COLUMNS = 12
    const val DEVICE_COLUMNS = 10
    const val USER_COLUMNS = 8

    fun transform(input: FloorModelInput): FloorModelTensors {
        val context = Tensor(1, CONTEXT_COLUMNS)
        context.row(
            input.adFormat.index.toFloat(),
            input.slot.toFloat(),
            input.localHour.toFloat(),
            input.localWeekday.toFloat(),
            input.sessionImpressionsFormat,
            input.sessionImpressions,
            input.sinceLastImpS.value(),
            input.sinceLastImpS.present(),
            input.randomU,
        )
        // The width follows the number of extras, so an input with no extras gives an empty array.
        val extras = Tensor(1, input.extras.size)
        extras.row(*input.extras.toFloatArray())

        val filled = Tensor(MAX_FILLED_ROWS, FILLED_COLUMNS)
        // Sorting before keepAvailable means each quota is filled by the newest ads of its kind.
        for (row in input.recentFilledAds.newestFirst { it.sinceResponseS }.keepAvailable()) {
            filled.row(
                1f,
                row.format.index.toFloat(),
                row.slot.toFloat(),
                FeatureHashing.bucket(row.network).toFloat(),
                row.cpm,
                row.floor.value(),
                row.floor.present(),
                row.sinceResponseS,
                row.currentSession.flag(),
                row.isAvailable.flag(),
                row.sinceImpressedS.value(),
                row.sinceImpressedS.present(),
                row.autoRetry.flag(),
                row.backToBack.flag(),
                row.sdkLatencyMs.value(),
                row.sdkLatencyMs.present(),
                row.mediatorLatencyMs.value(),
                row.mediatorLatencyMs.present(),
            )
        }

        val unfilled = Tensor(MAX_UNFILLED_ROWS, UNFILLED_COLUMNS)
        // Keeps the 16 smallest sinceResponseS values; older unfilled ads are dropped.
        input.recentUnfilledAds.newestFirst { it.sinceResponseS }.take(MAX_UNFILLED_ROWS).forEach { row ->
            unfilled.row(
                1f,
                row.format.index.toFloat(),
                row.slot.toFloat(),
                row.floor.value(),
                row.floor.present(),
                FeatureHashing.bucket(row.reason).toFloat(),
                row.sinceResponseS,
                row.currentSession.flag(),
                row.autoRetry.flag(),
                row.backToBack.flag(),
                row.mediatorLatencyMs.value(),
                row.mediatorLatencyMs.present(),
            )
        }

        val device = input.device
        val deviceTensor = Tensor(1, DEVICE_COLUMNS)
        deviceTensor.row(
            device.deviceMemoryMb.value(),
            device.deviceMemoryMb.present(),
            device.batteryLevel.value(),
            device.batteryLevel.present(),
            device.deviceType.index.toFloat(),
            device.connectionType.index.toFloat(),
            FeatureHashing.bucket(device.country).toFloat(),
            device.platform.index.toFloat(),
            device.initOutcome.index.toFloat(),
            device.initDelayS,
        )

        val user = input.user
        val userTensor = Tensor(1, USER_COLUMNS)
        userTensor.row(
            user.sdkSessionCount.value(),
            user.sdkSessionCount.present(),
            user.sdkLastSessionLengthS.value(),
            user.sdkLastSessionLengthS.present(),
            user.sinceInstallS.value(),
            user.sinceInstallS.present(),
            user.sdkCurrentSessionLengthS.value(),
            user.sdkCurrentSessionLengthS.present(),
        )

        return FloorModelTensors(
            context = context.values,
            userExtras = extras.values,
            filledAds = filled.values,
            unfilledAds = unfilled.values,
            device = deviceTensor.values,
            user = userTensor.values,
        )
    }

    private fun <T> List<T>.newestFirst(since: (T) -> Float): List<T> =
        sortedWith { first, second ->
            val firstSince = since(first)
            // Ascending elapsed seconds puts the newest first; since false sorts before true, NaN
            // values go last and two NaN values count as equal.
            val secondSince = since(second)
            when {
                firstSince.isNaN() || secondSince.isNaN() -> firstSince.isNaN().compareTo(secondSince.isNaN())
                firstSince < secondSince -> -1
                firstSince > secondSince -> 1
                else -> 0
            }
        }

    private fun List<FloorModelInput.FilledAd>.keepAvailable(): List<FloorModelInput.FilledAd> {
        // Available ads get up to all 32 rows and unavailable ads get the rest. With 40 ads of
        // which 10 are available, the quotas are 10 and 22, keeping all 10 plus the first 22
        // unavailable. With 35 available, the quotas are 32 and 0. The two quotas always sum to
        // 32, so filled.row never overflows.
        var available = count { it.isAvailable }.coerceAtMost(MAX_FILLED_ROWS)
        var unavailable = MAX_FILLED_ROWS - available
        return filter { ad ->
            when {
                ad.isAvailable && available > 0 -> { available--; true }
                !ad.isAvailable && unavailable > 0 -> { unavailable--; true }
                else -> false
            }
        }
    }

    /**
     * Rows are written in order at offset written * columns; check throws IllegalStateException on
     * a wrong width or on more rows than allocated.
     */
    private class Tensor(private val rows: Int, private val columns: Int) {
        val values = FloatArray(rows * columns)
        private var written = 0

        fun row(vararg row: Float) {
            check(row.size == columns && written < rows) {
                "row ${written + 1} of $rows with ${row.size} of $columns values"
            }
            // Adding 0f turns -0f into 0f.
            row.forEachIndexed { index, value -> values[written * columns + index] = value + 0f }
            written++
        }
    }

    /**
     * A null becomes 0 paired with presence 0, while a real 0f pairs with presence 1, so the model
     * can tell missing values from zeros.
     */
    private fun Float?.value(): Float = this ?: 0f
    private fun Float?.present(): Float = if (this == null) 0f else 1f
    private fun Boolean.flag(): Float = if (this) 1f else 0f
}
