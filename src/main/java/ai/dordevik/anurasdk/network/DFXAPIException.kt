/*
 * Exception that carries an HTTP status code and the parsed API error.
 */
package ai.dordevik.anurasdk.network

data class DFXAPIException(
    override val message: String,
    val httpCode: Int,
    var apiError: DFXAPIError
) : Exception(message)
