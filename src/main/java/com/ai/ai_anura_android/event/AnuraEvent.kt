/*
 * Event payload of a code and a result, flattened to a map for the event channel.
 */
package com.ai.ai_anura_android.event

import java.util.HashMap

open class AnuraEvent(val code: String, val result: String) {

    open fun toMap(): HashMap<String, Any> {
        return hashMapOf("code" to code, "result" to result)
    }
}
