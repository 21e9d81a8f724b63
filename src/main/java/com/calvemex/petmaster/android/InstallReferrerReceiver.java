/*
 * Receives a broadcast with a "referrer" extra and saves that value through PersistentData, where
 * GameActivity.installReferrer later reads it; a missing extra passes null on.
 */
package com.calvemex.petmaster.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calvemex.petmaster.tools.PersistentData;

public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrerUrl = intent.getStringExtra("referrer");
        PersistentData data = PersistentData.from(context);
        data.setInstallReferrer(referrerUrl);
        Log.d("Unity", "InstallReferrer :: storing install referrer");
    }
}
