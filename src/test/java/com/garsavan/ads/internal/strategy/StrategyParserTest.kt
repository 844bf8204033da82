package com.garsavan.ads.internal.strategy

import com.garsavan.ads.GarsavanAdFormatType.INTER
import com.garsavan.ads.GarsavanAdFormatType.REWARD
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.strategy.OnDeviceRejection.Reason
import com.garsavan.ads.internal.strategy.StrategyDiagnostic.Code
import com.garsavan.stubs.backend.LocalBackend
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Issue 8: StrategyParser on the local backend's strategies and on its error paths. */
class StrategyParserTest {
    private fun parse(body: String) = StrategyParser.parse("r", body)
    private fun parsed(body: String) = (parse(body) as StrategyParseResult.Parsed).strategy
    private fun app(id: String) = Json.parseToJsonElement(
        LocalBackend::class.java.getResource("/backend/config.json")!!.readText().replace("{models}", "https://models.test"),
    ).jsonObject["apps"]!!.jsonObject[id]!!.jsonObject["strategy"]!!

    @Test
    fun parsesTheBackendStrategies() {
        val example = (StrategyParser.parse("req", app("example-app")) as StrategyParseResult.Parsed).strategy
        assertEquals("req", example.requestId)
        assertEquals(20, example.settings.cooldownSeconds(REWARD))
        assertFalse(example.settings.rewarded.swapRvInter)
        assertEquals(AdUnit("inter-fallback", isFallback = true), example.inSession[INTER]?.fallback)
        assertEquals(listOf(AdUnit("reward-high-1", bidFloor = 8.0)), example.inSession[REWARD]?.highCpmAdUnits)
        assertTrue(example.diagnostics.isEmpty())
        assertNull(example.onDevice)

        val onDevice = (StrategyParser.parse("req", app("ondevice-app")) as StrategyParseResult.Parsed).strategy
        assertNull(onDevice.onDeviceRejection)
        assertEquals("https://models.test/v1/models/floor-linear-v1.json", onDevice.onDevice?.modelUrl)
        assertEquals(listOf(0.5, 0.0), onDevice.onDevice?.extras)
        assertEquals(1.0, onDevice.onDevice!!.inferenceSampleRate, 0.0)
        assertEquals(listOf("reward-high-1"), onDevice.onDevice!!.formats[REWARD]?.highCpmAdUnits?.map { it.adUnitId })
        assertEquals(setOf(INTER), onDevice.inSession.keys)
    }

    @Test
    fun wrongTypesAreMalformedAtTheirPointer() {
        val cases = mapOf(
            "not json" to "",
            "[]" to "",
            """{"settings":5}""" to "/settings",
            """{"settings":{"interstitial":{"cooldownSeconds":"30"}}}""" to "/settings/interstitial/cooldownSeconds",
            """{"settings":{"rewarded":{"cooldownSeconds":30.0}}}""" to "/settings/rewarded/cooldownSeconds",
            """{"settings":{"facebookCorrectionEnabled":1}}""" to "/settings/facebookCorrectionEnabled",
            """{"inSession":{"rewarded":{"highCpmAdUnits":[null]}}}""" to "/inSession/rewarded/highCpmAdUnits/0",
            """{"inSession":{"interstitial":{"fallback":{"adUnitId":7}}}}""" to "/inSession/interstitial/fallback/adUnitId",
            """{"inSession":{"interstitial":{"fallback":{"adUnitId":"a","bidFloor":1e400}}}}""" to "/inSession/interstitial/fallback/bidFloor",
        )
        cases.forEach { (body, pointer) ->
            assertEquals(body, pointer, (parse(body) as? StrategyParseResult.Malformed)?.pointer)
        }
    }

