package ai.dordevik.anurasdk.network

/**
 * A class that holds the details of an HTTP request.
 *
 * @property requestType The type of the HTTP request (GET, POST, PATCH, DELETE).
 * @property actionId The identifier for the action associated with the request.
 * @property endpoint The endpoint of the request.
 * @property authToken The authorization token for the request.
 * @property listener The listener for the request results.
 * @property params The parameters for the request, if applicable.
 */
internal class RequestHolder(
  val requestType: RequestType,
  val actionId: Int,
  val endpoint: String,
  val authToken: String?,
  val listener: HttpClient.Listener?,
  val params: Map<String, String>?,
) {

  enum class RequestType {
    GET, POST, PATCH, DELETE
  }

  /**
   * Rebuilds the original request using the provided authentication token.
   *
   * @param authToken The new authentication token for the request. If null, the original token is used.
   */
  fun rebuildAsyncTaskRequest(authToken: String?) {
    // A null argument keeps the token the request was first built with, which may itself be null.
    val newAuthToken = authToken ?: this.authToken
    // Replays the request through the shared client with the same action id, endpoint and params,
    // so the result reaches the same listener as the first attempt.
    when (requestType) {
      RequestType.GET -> {
        // Without a listener the listener-less overload is used rather than passing null.
        if (listener != null) HttpClient.getInstance()
          .get(actionId, endpoint, newAuthToken, listener)
        else HttpClient.getInstance().get(actionId, endpoint, newAuthToken)
      }

      RequestType.POST -> {
        if (listener != null) HttpClient.getInstance()
          .post(actionId, endpoint, params, newAuthToken, listener)
        else HttpClient.getInstance().post(actionId, endpoint, params, newAuthToken)
      }

      RequestType.PATCH -> {
        if (listener != null) HttpClient.getInstance()
          .patch(actionId, endpoint, params, newAuthToken, listener)
        else HttpClient.getInstance().patch(actionId, endpoint, params, newAuthToken)
      }

      // With a listener, params are not passed to delete; without one they are passed as the last
      // argument.
      RequestType.DELETE -> {
        if (listener != null) HttpClient.getInstance()
          .delete(actionId, endpoint, newAuthToken, listener)
        else HttpClient.getInstance().delete(actionId, endpoint, newAuthToken, params)
      }
    }
  }
}
