/*
 * Started service that reads the Wi-Fi state on each start command and logs whether Wi-Fi is
 * switched on and whether a Wi-Fi network is connected; it acts on neither value and cannot be
 * bound.
 */
package gr.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

/**
 * Checks the Wi-Fi state each time it is started.
 */
public class WifiChecker extends Service {
    private static final String TAG = "WifiChecker";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo gives null on a device without a Wi-Fi network type, hence the null check
        // before isConnected.
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean connected = wifi != null && wifi.isConnected();
        Log.d(TAG, "wifi enabled: " + wifiManager.isWifiEnabled() + ", connected: " + connected);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
