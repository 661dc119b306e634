/*
 * Checks that NetworkChangeNotifier still notifies its other listeners when one of them
 * unregisters itself inside onChange. Both listeners are registered, the notifier's system
 * callback is read by reflection and fired with a lost network, and the order of what each
 * listener heard is compared.
 */
package ai.dordevik.anurasdk.network

import android.net.ConnectivityManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class NetworkChangeNotifierTest {

    @Test
    fun aListenerThatStopsInsideOnChangeLeavesTheOthersNotified() {
        val context = RuntimeEnvironment.getApplication()
        val heard = mutableListOf<String>()
        val first = object : NetworkChangeNotifier.NetworkChangeListener {
            override fun onChange(isAvailable: Boolean) {
                heard.add("first $isAvailable")
                // Removing itself here changes the listener set while the notifier is still
                // delivering the same change.
                NetworkChangeNotifier.stopListening(context, this)
            }
        }
        val second = object : NetworkChangeNotifier.NetworkChangeListener {
            override fun onChange(isAvailable: Boolean) {
                heard.add("second $isAvailable")
            }
        }
        NetworkChangeNotifier.startListening(context, first)
        NetworkChangeNotifier.startListening(context, second)
        // the one callback the notifier registers with the system
        val callback = NetworkChangeNotifier::class.java.getDeclaredField("networkCallback")
            .apply { isAccessible = true }.get(NetworkChangeNotifier) as ConnectivityManager.NetworkCallback

        // A lost network reaches each listener as onChange(false).
        callback.onLost(ShadowNetwork.newInstance(1))
        // The notifier is a single shared object, so the last listener is removed to leave nothing
        // registered for later tests.
        NetworkChangeNotifier.stopListening(context, second)

        assertEquals(listOf("first false", "second false"), heard)
    }
}
