/*
 * Tracks whether the device has an active, connected network and tells a Listener only when that
 * state flips. open records the current state and registers a connectivity broadcast receiver.
 * Each broadcast re-reads the state, logs every network under the instance lock, and calls
 * onNetworkConnected or onNetworkDisconnected on a change. close unregisters and drops all
 * references.
 */
package ai.dordevik.anurasdk.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.text.TextUtils;

public class NetworkReceiver {
	private final String TAG = this.getClass().getSimpleName();

	private Context context;
	private ConnectivityManager connMgr;
	private Listener listener;
	private boolean currentOnlineStatus;
	private Receiver receiver;

	public NetworkReceiver(Context context) {
		this.context = context.getApplicationContext();
		connMgr = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private void printNetworkStatus() {
		Network[] networks = connMgr.getAllNetworks();
		StringBuilder sb = new StringBuilder();
		for (Network network : networks) {
			NetworkInfo networkInfo = connMgr.getNetworkInfo(network);
			if (networkInfo != null) {
				String typeName = networkInfo.getTypeName();
				boolean isConnected = networkInfo.isConnected();
				sb.append("[typeName=").append(typeName).append(",isConnected=").append(isConnected).append("]");
			}
		}
		String result = "current connectStatus:\n" + (TextUtils.isEmpty(sb) ? "none network connected!" : sb);
		AnuLogUtil.d(TAG, result);
	}

	public void close() {
		try {
			// If unregistering throws, the error is only logged and the assignments below are
			// skipped, so the fields stay set.
			context.unregisterReceiver(receiver);
			// Once these are null, isOnline and open would dereference null, so a closed instance
			// cannot be reopened.
			connMgr = null;
			receiver = null;
			context = null;
			listener = null;
		} catch (Exception e) {
			AnuLogUtil.e(e);
		}
	}

	public synchronized boolean isOnline() {
		NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}

	public void open() {
		// The status is captured before registering, so the first broadcast is compared with the
		// state at open time rather than with the default false.
		currentOnlineStatus = isOnline();

		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		receiver = new Receiver();
		// Only broadcasters holding this permission reach the receiver.
		context.registerReceiver(receiver, filter, Constants.ANURA_BROADCAST_PERMISSION, null);
	}

	public synchronized void setListener(Listener listener) {
		this.listener = listener;
	}

	public class Receiver extends BroadcastReceiver {

		/**
		 * Private, so only open creates receivers.
		 */
		private Receiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) return;

			// Read before entering the block; isOnline takes the same instance lock itself.
			boolean newOnlineStatus = isOnline();
			synchronized (NetworkReceiver.this) {
				printNetworkStatus();

				// Comparison and update share the lock with setListener, so a listener swap cannot
				// interleave with a notification, and repeated broadcasts with an unchanged status
				// trigger no callback.
				boolean isOnlineStatusChanged = currentOnlineStatus != newOnlineStatus;
				AnuLogUtil.d(TAG, "isOnlineStatusChanged=" + isOnlineStatusChanged + ",isOnline=" + newOnlineStatus);
				if (isOnlineStatusChanged && listener != null) {
					if (newOnlineStatus) {
						listener.onNetworkConnected();
					} else {
						listener.onNetworkDisconnected();
					}
				}
				currentOnlineStatus = newOnlineStatus;
			}
		}
	}

	public interface Listener {
		void onNetworkConnected();

		void onNetworkDisconnected();
	}
}
