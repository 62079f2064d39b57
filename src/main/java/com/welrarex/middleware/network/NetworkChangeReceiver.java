/*
 * Broadcast receiver that, once registered with a context, forwards each connectivity-change
 * broadcast to the single listener given to its constructor.
 */
package com.welrarex.middleware.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

public class NetworkChangeReceiver extends BroadcastReceiver {

	private ConnectivityListener listener;

	public NetworkChangeReceiver(ConnectivityListener networkListener) {
		listener = networkListener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the connectivity action reaches the listener; any other action is ignored.
		switch (intent.getAction()) {
		case ConnectivityManager.CONNECTIVITY_ACTION:
			listener.onNetworkChanged();
			break;

		}
	}

	/**
	 * Registers for the connectivity action alone, which is the case that the switch in onReceive
	 * matches.
	 */
	public void register(Context context) {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(this, intentFilter);
	}

	public interface ConnectivityListener {
		void onNetworkChanged();
	}
}
