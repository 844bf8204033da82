/*
 * Turns a strategy response body into a typed Strategy, or into a Malformed result that names the
 * offending field by a slash-separated pointer. The public parse entry points create a fresh
 * Reader for each call. The Reader walks the root object's settings, inSession and onDevice blocks
 * through shared helpers that either return null for an absent field or throw MalformedValue for a
 * wrong type. The Reader's own diagnostics list collects dropped units and defaulted values.
 * Errors inside onDevice are caught there and become an OnDeviceRejection, while a wrong type
 * anywhere else aborts the whole parse.
 */
package com.garsavan.ads.internal.strategy

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.internal.model.AdUnit
import java.net.URI
import java.net.URISyntaxException
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Reads the strategy response body into a typed [Strategy].
 *
 * Malformed means *structurally wrong JSON* — not valid JSON, a non-object root,
 * or a field of the wrong type. Missing fields fall back to defaults; dropped ad
 * units and out-of-range values are reported as [StrategyDiagnostic]s, and an
 * `onDevice` block the device cannot run becomes an [OnDeviceRejection].
 */
internal object StrategyParser {

    /**
     * The most extras a strategy may declare. Past that the `onDevice` block is
     * rejected rather than parsed.
     */
    const val MAX_EXTRAS = 64

    /**
     * True for a printable-ASCII `https` URL with a usable host and no brackets in
     * its path, query or fragment.
     */
    fun isModelUrl(modelUrl: String): Boolean {
        // Rejects any character below '!' or from DEL upward. Spaces, control characters and all
        // non-ASCII text fail here before URI parsing.
        if (modelUrl.any { it < '!' || it >= '\u007f' }) return false
        val uri = try {
            URI(modelUrl)
        } catch (e: URISyntaxException) {
            return false
        }
        // A relative reference has a null scheme, which compares unequal to "https", so it returns
        // false here.
        if (!uri.scheme.equals("https", ignoreCase = true)) return false
        if (modelUrlHost(uri).isNullOrEmpty()) return false
        // Brackets are checked only in the raw path, query and fragment. Brackets in the authority
        // are handled by modelUrlHost.
        return listOfNotNull(uri.rawPath, uri.rawQuery, uri.rawFragment)
            .none { part -> part.any { it == '[' || it == ']' } }
    }

    /**
     * The host of [uri]. When [URI] leaves the host unparsed, it is read from the raw
     * authority: at most one `@`, a non-empty host without brackets and an optional
     * all-digit port.
     */
    fun modelUrlHost(uri: URI): String? {
        // When java.net.URI cannot read the authority as a server-based host, for example a host
        // containing an underscore, host is null and the fallback below runs.
        uri.host?.let { return it }
        val authority = uri.rawAuthority ?: return null
        if (authority.count { it == '@' } > 1) return null
        // Example: "u@my_host:8080" gives hostPort "my_host:8080", host "my_host" and port "8080",
        // so "my_host" is returned. Without a colon, port is the empty string and passes the
        // all-digit check.
        val hostPort = authority.substringAfter('@')
        val host = hostPort.substringBefore(':')
        val port = hostPort.substringAfter(':', "")
        val hostOk = host.isNotEmpty() && host.none { it == '[' || it == ']' }
        val portOk = hostPort.count { it == ':' } <= 1 && port.all { it in '0'..'9' }
        return host.takeIf { hostOk && portOk }
    }

    fun parse(requestId: String, body: String): StrategyParseResult {
        val root = try {
            Json.parseToJsonElement(body)
        } catch (e: Exception) {
            // The empty pointer stands for the document root, since no element could be read at
            // all.
            return StrategyParseResult.Malformed(pointer = "", reason = "not JSON: ${e.message}")
        }
        return parse(requestId, root)
    }

    /** Accepts an already-parsed tree. */
    fun parse(requestId: String, root: JsonElement): StrategyParseResult =
        try {
            // A new Reader per call keeps diagnostics from one response out of the next.
            StrategyParseResult.Parsed(Reader(requestId).strategy(root))
        } catch (failure: MalformedValue) {
            // The pointer travels with the reason: "settings/cooldownSeconds: not an
            // integer" is actionable where "not an integer" is not.
            StrategyParseResult.Malformed(failure.pointer, failure.message)
        }

    /** Thrown when a present field has the wrong shape. Never crosses the API. */
    private class MalformedValue(val pointer: String, override val message: String) : Exception(message)

