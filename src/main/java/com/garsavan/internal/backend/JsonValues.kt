/*
 * Converts any value to JSON recursively: map keys become strings through toString, lists and
 * arrays are converted element by element, and an unmatched type becomes its toString text, so
 * conversion never throws for an unknown type.
 */
package com.garsavan.internal.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Turns event property values (text, numbers, flags, enums, maps, lists, JSON) into JSON. */
internal fun jsonOf(value: Any?): JsonElement = when (value) {
    // A null value becomes an explicit JSON null instead of being dropped.
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Enum<*> -> JsonPrimitive(value.name)
    is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to jsonOf(v) })
    is Iterable<*> -> JsonArray(value.map(::jsonOf))
    is Array<*> -> JsonArray(value.map(::jsonOf))
    else -> JsonPrimitive(value.toString())
}
