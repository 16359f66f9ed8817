/*
 * Static, stateless helpers that query the device: network state, Google Play services
 * availability, the installed version code, and conversion from dp to pixels. Each method takes
 * only the context it needs.
 */
package net.renvivex.android.anaara.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class DeviceUtils {

    private static final String TAG = "DeviceUtils";

    /**
     * True when the active network is connected.
     */
    public static boolean isConnectionAvailable(Context context) {
        // getActiveNetworkInfo returns null when there is no network, hence the null check before
        // isConnected.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * True when Google Play services can be used on this device.
     */
    public static boolean checkPlayServices(Activity activity) {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        // Any result other than SUCCESS counts as unavailable, including results the user could
        // resolve; no error dialog is shown here.
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.i(TAG, "Google Play services not available: " + resultCode);
            return false;
        }
        return true;
    }

    /**
     * The installed version code, or -1 when it cannot be read.
     */
    public static int getAppVersion(Context context) {
        try {
            // Flag 0 requests no extra package details, since only versionCode is read.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Could not get package name: " + e);
            // Real version codes are positive, so -1 lets callers tell this failure apart from any
            // real version.
            return -1;
        }
    }

    public static int getPixelsFromDps(Context context, int dps) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel instead of truncating. At density
        // 1.5, 3 dp gives 4.5 + 0.5 = 5.0, so the result is 5 px rather than 4.
        return (int) (dps * scale + 0.5f);
    }
}