    /**
     * A block the device cannot run stops being an exception and becomes a decision
     * the caller can act on and report. Thrown inside the `onDevice` block and
     * caught at that one boundary — every other block's state is kept.
     */
    private class Rejected(val reason: OnDeviceRejection.Reason, val pointer: String) : Exception()

    /**
     * Single-use: strategy() should run once per instance, because diagnostics only accumulate and
     * are copied into the result.
     */
    private class Reader(private val requestId: String) {
        private val diagnostics = mutableListOf<StrategyDiagnostic>()

        fun strategy(root: JsonElement): Strategy {
            // Unlike nested blocks, a missing or null root is not defaulted; it is reported as
            // Malformed.
            val rootObject = objectOrNull(root, "") ?: throw MalformedValue("", "the response is not an object")

            // These blocks are checked before onDevice, so a non-object settings or inSession
            // still fails the whole parse.
            val settingsBlock = objectOrNull(rootObject["settings"], "/settings")
            val inSessionBlock = objectOrNull(rootObject["inSession"], "/inSession")

            // Kept as it came, next to the parsed form, in the raw blocks.
            val rawOnDevice = rootObject["onDevice"]?.takeIf { it != JsonNull }
            // onDevice is parsed before settings and inSession, so its diagnostics come first in
            // the list and the rollback mark is taken while the list holds only its own entries. A
            // rejection here does not stop the other blocks.
            val (onDevice, rejection) = onDevice(rawOnDevice)

            return Strategy(
                requestId = requestId,
                settings = settings(settingsBlock),
                inSession = inSession(inSessionBlock),
                onDevice = onDevice,
                onDeviceRejection = rejection,
                diagnostics = diagnostics.toList(),
                raw = RawBlocks(
                    settings = settingsBlock,
                    inSession = inSessionBlock,
                    onDevice = rawOnDevice,
                ),
            )
        }

        // -- settings -------------------------------------------------------------

        private fun settings(block: JsonObject?): Settings {
            val interstitial = objectOrNull(block?.get("interstitial"), "/settings/interstitial")
            val rewarded = objectOrNull(block?.get("rewarded"), "/settings/rewarded")

            // Defaults when absent: correction off, multipliers 1.0, cooldown 20 seconds, show
            // percentage 0.0. Only the multipliers are range-checked; the percentage and cooldown
            // are taken as given.
            return Settings(
                facebookCorrectionEnabled =
                    boolean(block, "facebookCorrectionEnabled", "/settings") ?: false,
                facebookCorrectionMultiplier =
                    nonNegative(block, "facebookCorrectionMultiplier", "/settings", default = Settings.DEFAULT_FACEBOOK_CORRECTION_MULTIPLIER),
                interstitial = FormatSettings(
                    lowCpmShowPercentage = double(interstitial, "lowCpmShowPercentage", "/settings/interstitial") ?: 0.0,
                    cooldownSeconds = int(interstitial, "cooldownSeconds", "/settings/interstitial") ?: 20,
                ),
                rewarded = RewardedSettings(
                    lowCpmShowPercentage = double(rewarded, "lowCpmShowPercentage", "/settings/rewarded") ?: 0.0,
                    cooldownSeconds = int(rewarded, "cooldownSeconds", "/settings/rewarded") ?: 20,
                    swapRvInter = boolean(rewarded, "swapRvInter", "/settings/rewarded") ?: false,
                    swapRvInterMultiplier =
                        nonNegative(rewarded, "swapRvInterMultiplier", "/settings/rewarded", default = 1.0),
                ),
            )
        }

        // -- inSession ------------------------------------------------------------

        private fun inSession(block: JsonObject?): Map<GarsavanAdFormatType, InSessionFormat> =
            FORMATS.mapNotNull { (wireKey, formatType) ->
                val pointer = "/inSession/$wireKey"
                // A format key that is absent or null yields no entry. A format whose units all
                // drop out is also omitted, through the null that inSessionFormat returns.
                objectOrNull(block?.get(wireKey), pointer)?.let { f ->
                    inSessionFormat(f, pointer)?.let { formatType to it }
                }
            }.toMap()

