package ai.dordevik.anura.sample.utils

import ai.dordevik.anurasdk.network.TokenStore
import android.content.Context
import android.os.Build
import android.util.Log
import com.ai.ai_anura_android.utils.DFX_LICENSE_KEY
import com.ai.ai_anura_android.utils.KEY_DEVICE_REFRESH_TOKEN
import com.ai.ai_anura_android.utils.KEY_DEVICE_TOKEN
import com.ai.ai_anura_android.utils.SharedPreferencesHelper
import org.json.JSONException
import org.json.JSONObject

/**
 * The app's [TokenStore]: the device token pair is kept in the app's shared preferences under the
 * Constants keys; a user token pair (from a login) is kept in memory only, as no keys are given
 * for it. Needs SharedPreferencesHelper initialized.
 */
class DeviceTokenStore(private val context: Context) : TokenStore {
    companion object {
        private const val TAG = "DeviceTokenStore"
    }

    /**
     * Each read and write goes to shared preferences, so the device pair outlives the process; an
     * empty value means no pair is stored.
     */
    private var deviceToken: String by SharedPreferencesHelper(KEY_DEVICE_TOKEN, "")
    private var deviceRefreshToken: String by SharedPreferencesHelper(KEY_DEVICE_REFRESH_TOKEN, "")
    /**
     * The user pair lives only as long as this object.
     */
    private var userToken = ""
    private var userRefreshToken = ""

    override val token: String
        get() = if (tokenUsed == TokenStore.TokenType.User) userToken else deviceToken

    override val refreshToken: String
        get() = if (tokenUsed == TokenStore.TokenType.User) userRefreshToken else deviceRefreshToken

    /**
     * Left null by this class until a caller picks a pair; anything but User, null included, makes
     * token and refreshToken read the device pair.
     */
    override var tokenUsed: TokenStore.TokenType? = null

    override val license: String = DFX_LICENSE_KEY

    override val deviceName: String = Build.MODEL

    /**
     * The package info's versionName can be null; "" is sent then.
     */
    override val versionName: String
        get() = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    override var tokenExpirySettings: TokenStore.TokenExpirySetting? = TokenStore.TokenExpirySetting()

    /**
     * Reads "Token" and "RefreshToken" from the service's token reply and makes [tokenType] the one
     * in use; a reply without a token leaves the stored pair as it was.
     */
    override fun extractTokensAndSave(jsonResult: String, tokenType: TokenStore.TokenType) {
        val reply = try {
            JSONObject(jsonResult)
        } catch (e: JSONException) {
            Log.e(TAG, "Token reply is not JSON: ${e.message}")
            return
        }
        // optString gives "" for a missing key, so such a reply stops here and both stored pairs
        // stay as they were.
        val newToken = reply.optString("Token")
        if (newToken.isEmpty()) {
            Log.e(TAG, "Token reply holds no token")
            return
        }
        // A reply without RefreshToken stores "", replacing the previous refresh token.
        val newRefreshToken = reply.optString("RefreshToken")
        when (tokenType) {
            TokenStore.TokenType.Device -> {
                deviceToken = newToken
                deviceRefreshToken = newRefreshToken
            }
            TokenStore.TokenType.User -> {
                userToken = newToken
                userRefreshToken = newRefreshToken
            }
        }
        // Switched only after a save, so a rejected reply keeps the previous choice.
        tokenUsed = tokenType
    }

    /**
     * tokenUsed is left as it is, so token can read "" after a clear.
     */
    override fun clearTokens(tokenType: TokenStore.TokenType) {
        when (tokenType) {
            TokenStore.TokenType.Device -> {
                deviceToken = ""
                deviceRefreshToken = ""
            }
            TokenStore.TokenType.User -> {
                userToken = ""
                userRefreshToken = ""
            }
        }
    }
}