    @Test
    fun blankUnitsAreDroppedAndOutOfRangeValuesDefaulted() {
        val s = parsed(
            """{"settings":{"facebookCorrectionMultiplier":-0.5},"inSession":{
              "interstitial":{"fallback":{"adUnitId":" "},"highCpmAdUnits":[{"adUnitId":""},{"adUnitId":"h","autoRetry":false}]},
              "rewarded":{"fallback":{"adUnitId":""},"waitForFallback":true}}}""",
        )
        assertNull(s.inSession[INTER]?.fallback)
        assertEquals(listOf(AdUnit("h", autoRetryEnabled = false)), s.inSession[INTER]?.highCpmAdUnits)
        assertFalse(REWARD in s.inSession)
        assertEquals(1.0, s.settings.facebookCorrectionMultiplier, 0.0)
        assertEquals(
            listOf(
                StrategyDiagnostic(Code.OUT_OF_RANGE_DEFAULTED, "/settings/facebookCorrectionMultiplier"),
                StrategyDiagnostic(Code.BLANK_AD_UNIT_ID_DROPPED, "/inSession/interstitial/fallback"),
                StrategyDiagnostic(Code.BLANK_AD_UNIT_ID_DROPPED, "/inSession/interstitial/highCpmAdUnits/0"),
                StrategyDiagnostic(Code.BLANK_AD_UNIT_ID_DROPPED, "/inSession/rewarded/fallback"),
            ),
            s.diagnostics,
        )
    }

    @Test
    fun onDeviceBlocksTheDeviceCannotRunAreRejectedAlone() {
        val base = """{"modelUrl":"https://m.test/m","extras":[1],"inferenceSampleRate":1.5,
            "interstitial":{"fallback":{"adUnitId":"f"},"highCpmAdUnits":[{"adUnitId":"h"}]}}"""
        fun withOnDevice(block: String) = parsed("""{"inSession":{"interstitial":{"fallback":{"adUnitId":"f"}}},"onDevice":$block}""")

        val ok = withOnDevice(base)
        assertEquals(0.0, ok.onDevice!!.inferenceSampleRate, 0.0)
        assertEquals(listOf(StrategyDiagnostic(Code.OUT_OF_RANGE_DEFAULTED, "/onDevice/inferenceSampleRate")), ok.diagnostics)

        val slots = """[{"adUnitId":"h"}]"""
        val cases = listOf(
            base.replace(""""modelUrl":"https://m.test/m",""", "") to OnDeviceRejection(Reason.MISSING_MODEL_URL, "/onDevice/modelUrl"),
            base.replace("https:", "http:") to OnDeviceRejection(Reason.INVALID_MODEL_URL, "/onDevice/modelUrl"),
            base.replace("[1]", (0..64).toList().toString()) to OnDeviceRejection(Reason.TOO_MANY_EXTRAS, "/onDevice/extras"),
            base.replace("[1]", """["x"]""") to OnDeviceRejection(Reason.MALFORMED, "/onDevice/extras/0"),
            base.replace("interstitial", "banner") to OnDeviceRejection(Reason.NO_FORMATS, "/onDevice"),
            base.replace(""""fallback":{"adUnitId":"f"},""", "") to OnDeviceRejection(Reason.MISSING_FALLBACK, "/onDevice/interstitial/fallback"),
            base.replace(""""f"""", """" """") to OnDeviceRejection(Reason.INVALID_AD_UNIT_ID, "/onDevice/interstitial/fallback"),
            base.replace(slots, "[]") to OnDeviceRejection(Reason.INVALID_SLOT_COUNT, "/onDevice/interstitial/highCpmAdUnits"),
            base.replace(slots, """[{"adUnitId":"a"},{"adUnitId":"b"},{"adUnitId":"c"}]""") to
                OnDeviceRejection(Reason.INVALID_SLOT_COUNT, "/onDevice/interstitial/highCpmAdUnits"),
            base.replace(slots, """[{"adUnitId":"h"},{"adUnitId":"f"}]""") to
                OnDeviceRejection(Reason.DUPLICATE_AD_UNIT_ID, "/onDevice/interstitial/highCpmAdUnits/1"),
            "7" to OnDeviceRejection(Reason.MALFORMED, "/onDevice"),
        )
        cases.forEach { (block, rejection) ->
            val s = withOnDevice(block)
            assertEquals(block, rejection, s.onDeviceRejection)
            assertNull(s.onDevice)
            // The rest of the strategy stands, without the rejected block's diagnostics.
            assertEquals("f", s.inSession[INTER]?.fallback?.adUnitId)
            assertTrue(s.diagnostics.isEmpty())
        }
    }

    @Test
    fun modelUrls() {
        listOf("https://cdn.test/m.json", "https://u@my_host:8080/m", "https://[::1]:8443/m")
            .forEach { assertTrue(it, StrategyParser.isModelUrl(it)) }
        listOf("http://cdn.test/m", "https:///m", "https://cdn.test/m m", "https://cdn.test/m[1]", "https://a@b@my_host/m")
            .forEach { assertFalse(it, StrategyParser.isModelUrl(it)) }
    }
}
