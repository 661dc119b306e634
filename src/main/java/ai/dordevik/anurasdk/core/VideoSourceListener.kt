/*
 * Declares the callback through which a video source reports core errors.
 */
package ai.dordevik.anurasdk.core

import ai.dordevik.anurasdk.error.AnuraError

internal interface VideoSourceListener {
    fun onError(error: AnuraError.Core)
}
