/*
 * Asks ConnectivityManager whether the device currently has a connected active network.
 */
package com.selmenix.mycashflow.utilidades;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InternetConexion {

    //Devuelve true si hay una red activa y conectada.
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, so null is checked before
        // isConnected.
        return netInfo != null && netInfo.isConnected();
    }
}
