/*
 * Event code constants; onError carries the value "onAdError".
 */
package com.ai.ai_anura_android.event

object AnuraEventAction {
    const val onError = "onAdError"
    const val onResult = "onResult"
}
