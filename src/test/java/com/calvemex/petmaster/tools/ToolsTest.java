/*
 * Robolectric tests for the device and storage helpers: DeviceInfo's JSON and version readers,
 * HardwareHelper's network checks, StorageInfo's space sizes and PersistentData's stored values.
 * Shadows fake the connectivity, telephony and filesystem state that each helper reads, and some
 * calls pass the activity and others the application as the context. Shared singletons are reset
 * after each test.
 */
package com.calvemex.petmaster.tools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.calvemex.petmaster.android.GameActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowConnectivityManager connectivity =
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));

    /**
     * Builds and resumes a GameActivity and returns it as the context, for calls that take the
     * activity rather than the application.
     */
    private static Context game() {
        Robolectric.buildActivity(GameActivity.class).setup();
        return GameActivity.instance;
    }

    @After
    public void resetSingletons() {
        PersistentData.from(app).close();
        GameActivity.instance = null;
    }

    /**
     * The shadow factory takes no type name, so the name is set by reflection.
     */
    private static NetworkInfo network(int type, String typeName, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, connected);
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        return info;
    }

    @Test
    public void describesTheDevice() throws Exception {
        // Without this permission wifi reads as false, as the permission test below shows.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", true));
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(telephony).setNetworkOperatorName("Carrier");

        JSONObject info = new JSONObject(DeviceInfo.getDeviceInfoJSON(game()));
        assertEquals(Build.BRAND, info.getString("brand"));
        assertEquals(Build.MODEL, info.getString("model"));
        assertEquals("1.0", info.getString("app_version"));
        assertEquals(Build.VERSION.RELEASE, info.getString("os_version"));
        // Wifi and telephone flags are stored as the strings "true" and "false", not as JSON
        // booleans.
        assertEquals("true", info.getString("wifi"));
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, info.getInt("screen_width"));
        assertEquals("true", info.getString("has_telephone"));
        assertEquals("Carrier", info.getString("carrier"));

        // With no phone type, has_telephone turns "false" and the carrier key is left out
        // entirely.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        info = new JSONObject(DeviceInfo.getDeviceInfoJSON(app));
        assertEquals("false", info.getString("has_telephone"));
        assertFalse(info.has("carrier"));
    }

    @Test
    public void describesAPackageOrItsAbsence() throws Exception {
        JSONObject own = new JSONObject(DeviceInfo.getPackageDetailsJSON(game(), app.getPackageName()));
        assertEquals(1, own.getInt("versionCode"));
        assertEquals("1.0", own.getString("versionName"));

        // A package that is not installed still yields JSON: its name echoed back, versionCode -1
        // and lastUpdateTime 0.
        JSONObject absent = new JSONObject(DeviceInfo.getPackageDetailsJSON(app, "com.example.absent"));
        assertEquals("com.example.absent", absent.getString("packageName"));
        assertEquals(-1, absent.getInt("versionCode"));
        assertEquals(0, absent.getLong("lastUpdateTime"));
    }

    @Test
    public void givesTheManifestVersionsAndTheOsRelease() {
        Context game = game();
        assertEquals("1.0", DeviceInfo.getAppVersionName(game));
        assertEquals(1, DeviceInfo.getAppVersionCode(game));
        assertEquals(Build.VERSION.RELEASE, DeviceInfo.getOSVersion());
    }

    @Test
    public void reportsWifiOnlyWithThePermission() {
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", true));
        // A denied permission makes the check false even though the wifi network is connected.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        assertFalse(HardwareHelper.isWifiConnected(app));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        assertTrue(HardwareHelper.isWifiConnected(app));
        // With the permission granted, a wifi network that is not connected still counts as false.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", false));
        assertFalse(HardwareHelper.isWifiConnected(app));
    }

    @Test
    public void countsOnlyConnectedWifiOrMobileNetworks() {
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
        // A connected Bluetooth network does not count; only a connected wifi or mobile network
        // does.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH, network(ConnectivityManager.TYPE_BLUETOOTH, "BLUETOOTH", true));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", false));
        assertFalse(HardwareHelper.hasNetworkConnection(app));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", true));
        assertTrue(HardwareHelper.hasNetworkConnection(app));
    }

    @Test
    public void measuresStorageInKibibytes() {
        // ShadowStatFs counts 4096-byte blocks: 4 KiB a block.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 600, 500);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000, 20, 10);
        // 1000000 blocks × 4 KiB gives 4000000 KiB in total.
        assertEquals(4000000, StorageInfo.totalSpace(false));
        // Available space uses the third count, 500 blocks × 4 = 2000, not the 600 free blocks.
        assertEquals(2000, StorageInfo.availableSpace(false));
        // The external directory gives 2000 × 4 = 8000 KiB in total and 10 × 4 = 40 KiB available.
        assertEquals(8000, StorageInfo.totalSpace(true));
        assertEquals(40, StorageInfo.availableSpace(true));
    }

    @Test
    public void storesValuesAndGivesDefaultsWhenNoneWasStored() {
        PersistentData data = PersistentData.from(game());
        // Unstored values read as "", -1 and 0.
        assertEquals("", data.getGCMRegistrationID());
        assertEquals(-1, data.getGCMRegisteredAppVersion());
        assertEquals(0, data.getPendingNotifications());

        data.setGCMRegistrationID("registration");
        data.setGCMRegisteredAppVersion(3);
        data.setPendingNotificationCount(2);
        // Closing and reopening through the application context shows that the values persist and
        // that both contexts reach the same store.
        data.close();

        data = PersistentData.from(app);
        assertEquals("registration", data.getGCMRegistrationID());
        assertEquals(3, data.getGCMRegisteredAppVersion());
        assertEquals(2, data.getPendingNotifications());
    }
}