        private fun inSessionFormat(block: JsonObject, pointer: String): InSessionFormat? {
            val fallback = objectOrNull(block["fallback"], "$pointer/fallback")
                ?.let { inSessionAdUnit(it, "$pointer/fallback", isFallback = true) }

            // Each high-CPM entry must be an object, or the whole parse is Malformed. An entry
            // with a blank ID is only dropped, with a diagnostic, and the remaining entries keep
            // their order.
            val highCpm = arrayOrNull(block["highCpmAdUnits"], "$pointer/highCpmAdUnits")
                ?.mapIndexedNotNull { index, element ->
                    val adUnitPointer = "$pointer/highCpmAdUnits/$index"
                    val unit = objectOrNull(element, adUnitPointer)
                        ?: throw MalformedValue(adUnitPointer, "not an object")
                    inSessionAdUnit(unit, adUnitPointer, isFallback = false)
                }
                .orEmpty()

            val format = InSessionFormat(
                fallback = fallback,
                highCpmAdUnits = highCpm,
                enableExtraSlot = boolean(block, "enableExtraSlot", pointer) ?: false,
                slotFloorMultiplierOneLoaded =
                    nonNegative(block, "slotFloorMultiplierOneLoaded", pointer, default = 0.0),
                slotFloorMultiplierTwoLoaded =
                    nonNegative(block, "slotFloorMultiplierTwoLoaded", pointer, default = 0.0),
                waitForFallback = boolean(block, "waitForFallback", pointer) ?: false,
            )
            // A format with no usable fallback and no high-CPM units is discarded, even if its
            // flags were set.
            return format.takeIf { it.fallback != null || it.highCpmAdUnits.isNotEmpty() }
        }

        /** `null`, with a diagnostic, when the ID is missing or blank; the unit is then dropped. */
        private fun inSessionAdUnit(
            unit: JsonObject,
            pointer: String,
            isFallback: Boolean,
        ): AdUnit? =
            adUnit(unit, pointer, isFallback) ?: run {
                // The diagnostic records the unit's own pointer, for example
                // "/inSession/rewarded/highCpmAdUnits/2".
                diagnostics.add(StrategyDiagnostic(StrategyDiagnostic.Code.BLANK_AD_UNIT_ID_DROPPED, pointer))
                null
            }

        // -- onDevice -------------------------------------------------------------

        private fun onDevice(element: JsonElement?): Pair<OnDevice?, OnDeviceRejection?> {
            // An absent onDevice key and an explicit null both mean no block and no rejection.
            if (element == null) return null to null

            // On a rejection, roll back the diagnostics this block had already added.
            val diagnosticMark = diagnostics.size
            return try {
                onDeviceBlock(element) to null
            } catch (rejected: Rejected) {
                // subList is a view, so clearing it removes this block's entries, such as an
                // out-of-range sample rate, from the backing list.
                diagnostics.subList(diagnosticMark, diagnostics.size).clear()
                null to OnDeviceRejection(rejected.reason, rejected.pointer)
            } catch (failure: MalformedValue) {
                diagnostics.subList(diagnosticMark, diagnostics.size).clear()
                // Wrong types inside onDevice are reported as a MALFORMED rejection rather than
                // failing the whole parse, so settings and inSession survive.
                null to OnDeviceRejection(OnDeviceRejection.Reason.MALFORMED, failure.pointer)
            }
        }

        private fun onDeviceBlock(element: JsonElement): OnDevice {
            val block = objectOrNull(element, "/onDevice")
                ?: throw MalformedValue("/onDevice", "not an object")

            val modelUrl = string(block, "modelUrl", "/onDevice")
            // A missing or blank URL is distinguished from a present but invalid one. Because
            // reject returns Nothing, modelUrl is non-null below.
            if (modelUrl.isNullOrBlank()) reject(OnDeviceRejection.Reason.MISSING_MODEL_URL, "/onDevice/modelUrl")
            if (!isModelUrl(modelUrl)) reject(OnDeviceRejection.Reason.INVALID_MODEL_URL, "/onDevice/modelUrl")

            val extras = arrayOrNull(block["extras"], "/onDevice/extras")
                ?.mapIndexed { index, element ->
                    number(element) ?: throw MalformedValue("/onDevice/extras/$index", "not a number")
                }
                .orEmpty()
            // Every element is read as a number before the count is checked. With 100 extras where
            // one is a string, the result is MALFORMED, not TOO_MANY_EXTRAS.
            if (extras.size > MAX_EXTRAS) reject(OnDeviceRejection.Reason.TOO_MANY_EXTRAS, "/onDevice/extras")

            // Accepted range is 0.0 to 1.0 inclusive. A value of 1.5 is read a second time only to
            // record OUT_OF_RANGE_DEFAULTED, then becomes 0.0. An absent value becomes 0.0 with no
            // diagnostic.
            val sampleRate = double(block, "inferenceSampleRate", "/onDevice")
                ?.takeIf { it in 0.0..1.0 }
                ?: run {
                    double(block, "inferenceSampleRate", "/onDevice")
                        ?.let { outOfRange("/onDevice/inferenceSampleRate") }
                    0.0
                }

            val formats = FORMATS.mapNotNull { (wireKey, formatType) ->
                val pointer = "/onDevice/$wireKey"
                // A format value that is present but not an object throws MalformedValue, which
                // becomes a MALFORMED rejection of the whole block.
                objectOrNull(block[wireKey], pointer)?.let { formatType to onDeviceFormat(it, pointer) }
            }.toMap()
            // Every format may be absent individually, but at least one must be present for the
            // block to run.
            if (formats.isEmpty()) reject(OnDeviceRejection.Reason.NO_FORMATS, "/onDevice")

            return OnDevice(
                modelUrl = modelUrl,
                extras = extras,
                inferenceSampleRate = sampleRate,
                formats = formats,
            )
        }

