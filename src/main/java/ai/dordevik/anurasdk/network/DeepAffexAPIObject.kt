package ai.dordevik.anurasdk.network

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import java.nio.charset.StandardCharsets

// Sealed base of all DeepAffex API payloads, with JSON (de)serialization helpers
@Serializable
sealed class DeepAffexAPIObject {

    /**
     * Encodes through the shared configured Json; Kotlin's String.toByteArray() produces UTF-8,
     * matching the decoding in fromByteArray.
     */
    fun toByteArray(): ByteArray {
        return json.encodeToString(this).toByteArray()
    }

    // Holds the shared Json instance used by the serialization methods
    companion object {

        // Build json instance with necessary configuration for serialization
        private val json = Json {
            // encodeDefaults writes fields left at their default values. ignoreUnknownKeys lets
            // responses carry extra fields. coerceInputValues replaces nulls or unknown enum
            // values with defaults where a default exists.
            encodeDefaults = true
            ignoreUnknownKeys = true
            coerceInputValues = true
            prettyPrint = false
            isLenient = true
        }

        fun <T> fromByteArray(jsonByteArray: ByteArray, targetClass: Class<T>): T {
            val stringJson = String(jsonByteArray, StandardCharsets.UTF_8)
            return json.decodeFromString(serializer(targetClass) as KSerializer<T>, stringJson)
        }
    }
}
