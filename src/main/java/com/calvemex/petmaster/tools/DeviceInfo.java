/*
 * Static helpers that read version data for this app or any named package from the PackageManager,
 * and gather device, display, Wi-Fi and telephony facts into a JSON object. getDeviceInfoJSON
 * wraps addDeviceParams, which calls getAppVersionName, getOSVersion and
 * HardwareHelper.isWifiConnected. The methods handle failure in different ways: the version name
 * falls back to a placeholder string, the version code and JSON errors become RuntimeException,
 * and the device JSON keeps whatever fields were added before an exception. No state is shared
 * between calls.
 */
package com.calvemex.petmaster.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

    public static String getAppVersionName(Context context)
    {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be found, the literal "error" is returned in place
            // of a version name.
            versionName = "error";
        }
        return versionName;
    }

    /**
     * A package that is not installed does not cause an exception; it yields a placeholder entry
     * with versionCode -1 and lastUpdateTime 0. Only a JSONException is turned into a
     * RuntimeException.
     */
    public static String getPackageDetailsJSON(final Context context, final String packageName) throws RuntimeException
    {
        JSONObject object = new JSONObject();

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);

            object.put("packageName", packageName);
            object.put("versionCode", packageInfo.versionCode);
            object.put("versionName", packageInfo.versionName);
            object.put("lastUpdateTime", packageInfo.lastUpdateTime);
        }
        catch (PackageManager.NameNotFoundException e) {
            try {
                object.put("packageName", packageName);
                object.put("versionCode", -1);
                object.put("versionName", "do not exists");
                object.put("lastUpdateTime", 0);
            }
            catch (JSONException e1) {
                throw new RuntimeException("Could not get package name: " + e1);
            }
        }
        catch (JSONException e) {
            throw new RuntimeException("failed to add to json: " + e);
        }

        return object.toString();
    }

    public static int getAppVersionCode(Context context) throws RuntimeException
    {
        int versionCode;
        try {
            // Unlike getAppVersionName, a missing own package here becomes an unchecked exception
            // rather than a fallback value.
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
        return versionCode;
    }

    public static String getOSVersion()
    {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceInfoJSON(Context context)
    {
        // Any exception in addDeviceParams stops filling partway, and fields already put are kept.
        // For example, if the window service is null, nothing has been added yet and the result is
        // "{}".
        JSONObject obj = new JSONObject();
        try {
            addDeviceParams(context, obj);
        }
        catch ( Exception e ) {
            StringWriter writer = new StringWriter();
            PrintWriter st = new PrintWriter(writer);
            e.printStackTrace(st);
        }

        return obj.toString();
    }

    public static void addDeviceParams(Context ctx, JSONObject obj) throws JSONException
    {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        // getMetrics fills the metrics object in place with the default display's density and
        // pixel size, which are read further down.
        wm.getDefaultDisplay().getMetrics(metrics);
        TelephonyManager telManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        obj.put("brand", Build.BRAND);
        obj.put("manufacturer", Build.MANUFACTURER);
        obj.put("model", Build.MODEL);
        obj.put("app_version", getAppVersionName(ctx));
        obj.put("os_version", getOSVersion());
        boolean isWifi = HardwareHelper.isWifiConnected(ctx);
        // Stored as the strings "true" and "false" rather than JSON booleans; has_telephone
        // follows the same convention.
        obj.put("wifi", isWifi ? "true" : "false");

        obj.put("screen_dpi", metrics.densityDpi);
        obj.put("screen_height", metrics.heightPixels);
        obj.put("screen_width", metrics.widthPixels);

        // The carrier key is only added when a phone type is reported, so it is absent from the
        // JSON on devices without telephony.
        if (telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)    {
            obj.put("has_telephone", "false");
        }
        else    {
            obj.put("has_telephone", "true");
            obj.put("carrier", telManager.getNetworkOperatorName());
        }
    }
}