        private fun onDeviceFormat(block: JsonObject, pointer: String): OnDeviceFormat {
            // Read first, so a wrong-typed waitForFallback is reported before a missing fallback.
            val waitForFallback = boolean(block, "waitForFallback", pointer) ?: false

            val fallback = objectOrNull(block["fallback"], "$pointer/fallback")
                ?: reject(OnDeviceRejection.Reason.MISSING_FALLBACK, "$pointer/fallback")
            // Unlike inSession, a blank ID here rejects the block instead of dropping the unit.
            val fallbackUnit = adUnit(fallback, "$pointer/fallback", isFallback = true)
                ?: reject(OnDeviceRejection.Reason.INVALID_AD_UNIT_ID, "$pointer/fallback")

            // The high-CPM list is mandatory here; absent or null counts as a bad slot count.
            val highCpmArray = arrayOrNull(block["highCpmAdUnits"], "$pointer/highCpmAdUnits")
                ?: reject(OnDeviceRejection.Reason.INVALID_SLOT_COUNT, "$pointer/highCpmAdUnits")
            val highCpm = highCpmArray.mapIndexed { index, element ->
                val adUnitPointer = "$pointer/highCpmAdUnits/$index"
                val unit = objectOrNull(element, adUnitPointer)
                    ?: throw MalformedValue(adUnitPointer, "not an object")
                // A blank ID in any slot rejects the block at that slot's pointer.
                adUnit(unit, adUnitPointer, isFallback = false)
                    ?: reject(OnDeviceRejection.Reason.INVALID_AD_UNIT_ID, adUnitPointer)
            }

            // One or two high-CPM slots; any other count cannot run on the device.
            if (highCpm.size !in 1..2) reject(OnDeviceRejection.Reason.INVALID_SLOT_COUNT, "$pointer/highCpmAdUnits")

            // The set is seeded with the fallback's ID, so a slot that repeats the fallback is
            // also a duplicate. Example: fallback "A" with slots ["B", "A"] rejects at index 1.
            val seen = mutableSetOf(fallbackUnit.adUnitId)
            highCpm.forEachIndexed { index, unit ->
                if (!seen.add(unit.adUnitId)) {
                    reject(OnDeviceRejection.Reason.DUPLICATE_AD_UNIT_ID, "$pointer/highCpmAdUnits/$index")
                }
            }

            return OnDeviceFormat(fallback = fallbackUnit, highCpmAdUnits = highCpm, waitForFallback = waitForFallback)
        }

        /** Aborts the `onDevice` block with the given reason. */
        private fun reject(reason: OnDeviceRejection.Reason, pointer: String): Nothing = throw Rejected(reason, pointer)

        /** `null` when the ad unit ID is missing or blank. */
        private fun adUnit(unit: JsonObject, pointer: String, isFallback: Boolean): AdUnit? {
            // All fields are read before the blank-ID check, so a wrong type is still reported
            // even when the unit would be dropped. In inSession, that makes the whole parse
            // Malformed.
            val adUnitId = string(unit, "adUnitId", pointer)
            val bidFloor = double(unit, "bidFloor", pointer) ?: 0.0
            val overrideBidFloor = double(unit, "overrideBidFloor", pointer)
            val inCooldownGroup = boolean(unit, "inCooldownGroup", pointer) ?: false
            // autoRetry defaults to true, unlike the other flags, which default to false.
            val autoRetry = boolean(unit, "autoRetry", pointer) ?: true

            if (adUnitId.isNullOrBlank()) return null
            return AdUnit(adUnitId, isFallback, bidFloor, overrideBidFloor, inCooldownGroup, autoRetry)
        }

        // -- defaulting -----------------------------------------------------------

