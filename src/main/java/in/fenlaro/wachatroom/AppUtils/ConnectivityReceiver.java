/*
 * Broadcast receiver that turns each connectivity broadcast into one boolean callback. The
 * listener is fixed at construction, and registering the receiver is left to its owner.
 */
package in.fenlaro.wachatroom.AppUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Hands each connectivity change to its listener, connected or not.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    private final ConnectivityReceiverListener listener;

    public ConnectivityReceiver(ConnectivityReceiverListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo networkInfo = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network the info is null, and that is reported as disconnected rather
        // than throwing.
        listener.onNetworkConnectionChanged(networkInfo != null && networkInfo.isConnected());
    }

    public interface ConnectivityReceiverListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }
}
