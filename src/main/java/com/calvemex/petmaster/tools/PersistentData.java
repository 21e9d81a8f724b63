/*
 * Process-wide singleton over the private preferences file "prefs.dat". It stores a device ID,
 * install referrer, pending notification count, GCM registration ID and the app version that ID
 * was registered under. from() builds the instance on its first call, and later calls ignore their
 * context. Each setter commits synchronously. close() clears both statics so the next from()
 * reopens the file.
 */
package com.calvemex.petmaster.tools;

import android.content.Context;
import android.content.SharedPreferences;

public class PersistentData {
    private static PersistentData mInstance = null;
    /**
     * Static and assigned only in the constructor, so it is shared by whatever instance from()
     * returned.
     */
    private static SharedPreferences mPrefs;

    private final static String KEY_DEVICE_ID = "com.dallario.apps.petmaster.deviceID";
    private final static String KEY_INSTALL_REFERRER = "com.dallario.apps.petmaster.installReferrer";
    private final static String KEY_NOTIFICATION_COUNT = "com.dallario.apps.petmaster.notificationCount";
    private final static String KEY_GCM_REG_ID = "com.dallario.apps.petmaster.registration.id";
    private final static String KEY_GCM_REG_APP_VERSION = "com.dallario.apps.petmaster.appVersion";

    private PersistentData(  Context context ) {
        mPrefs = context.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE);
    }

    /**
     * Lazy creation without synchronization; the context passed in only matters on the call that
     * creates the instance.
     */
    public static PersistentData from( Context context )
    {
        if ( mInstance == null ) {
            mInstance = new PersistentData(context);
        }

        return mInstance;
    }

    public String getDeviceID()
    {
        // An empty string is returned when no device ID has been stored.
        return mPrefs.getString(KEY_DEVICE_ID, "");
    }

    public String getInstallReferrer()
    {
        return mPrefs.getString(KEY_INSTALL_REFERRER, "");
    }

    public void setInstallReferrer(String installReferrer)
    {
        // commit() writes to disk on the calling thread before returning; the same applies to
        // every setter here.
        mPrefs.edit().putString(KEY_INSTALL_REFERRER, installReferrer).commit();
    }

    public void setDeviceID( String deviceID )
    {
        mPrefs.edit().putString(KEY_DEVICE_ID, deviceID).commit();
    }

    public int  getPendingNotifications()
    {
        return mPrefs.getInt(KEY_NOTIFICATION_COUNT, 0);
    }

    public void setPendingNotificationCount( int notificationCount )
    {
        mPrefs.edit().putInt(KEY_NOTIFICATION_COUNT, notificationCount).commit();
    }

    public String getGCMRegistrationID()
    {
        return mPrefs.getString(KEY_GCM_REG_ID, "");
    }

    public void setGCMRegistrationID( String registrationID )
    {
        mPrefs.edit().putString(KEY_GCM_REG_ID, registrationID).commit();
    }

    public int getGCMRegisteredAppVersion()
    {
        // The default of -1 marks "never registered" and keeps it apart from any stored version
        // code.
        return mPrefs.getInt(KEY_GCM_REG_APP_VERSION, -1);
    }

    public void setGCMRegisteredAppVersion( int appVersion )
    {
        mPrefs.edit().putInt(KEY_GCM_REG_APP_VERSION, appVersion).commit();
    }

    public void close()
    {
        // Getters or setters called afterwards on a reference kept from before would find mPrefs
        // null; call from() again to get a working instance.
        mInstance = null;
        mPrefs = null;
    }
}
