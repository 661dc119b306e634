/*
 * Declares storage for device and user tokens, refresh tokens and expiry settings, plus license,
 * device name and version strings.
 */
package ai.dordevik.anurasdk.network

interface TokenStore {
    /**
     * Both lifetimes are nullable and default to null.
     */
    data class TokenExpirySetting(
        var tokenExpiresIn: Int? = null,
        var refreshTokenExpiresIn: Int? = null
    )

    enum class TokenType {
        Device,
        User
    }

    val token:String

    val refreshToken:String

    var tokenUsed:TokenType?

    val license: String

    val deviceName: String

    val versionName: String

    var tokenExpirySettings: TokenExpirySetting?

    fun extractTokensAndSave(jsonResult: String, tokenType: TokenType)

    fun clearTokens(tokenType: TokenType)
}
