/*
 * Two static connectivity checks built on ConnectivityManager. isWifiConnected looks only at the
 * Wi-Fi network and returns false when ACCESS_NETWORK_STATE is not granted. hasNetworkConnection
 * scans every network the manager reports and returns true if a Wi-Fi or a mobile network is
 * connected.
 */
package com.calvemex.petmaster.tools;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class HardwareHelper {
    public static boolean isWifiConnected(Context context)
    {
        ConnectivityManager connManager;
        NetworkInfo network;

        // Checking the permission first avoids the SecurityException the connectivity query throws
        // without ACCESS_NETWORK_STATE; without the permission the result is simply false.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
            connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            network = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // devices without Wi-Fi hardware report no network info
            return network != null && network.isConnected();
        }

        return false;
    }

    public static boolean hasNetworkConnection(Context context) {
        boolean mobileNetwork = false, wifiNetwork = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // This method has no permission check. Network types are matched by name, ignoring case,
        // and only WIFI and MOBILE count. A device connected only through another type, such as
        // ETHERNET, therefore gets false.
        NetworkInfo[] networkInfoArray = connectivityManager.getAllNetworkInfo();
        for (NetworkInfo networkInfo : networkInfoArray) {
            if (networkInfo.getTypeName().equalsIgnoreCase("WIFI") && networkInfo.isConnected()) {
                wifiNetwork = true;
            }

            if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE") && networkInfo.isConnected()) {
                mobileNetwork = true;
            }
        }

        return (mobileNetwork || wifiNetwork);
    }
}