        /** Reads a non-negative number, keeping `default` when it is absent or out of range. */
        private fun nonNegative(block: JsonObject?, key: String, pointer: String, default: Double): Double {
            val value = double(block, key, pointer) ?: return default
            // Example: -0.5 records a diagnostic and returns the default. A value of -0.0 is not
            // below zero and is kept.
            if (value < 0) {
                outOfRange("$pointer/$key")
                return default
            }
            return value
        }

        private fun outOfRange(pointer: String) {
            // This is the only place OUT_OF_RANGE_DEFAULTED is added. The caller supplies the
            // field's full pointer.
            diagnostics.add(StrategyDiagnostic(StrategyDiagnostic.Code.OUT_OF_RANGE_DEFAULTED, pointer))
        }
    }

    // -- JSON helpers ----------------------------------------------------------------
    //
    // Fields are read by their documented JSON type and never coerced: `"cooldownSeconds": "30"`
    // is a wrong type and surfaces as Malformed, not as 30.

    private fun objectOrNull(element: JsonElement?, pointer: String): JsonObject? {
        element ?: return null
        if (element is JsonNull) return null
        // An absent key and JSON null are treated alike, so callers use a default. Any other
        // non-object value is an error at the given pointer.
        return element as? JsonObject ?: throw MalformedValue(pointer, "not an object")
    }

    private fun arrayOrNull(element: JsonElement?, pointer: String): JsonArray? {
        element ?: return null
        if (element is JsonNull) return null
        // Same contract as objectOrNull, but the value must be a JSON array.
        return element as? JsonArray ?: throw MalformedValue(pointer, "not a list")
    }

    private fun primitiveOrNull(block: JsonObject?, key: String, pointer: String): JsonPrimitive? {
        // A null block, meaning an absent parent, reads every field as absent, so the caller's
        // defaults apply.
        val element = block?.get(key) ?: return null
        if (element is JsonNull) return null
        // An object or array where a scalar is expected fails at the field's own pointer.
        return element as? JsonPrimitive ?: throw MalformedValue("$pointer/$key", "not a single value")
    }

    private fun string(block: JsonObject?, key: String, pointer: String): String? =
        primitiveOrNull(block, key, pointer)?.let {
            // A JSON number such as 123 in a string field is rejected, not turned into "123".
            if (!it.isString) throw MalformedValue("$pointer/$key", "not a string")
            it.content
        }

    private fun boolean(block: JsonObject?, key: String, pointer: String): Boolean? =
        primitiveOrNull(block, key, pointer)?.let {
            // `content` of Boolean(true) is "true", but so is the string "true" —
            // only the JSON literal is a boolean.
            if (it.isString) throw MalformedValue("$pointer/$key", "not true or false")
            // Only the JSON literals true and false reach this point as matching content; a number
            // such as 1 fails.
            when (it.content) {
                "true" -> true
                "false" -> false
                else -> throw MalformedValue("$pointer/$key", "not true or false")
            }
        }

    private fun double(block: JsonObject?, key: String, pointer: String): Double? =
        primitiveOrNull(block, key, pointer)?.let {
            // Non-finite values fall through to "not a number". For example, 1e400 overflows to
            // infinity and is rejected.
            number(it) ?: throw MalformedValue("$pointer/$key", "not a number")
        }

    private fun int(block: JsonObject?, key: String, pointer: String): Int? =
        primitiveOrNull(block, key, pointer)?.let {
            if (it.isString) throw MalformedValue("$pointer/$key", "not an integer")
            // The text must parse as an Int exactly: 30 passes, while 30.0, 1e2 and 3000000000 are
            // reported as not an integer.
            it.content.toIntOrNull() ?: throw MalformedValue("$pointer/$key", "not an integer")
        }

    /**
     * A finite JSON number, or `null` for strings, JSON null, non-primitives and
     * values that overflow to infinity.
     */
    private fun number(element: JsonElement?): Double? {
        val primitive = element as? JsonPrimitive ?: return null
        // JsonNull is itself a JsonPrimitive, so it must be excluded explicitly before reading
        // content.
        if (primitive is JsonNull || primitive.isString) return null
        val value = primitive.content.toDoubleOrNull() ?: return null
        // NaN also fails this comparison, so only finite values pass.
        return value.takeIf { abs(it) <= Double.MAX_VALUE }
    }

    /** Wire keys of the supported formats, in reading order. */
    private val FORMATS = listOf(
        "interstitial" to GarsavanAdFormatType.INTER,
        "rewarded" to GarsavanAdFormatType.REWARD,
    )
}
