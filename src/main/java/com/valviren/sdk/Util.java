/*
 * Static helpers for an app: opening store pages and other apps, formatting and truncating
 * numbers, running a command, reading device, network, display and settings facts, checking
 * identifier formats, and rebuilding UTM query strings. The class holds no fields and no method
 * calls another except the store overload and the coin formatter, so no call has to come before
 * another. Most device readers wrap their framework calls in catch blocks for both Error and
 * Exception and fall back to a default ("", false, 0 or null) instead of throwing. Readers guarded
 * by a permission check return that same default when the permission is not granted.
 */
package com.valviren.sdk;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Has no fields, so every method's result depends only on its arguments and the current device
 * state.
 */
public class Util {


    /**
     * @param callerActivity Activity
     * @param pkg            String
     * @return void
     * Open appstore with package name
     */
    public static void openAppStore(Activity callerActivity, String pkg) {
        // Passing a null referrer skips the referrer query, so the store link carries only the
        // package id.
        Util.openAppStore(callerActivity, pkg, null);
    }

    /**
     * @param callerActivity Activity
     * @param pkg            String
     * @param referrer       String
     * @return void
     * Open appstore with package name
     */
    public static void openAppStore(Activity callerActivity, String pkg, String referrer) {
        // The query stays empty for a null or empty referrer, so only a non-empty referrer adds a
        // parameter to the link.
        String query = "";
        if (null != referrer && !referrer.equals("")) {
            try {
                // Encoding keeps a referrer that has its own separators inside one parameter, e.g.
                // "utm_source=x&y=1" becomes "utm_source%3Dx%26y%3D1".
                query = "&referrer=" + URLEncoder.encode(referrer, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                query = "";
            }
        }

        try {
            // The market scheme is tried first so that an installed store app handles the link
            // directly.
            callerActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=" + pkg + query)));
        } catch (ActivityNotFoundException anfe) {
            // Only reached when nothing handles the market scheme; the same id and referrer go to
            // the store's web page, and if no activity handles that either, the
            // ActivityNotFoundException reaches the caller.
            callerActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="
                            + pkg + query)));
        }
    }

    /**
     * @param ctx         Context
     * @param pkg         String
     * @return boolean
     * Check whether the package is installed in device
     */
    public static boolean isAppInstalled(Context ctx, String pkg) {
        boolean isInstalled = false;
        PackageManager pm = ctx.getPackageManager();

        try {
            // Any successful lookup counts as installed; only NameNotFoundException gives false,
            // and any other exception reaches the caller.
            pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }

        return isInstalled;
    }

    /**
     * @param callerActivity Activity
     * @param pkg            String
     * @return void
     * Open package application
     */
    public static void openApp(Activity callerActivity, String pkg) {
        Intent appIntent = callerActivity.getPackageManager().getLaunchIntentForPackage(pkg);
        // null when the package is not installed or has no launcher activity
        if (appIntent != null) callerActivity.startActivity(appIntent);
    }

    /**
     * @param unroundedNumber double
     * @param decimalPlaces   int
     * @return double
     * Truncate double digits to x digits
     */
    public static double truncateTo(double unroundedNumber, int decimalPlaces) {
        // The cast drops the extra digits toward zero, e.g. 1.2389 with 2 places gives 123.89,
        // then 123, then 1.23, and -1.239 gives -1.23; the product has to fit in an int for the
        // result to be meaningful.
        int truncatedNumberInt = (int) (unroundedNumber * Math.pow(10, decimalPlaces));
        return truncatedNumberInt / Math.pow(10, decimalPlaces);
    }

    /**
     * @param coin int
     * @return String
     * Convert coin amount to string with K suffix
     */
    public static String coinAbbreviation(int coin) {
        String shortCoin = "";
        // Amounts below 1000, including zero and negatives, are printed as plain integers with no
        // suffix.
        if (coin >= 1000) {
            DecimalFormat nf = new DecimalFormat("#.#");
            // The value is cut to two decimals, then "#.#" rounds it to one, e.g. 1500 gives
            // "1.5K", 1000 gives "1K" and 1999 gives 1.99, shown as "2K"; DecimalFormat uses the
            // default locale's decimal separator.
            shortCoin =
                    nf.format(Util.truncateTo(coin / 1000.0, 2)) + "K";
        } else {
            shortCoin = Integer.toString(coin);
        }
        return shortCoin;
    }

    /**
     * @param num long
     * @return String
     * Format number string with commas
     */
    public static String formatNumber(long num) {
        // Grouping follows the default locale, e.g. 1234567 becomes "1,234,567" in US English.
        NumberFormat formatter = NumberFormat.getInstance();
        return formatter.format(num);
    }

    /**
     * @param cmd String
     * @return String
     * Executes a shell command
     */
    public static String execCommand(String cmd) {

        String out = "";
        try {
            // Runtime.exec(String) splits the command on whitespace and runs it directly without a
            // shell, so pipes, redirection and quoting are not interpreted.
            Process p = Runtime.getRuntime().exec(cmd);
            BufferedReader in = new BufferedReader(new InputStreamReader(p
                    .getInputStream()));
            int read;
            char[] buff = new char[4096];
            StringBuffer output = new StringBuffer();
            // Standard output is drained to end of stream before waitFor, so the child cannot
            // block on a full output pipe; standard error is not read.
            while ((read = in.read(buff)) > 0) {
                output.append(buff, 0, read);
            }
            in.close();
            // The exit status is not inspected; an IOException or an interrupt leaves the result
            // as the empty string.
            p.waitFor();
            out = output.toString();
        } catch (IOException ex) {
        } catch (InterruptedException ex) {
        }

        return out;
    }

    /**
     * @param min int
     * @param max int
     * @return int
     * Generate a random number between min and max
     */
    public static int randomWithRange(int min, int max) {
        // Both ends are included, e.g. min 3 and max 5 give range 3, and Math.random() in [0,1)
        // times 3 truncates to 0, 1 or 2, giving 3, 4 or 5.
        int range = (max - min) + 1;
        return (int) (Math.random() * range) + min;

    }

    /**
     * @return int
     * Get current timestamp in seconds
     */
    public static int getCurrentTimeStamp() {
        // The long division already floors to whole seconds.
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * @return int
     * Get uptime in seconds
     */
    public static int getUpTime() {
        // uptimeMillis counts from boot and stops during deep sleep; the long division gives whole
        // seconds before Math.round is applied.
        return Math.round(SystemClock.uptimeMillis() / 1000);
    }

    /**
     * @param callerActivity Activity
     * @return int
     * Get orientation of screen
     */
    public static int getScreenOrientation(Activity callerActivity) {
        // Rotation alone cannot tell portrait from landscape, because it is measured from the
        // device's natural orientation, so the current pixel dimensions are read as well.
        int rotation = callerActivity.getWindowManager().getDefaultDisplay().getRotation();

        DisplayMetrics dm = new DisplayMetrics();
        callerActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // The result is one of the ActivityInfo orientation constants, in the form that
        // setRequestedOrientation accepts.
        int orientation = 0;
        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height) {
            // Taken when rotation and shape agree with a portrait-natural device, e.g. a phone
            // turned to rotation 90 reports width greater than height and gets LANDSCAPE.
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else {
            // Taken for landscape-natural or square screens, e.g. a tablet at rotation 0 with
            // width greater than height gets LANDSCAPE and at rotation 90 gets PORTRAIT.
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        return orientation;
    }

    /**
     * @param callerActivity Activity
     * @return String
     * Get device manufacturer name
     */
    public static String getDeviceManufacturer(Activity callerActivity) {
        return android.os.Build.MANUFACTURER;
    }

    /**
     * @param callerActivity Activity
     * @return String
     * Get Mac Address
     */
    public static String getMacAddress(Activity callerActivity) {

        String macAddress = "";

        // Without ACCESS_WIFI_STATE the Wi-Fi service is never queried and the empty string is
        // returned.
        PackageManager pm = callerActivity.getPackageManager();
        if (pm.checkPermission(
                Manifest.permission.ACCESS_WIFI_STATE,
                callerActivity.getPackageName()) == android.content.pm.PackageManager.PERMISSION_GRANTED) {

            WifiManager wifiMan = (WifiManager) callerActivity
                    .getApplicationContext().getSystemService(
                            Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            macAddress = wifiInfo.getMacAddress();

            // A null address is turned into "" so callers always get a non-null string.
            if (macAddress == null)
                return "";
        }

        return macAddress;
    }

    /**
     * @param callerActivity Activity
     * @return String
     * Get device model
     */
    public static String getDeviceModel(Activity callerActivity) {
        return android.os.Build.MODEL;
    }

    /**
     * @param callerActivity Activity
     * @return String
     * Get Device Product Name
     */
    public static String getDeviceProductName(Activity callerActivity) {
        return android.os.Build.PRODUCT;
    }

    /**
     * @param callerActivity Activity
     * @return String
     * Get MCC
     */
    public static String getDeviceMCC(Activity callerActivity) {
        try {
            TelephonyManager tel = (TelephonyManager) callerActivity
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // The operator string is the MCC followed by the MNC, e.g. "310260"; strings shorter
            // than three characters, including the empty string, yield "".
            String networkOperator = tel.getNetworkOperator();

            if (networkOperator != null) {
                if (networkOperator.length() >= 3) {
                    // The MCC is always the first three digits.
                    return networkOperator.substring(0, 3);
                }
            }
        } catch (Error e) {
        } catch (Exception e) {

        }

        return "";
    }

    /**
     * @param callerActivity Activity
     * @return String
     * Get MNC
     */
    public static String getDeviceMNC(Activity callerActivity) {
        try {
            TelephonyManager tel = (TelephonyManager) callerActivity
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = tel.getNetworkOperator();

            if (networkOperator != null) {
                if (networkOperator.length() >= 3) {
                    // Everything after the MCC is the MNC, two or three digits, e.g. "310260"
                    // gives "260"; exactly three characters give "".
                    return networkOperator.substring(3);
                }
            }

        } catch (Error e) {
        } catch (Exception e) {

        }

        return "";
    }

    /**
     * @param callerActivity Activity
     * @return String
     * Get Api Level
     */
    public static String getAPILevel(Activity callerActivity) {
        // Returned as a decimal string, e.g. 28 gives "28".
        return String.valueOf(android.os.Build.VERSION.SDK_INT);
    }

    /**
     * @param callerActivity Activity
     * @return String
     * Get Android Version
     */
    public static String getAndroidVersion(Activity callerActivity) {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * @param callerActivity Activity
     * @return String
     * get Default Locale
     */
    public static String getDefaultLocale(Activity callerActivity) {
        // Only the language code is returned, e.g. "en" for an English locale, without the country
        // part.
        return Locale.getDefault().getLanguage();
    }

    /**
     * @param callerActivity Activity
     * @return boolean
     * Check whether the network is roaming
     */
    public static boolean isNetworkRoaming(Activity callerActivity) {
        // Unlike the MCC and MNC readers, this has no catch block, so any exception from the
        // telephony service reaches the caller.
        TelephonyManager tel = (TelephonyManager) callerActivity
                .getSystemService(Context.TELEPHONY_SERVICE);
        return tel.isNetworkRoaming();
    }

    /**
     * @param callerActivity Activity
     * @return boolean
     * Check Accessibility Services
     */
    public static boolean isAccessibilityEnabled(Activity callerActivity) {
        boolean accessibilityEnabled = false;
        try {
            // getInt throws SettingNotFoundException when the setting is absent, which is caught
            // and leaves the result false.
            int accessibilityEnabledInt = Settings.Secure.getInt(
                    callerActivity.getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);

            if (accessibilityEnabledInt == 1) {
                accessibilityEnabled = true;
            }
        } catch (Error e) {
        } catch (Exception e) {

        }

        return accessibilityEnabled;
    }

    /**
     * @param callerActivity Activity
     * @return boolean
     * Check Unknown Source is Enabled
     */
    @TargetApi(17)
    public static boolean canInstallNonMarketApps(Activity callerActivity) {
        boolean nonMarketApps = false;


        // Below API 17 nothing is read and false is returned.
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            try {
                int nonMarketAppsInt = Settings.Global.getInt(
                        callerActivity.getContentResolver(),
                        Settings.Global.INSTALL_NON_MARKET_APPS);


                if (nonMarketAppsInt == 1) {
                    nonMarketApps = true;
                }
            } catch (Error | Exception e) {

                // fall back to the secure setting
                try {
                    // Used only when the global read throws, e.g. when the setting is not found
                    // there; a second failure still leaves false.
                    int nonMarketAppsInt = Settings.Secure.getInt(
                            callerActivity.getContentResolver(),
                            Settings.Secure.INSTALL_NON_MARKET_APPS);


                    if (nonMarketAppsInt == 1) {
                        nonMarketApps = true;
                    }
                } catch (Error e1) {
                } catch (Exception e1) {
                }
            }
        }

        return nonMarketApps;
    }

    /**
     * @param callerActivity Activity
     * @return boolean
     * Check NFC Exists
     */
    @TargetApi(10)
    public static boolean isNFCExists(Activity callerActivity) {
        boolean nfcExists = false;
        if (android.os.Build.VERSION.SDK_INT >= 10) {
            NfcAdapter nfcAdapter = null;
            try {
                NfcManager nfcManager = (NfcManager) callerActivity
                        .getSystemService(Context.NFC_SERVICE);
                // Any Error or Exception while getting the NFC service or its adapter leaves the
                // result false, as does a null adapter.
                nfcAdapter = nfcManager.getDefaultAdapter();
                if (nfcAdapter != null) {
                    nfcExists = true;
                }
            } catch (Error e) {
            } catch (Exception e) {

            }
        }

        return nfcExists;
    }

    /**
     * @param callerActivity Activity
     * @return boolean
     * Check is NFC enabled
     */
    @TargetApi(10)
    public static boolean isNFCEnabled(Activity callerActivity) {
        boolean nfcEnabled = false;
        if (android.os.Build.VERSION.SDK_INT >= 10) {
            NfcAdapter nfcAdapter = null;
            try {
                NfcManager nfcManager = (NfcManager) callerActivity
                        .getSystemService(Context.NFC_SERVICE);
                nfcAdapter = nfcManager.getDefaultAdapter();
                if (nfcAdapter != null) {
                    // NFC counts as enabled only when an adapter exists and reports itself
                    // enabled; having the hardware alone gives false.
                    if (nfcAdapter.isEnabled()) {
                        nfcEnabled = true;
                    }
                }
            } catch (Error e) {
            } catch (Exception e) {

            }
        }

        return nfcEnabled;
    }

    /**
     * @param callerActivity Activity
     * @return String
     * Get Network Operator Name
     */
    public static String getNetworkOperatorName(Activity callerActivity) {

        try {
            TelephonyManager tel = (TelephonyManager) callerActivity
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // A null name or any failure gives "", so callers never receive null.
            String networkOperatorName = tel.getNetworkOperatorName();
            if (networkOperatorName != null) {
                return networkOperatorName;
            }
        } catch (Error e) {
        } catch (Exception e) {

        }

        return "";
    }

    /**
     * @param callerActivity Activity
     * @return double
     * Get Screen Inch
     */
    @TargetApi(13)
    public static double getScreenInch(Activity callerActivity) {
        double screenInch = 0;
        // Below API 13, or on any failure in the block, the result stays 0.
        if (android.os.Build.VERSION.SDK_INT >= 13) {
            try {
                DisplayMetrics dm = new DisplayMetrics();
                Display display = callerActivity.getWindowManager().getDefaultDisplay();
                display.getMetrics(dm);

                // The metrics size is kept as a fallback, and getSize overrides it when it
                // succeeds.
                Point point = new Point();
                int width = dm.widthPixels;
                int height = dm.heightPixels;
                try {
                    display.getSize(point);
                    width = point.x;
                    height = point.y;
                } catch (Error e) {
                } catch (Exception e) {

                }

                // Pixels divided by densityDpi give inches per side, and the diagonal follows by
                // Pythagoras, e.g. 1080 by 1920 at 480 dpi gives 2.25 and 4, so about 4.59 inches;
                // densityDpi is the density bucket, so the figure is an estimate.
                double x = (double) width / dm.densityDpi;
                double y = (double) height / dm.densityDpi;

                double xPow = Math.pow(x, 2);
                double yPow = Math.pow(y, 2);

                screenInch = Math.sqrt(xPow + yPow);
            } catch (Error e) {
            } catch (Exception e) {

            }
        }

        return screenInch;
    }

    /**
     * @param callerActivity Activity
     * @return Location
     * Get location from phone
     */
    public static Location getCurrentLocation(Activity callerActivity) {
        Location currentLocation = null;

        PackageManager pm = callerActivity.getPackageManager();

        // Either location permission is enough; with neither, no provider is queried and null is
        // returned.
        if (pm.checkPermission(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                callerActivity.getPackageName()) == android.content.pm.PackageManager.PERMISSION_GRANTED
                ||
                pm.checkPermission(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        callerActivity.getPackageName()) == android.content.pm.PackageManager.PERMISSION_GRANTED) {

            LocationManager locationManager = (LocationManager) callerActivity.getSystemService(Context.LOCATION_SERVICE);
            boolean isGPSProviderEnabled = true;

            if (isGPSProviderEnabled) {
                try {
                    // Only cached last-known fixes are read, and no new fix is requested;
                    // providers are tried as GPS, then network, then passive, and the first
                    // non-null fix wins.
                    currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                } catch (Error e) {
                } catch (Exception e) {

                }
            }


            if (currentLocation == null) {
                try {
                    currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                } catch (Error e) {
                } catch (Exception e) {

                }
            }

            if (currentLocation == null) {
                try {
                    currentLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                } catch (Error e) {
                } catch (Exception e) {

                }
            }
        }

        return currentLocation;
    }

    /**
     * @param callerActivity Activity
     * @return String
     * Get version name from manifest
     */
    public static String getVersionName(Activity callerActivity) {
        String versionName = "";
        try {
            // Reads this app's own package; on failure the empty string is kept.
            PackageInfo pInfo = callerActivity.getPackageManager().getPackageInfo(
                    callerActivity.getPackageName(), 0);
            versionName = pInfo.versionName;

        } catch (Error e) {
        } catch (Exception e) {

        }

        return versionName;
    }

    /**
     * @param callerActivity Activity
     * @return int
     * Get version code
     */
    public static int getVersionCode(Activity callerActivity) {
        // Stays 0 when the lookup fails.
        int versionCode = 0;
        try {
            PackageInfo pInfo = callerActivity.getPackageManager().getPackageInfo(
                    callerActivity.getPackageName(), 0);

            versionCode = pInfo.versionCode;
        } catch (Error e) {
        } catch (Exception e) {

        }

        return versionCode;
    }

    /**
     * @param callerActivity Activity
     * @return String
     * Get current connection type
     */
    public static String getConnectionType(Activity callerActivity) {

        try {
            PackageManager pm = callerActivity.getPackageManager();
            if (pm.checkPermission(
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    callerActivity.getPackageName()) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                ConnectivityManager ch = (ConnectivityManager) callerActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                String networkType = null;

                NetworkInfo[] networkInfos = ch.getAllNetworkInfo();
                // Every connected entry overwrites the previous one, so when several are connected
                // the last one in the array gives the type name, such as "WIFI" or "MOBILE".
                for (NetworkInfo item : networkInfos) {
                    if (item.isConnected()) {
                        networkType = item.getTypeName();
                    }
                }

                // With the permission granted but nothing connected this returns null, while a
                // missing permission or a failure returns "".
                return networkType;
            }

        } catch (Error e) {
        } catch (Exception e) {

        }

        return "";
    }


    /**
     * @param callerActivity Activity
     * @return Point
     * Get screen dimension
     */
    @TargetApi(13)
    public static Point getScreenDimension(Activity callerActivity) {
        Point point = null;
        // Below API 11, or if the outer lookup fails, the result is null rather than a zero-sized
        // point.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            try {
                WindowManager windowManager =
                        (WindowManager) callerActivity.getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                point = new Point();

                try {
                    display.getSize(point);
                } catch (Error | Exception e) {
                    // If getSize throws, the width and height getters are used instead, so the
                    // point is still filled.
                    point.x = display.getWidth();
                    point.y = display.getHeight();
                }

            } catch (Error | Exception e) {
                point = null;
            }
        }

        return point;
    }

    /**
     * @param callerActivity Activity
     * @return boolean
     * Get hardware acceleration status
     */
    @TargetApi(11)
    public static boolean isHardwareAccelerated(Activity callerActivity) {
        boolean isHardwareBoosted = false;
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            try {
                // The decor view's first child that is a ViewGroup is checked; if there is none
                // the result stays false.
                ViewGroup vg = (ViewGroup) callerActivity.getWindow().getDecorView();
                View v = null;

                if (vg != null) {
                    for (int i = 0; i < vg.getChildCount(); i++) {
                        if (vg.getChildAt(i) instanceof ViewGroup) {
                            v = vg.getChildAt(i);
                            break;
                        }
                    }
                }

                if (v != null) {
                    // A view reports hardware acceleration only while it is attached to a
                    // hardware-accelerated window, so calling this before the window is attached
                    // gives false.
                    isHardwareBoosted = v.isHardwareAccelerated();
                }

            } catch (Error e) {
            } catch (Exception e) {

            }
        }

        return isHardwareBoosted;
    }

    /**
     * @param callerActivity Activity
     * @return boolean
     * Check is ADB enabled
     */
    @TargetApi(17)
    public static boolean isADBEnabled(Activity callerActivity) {
        boolean adbEnabled = false;


        // From API 17 the flag is read from the global settings table, and below that from the
        // secure table; a missing setting leaves false in both.
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            try {
                int adbEnabledInt = Settings.Global.getInt(
                        callerActivity.getContentResolver(),
                        Settings.Global.ADB_ENABLED);


                if (adbEnabledInt == 1) {
                    adbEnabled = true;
                }
            } catch (Error e) {
            } catch (Exception e) {

            }
        } else {
            try {
                int adbEnabledInt = Settings.Secure.getInt(
                        callerActivity.getContentResolver(),
                        Settings.Secure.ADB_ENABLED);


                if (adbEnabledInt == 1) {
                    adbEnabled = true;
                }
            } catch (Error e) {
            } catch (Exception e) {

            }
        }

        return adbEnabled;
    }

    public static String getApplicationName(Context context) {
        // A labelRes of 0 uses nonLocalizedLabel, and if that is also null String.valueOf returns
        // the text "null".
        int stringId = context.getApplicationInfo().labelRes;
        // A label given as a literal string has no resource id.
        return stringId == 0 ? String.valueOf(context.getApplicationInfo().nonLocalizedLabel) : context.getResources().getString(stringId);
    }

    public static int convertDpToPx(Context context, int input) {
        // Adding 0.5 before the cast rounds half up for positive values, e.g. 3 dp at density 1.5
        // gives 4.5 plus 0.5, so 5 px; negative inputs are truncated toward zero after the shift.
        return (int) (input * context.getResources().getDisplayMetrics().density + 0.5);
    }

    public static int convertPxToDp(Context context, int input) {
        // The same rounding in reverse, e.g. 45 px at density 3.0 gives 15.5, cast to 15 dp.
        return (int) (input / context.getResources().getDisplayMetrics().density + 0.5);
    }

    public static String getIMEI(Activity callerActivity) {
        String imei = "";
        try {
            TelephonyManager manager = null;
            // A runtime permission check, so without READ_PHONE_STATE the telephony service is not
            // queried and "" is returned; any exception also gives "".
            if (ContextCompat.checkSelfPermission(callerActivity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                manager = (TelephonyManager) callerActivity.getSystemService(Context.TELEPHONY_SERVICE);
                imei = manager.getDeviceId();
            }

        } catch (Exception ex) {
            imei = "";

        }
        return imei;
    }

    public static String getAndroidID(Activity callerActivity) {
        ContentResolver contentResolver =
                callerActivity.getContentResolver();

        // No permission check is made; the value can be tested with isAndroidIDValid.
        return Settings.Secure.getString(contentResolver,
                Settings.Secure.ANDROID_ID);
    }

    public static boolean isIntentAvailable(Context ctx, Intent intent) {
        if (null != intent) {
            final PackageManager packageManager = ctx.getPackageManager();
            // MATCH_DEFAULT_ONLY limits the match to activities that accept CATEGORY_DEFAULT, the
            // ones an implicit startActivity can resolve to.
            List<ResolveInfo> resolveInfo =
                    packageManager.queryIntentActivities(intent,
                            PackageManager.MATCH_DEFAULT_ONLY);
            if (null != resolveInfo && resolveInfo.size() > 0) {
                return true;
            }
        }

        // A null intent or no matching activity gives false.
        return false;
    }


    public static String implode(String separator, String[] params) {
        String str = "";
        // Joins in array order, e.g. "," with {"a","b","c"} gives "a,b,c"; an empty array gives ""
        // and one element is returned as is.
        if (null != params) {
            for (int i = 0; i < params.length; i++) {
                if (i == 0) {
                    str = params[i];
                } else {
                    str = str + separator + params[i];
                }
            }
        } else {
            // A null array gives null, unlike an empty array, which gives "".
            str = null;
        }

        return str;
    }

    public static boolean isNetworkConnected(Activity callerActivity) {
        ConnectivityManager cm =
                (ConnectivityManager) callerActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

        // True whenever an active network is reported, without checking whether it is actually
        // connected.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null;
    }

    public static boolean isIMEIValid(String imei) {
        boolean isValid = false;
        if (null != imei) {
            // Exactly fifteen decimal digits are required, leading zeros included; anything else,
            // including null, is invalid.
            if (imei.matches("^\\d{15}$")) {
                long imeiNumber = Long.parseLong(imei);

                // Luhn checksum over the 15 digits
                int sum = 0;
                // The loop walks digits from the right: i starts at 15 for the last digit, which
                // is not doubled, and every even i, meaning every second digit moving left, is
                // doubled.
                for (int i = 15; i >= 1; i--) {
                    int digit = (int) (imeiNumber % 10);

                    if ((i % 2) == 0) {
                        digit *= 2;
                    }

                    // A doubled digit adds its two decimal digits, e.g. 8 becomes 16 and adds 1 +
                    // 6 = 7.
                    while (digit > 0) {
                        sum = sum + digit % 10;
                        digit = digit / 10;
                    }

                    imeiNumber = imeiNumber / 10;
                }


                // The IMEI is valid when the total is a multiple of ten.
                isValid = ((sum % 10) == 0);
            }
        }


        return isValid;
    }

    public static boolean isUUIDValid(String deviceId) {
        boolean isValid = false;
        if (null != deviceId) {
            // Only the 8-4-4-4-12 hex layout is checked, in either case; the version and variant
            // digits are not checked.
            isValid = deviceId.matches("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
        }

        return isValid;
    }

    public static boolean isAndroidIDValid(String deviceId) {
        boolean isValid = false;
        if (null != deviceId) {
            // Exactly sixteen hex digits, the form returned by getAndroidID, are accepted.
            isValid = deviceId.matches("^[0-9a-fA-F]{16}$");
        }

        return isValid;
    }

    public static boolean isMACValid(String deviceId) {
        boolean isValid = false;
        if (null != deviceId) {
            // Six hex pairs with '-' or ':' between them; separators may be mixed, so
            // "AA:BB-CC:DD:EE:FF" is accepted.
            isValid = deviceId.matches("^[0-9a-fA-F]{2}[-:][0-9a-fA-F]{2}[-:][0-9a-fA-F]{2}[-:][0-9a-fA-F]{2}[-:][0-9a-fA-F]{2}[-:][0-9a-fA-F]{2}$");
        }

        return isValid;
    }

    public static String getUTMQueryString(Uri data) {
        String utmString = "";
        if (null == data) {
            return utmString;
        } else {
            // The output follows this fixed order, whatever the order in the incoming URI, and
            // names that are not present are skipped.
            String[] utmNames = new String[]{"utm_campaign", "utm_source", "utm_medium", "utm_term", "utm_content"};
            ArrayList<String> utmParam = new ArrayList<String>();

            for (String utmName : utmNames) {
                String utmValue = data.getQueryParameter(utmName);

                // getQueryParameter returns decoded values, so each is encoded again before the
                // join.
                if (null != utmValue) {
                    utmParam.add(utmName + "=" + Uri.encode(utmValue));
                }
            }

            // E.g. a URI with utm_source=a%20b and utm_campaign=x gives
            // "utm_campaign=x&utm_source=a%20b"; with none present the join gives "".
            utmString = TextUtils.join("&", utmParam);
        }

        return utmString;
    }

}
