package ai.dordevik.anurasdk.network

import ai.dordevik.anurasdk.utils.AnuLogUtil
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The `NetworkChangeNotifier` object is responsible for notifying registered listeners about changes in network availability.
 *
 * It works by using the `ConnectivityManager` and `NetworkRequest` APIs provided by the Android system.
 * The `NetworkChangeNotifier` object provides methods to start and stop listening for network changes,
 * and it also provides a `NetworkChangeListener` interface that listeners should implement to receive network change notifications.
 */
object NetworkChangeNotifier {

  private const val TAG = "NetworkChangeNotifier"

  interface NetworkChangeListener {
    fun onChange(isAvailable: Boolean)
  }

  /**
   * Copy-on-write, so listeners may be added or removed, also from inside onChange, while the
   * system's callback thread iterates over them.
   */
  private val listeners: MutableList<NetworkChangeListener> by lazy { CopyOnWriteArrayList() }

  private var isNetworkCallbackRegistered = AtomicBoolean(false)

  /**
   * One shared callback instance, so a single registration serves every listener and the same
   * object can later be unregistered.
   */
  private val networkCallback = object : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
      AnuLogUtil.d(TAG, "network onAvailable")
      listeners.forEach { it.onChange(true) }
    }

    override fun onLost(network: Network) {
      AnuLogUtil.w(TAG, "network onLost")
      listeners.forEach { it.onChange(false) }
    }
  }

  @JvmStatic
  fun startListening(context: Context, listener: NetworkChangeListener) {
    // A listener added twice is kept twice and gets each change twice; one stop call removes only
    // one copy.
    listeners.add(listener)
    // The check and the later set are separate steps, so two concurrent first calls could both
    // register the same callback; the flag only guards sequential calls.
    if (!isNetworkCallbackRegistered.get()) {
      val networkRequest =
        NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
      val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
      isNetworkCallbackRegistered.set(true)
    }
  }

  @JvmStatic
  fun stopListening(context: Context, listener: NetworkChangeListener?) {
    listeners.remove(listener)
    // The system callback stays registered until the last listener is removed; a null or unknown
    // listener removes nothing.
    if (listeners.isEmpty() && isNetworkCallbackRegistered.get()) {
      val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      connectivityManager.unregisterNetworkCallback(networkCallback)
      isNetworkCallbackRegistered.set(false)
    }
  }
}
