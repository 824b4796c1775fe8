/*
 * Reads one key of a JSON object as text. Absent keys, JSON null, arrays and objects all give
 * null.
 */
@file:JvmName("DriveClientKt")

package my.com.valvilin.mobile.backup

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal fun JsonObject.string(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content
