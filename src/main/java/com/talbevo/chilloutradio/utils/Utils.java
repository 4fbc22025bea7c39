/*
 * Static helpers for three jobs: turning a TelephonyManager network type into a readable name,
 * reading this app's version name and code from PackageManager, and checking that a string is an
 * http or https web address.
 */
package com.talbevo.chilloutradio.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.webkit.URLUtil;

public class Utils {

    /** The name of a TelephonyManager network type, for reports. */
    public static String mapNetworkTypeToName(int networkType) {
        // Each case is a TelephonyManager constant, so building this class needs an SDK that
        // declares all of them, NR included.
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS: return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE: return "EDGE";
            case TelephonyManager.NETWORK_TYPE_UMTS: return "UMTS";
            case TelephonyManager.NETWORK_TYPE_CDMA: return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EVDO_0: return "EVDO rev. 0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A: return "EVDO rev. A";
            case TelephonyManager.NETWORK_TYPE_EVDO_B: return "EVDO rev. B";
            case TelephonyManager.NETWORK_TYPE_1xRTT: return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_HSDPA: return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA: return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_HSPA: return "HSPA";
            case TelephonyManager.NETWORK_TYPE_HSPAP: return "HSPA+";
            case TelephonyManager.NETWORK_TYPE_IDEN: return "iDEN";
            case TelephonyManager.NETWORK_TYPE_EHRPD: return "eHRPD";
            case TelephonyManager.NETWORK_TYPE_LTE: return "LTE";
            case TelephonyManager.NETWORK_TYPE_GSM: return "GSM";
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA: return "TD-SCDMA";
            case TelephonyManager.NETWORK_TYPE_IWLAN: return "IWLAN";
            case TelephonyManager.NETWORK_TYPE_NR: return "NR";
            // Values with no case, such as NETWORK_TYPE_UNKNOWN, fall through to "Unknown".
            default: return "Unknown";
        }
    }

    /**
     * Returns the manifest's versionName, or null when the package lookup fails.
     */
    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    /** The version code, which the status file's app version is compared with. */
    @SuppressWarnings("deprecation")
    public static int getAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        // versionCode is deprecated in favour of getLongVersionCode, hence the suppression; when
        // the package cannot be found the result is 0.
        return info == null ? 0 : info.versionCode;
    }

    /** An http or https URL of a web address. */
    public static boolean isCorrectUrl(String url) {
        return URLUtil.isNetworkUrl(url) && Patterns.WEB_URL.matcher(url).matches();
    }

    /**
     * Asks for this app's own package with no extra flags; NameNotFoundException becomes null, and
     * each version getter turns null into its default.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
