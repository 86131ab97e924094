/*
 * Static helpers that read device and OS facts through the engine's context: screen dpi,
 * manufacturer, network type, battery level, OS version and language. The OS version name and dpi
 * are computed once in the static initializer, when the class is first used, so
 * DYEngine.getContext() must already return a context by then; their getters only return the
 * cached values. Network type and battery level are queried fresh on each call, and their failures
 * are logged and fall back to NET_UNKNOWN or -1 instead of being thrown.
 */
package com.weldevex.os.info;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.permission.DYPermissionHelper;
import com.weldevex.dyutils.str.DYStrUtils;
import com.weldevex.engine.DYEngine;

import java.lang.reflect.Field;
import java.util.Locale;

public class DYDeviceAndOs {

    private static String mOsVersionName;
    private static int mScreenDpi;

    static{
        mOsVersionName = extractOsName();
        mScreenDpi = extractScreenDpi();
    }

    public static int getScreenDpi () {
        return mScreenDpi;
    }

    /**
     * Extract device Dpi
     */
    @SuppressLint("NewApi")
    private static int extractScreenDpi() {

        //setup display matrix
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wManager = (WindowManager) DYEngine.getContext().getSystemService(Context.WINDOW_SERVICE);
        int dpi = -1;

        try {
            // getRealMetrics exists only from API 17; older versions fall back to getMetrics, and
            // only the density of either result is used below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                //API 17+
                wManager.getDefaultDisplay().getRealMetrics(metrics);
            } else {
                wManager.getDefaultDisplay().getMetrics(metrics);
            }

            // density is a scale against the 160 dpi baseline, so density 2.0 gives 320 and
            // density 2.625 gives 420; the cast truncates any fraction.
            dpi = (int) (metrics.density * DisplayMetrics.DENSITY_DEFAULT);

        } catch (Throwable t) {
            DYLogger.sendErrorLogMsg(t, DYStrUtils.buildStr("Faild to extract screen dpi, apiLevel=", Build.VERSION.SDK_INT));
        }

        // Stays -1 if anything inside the try threw.
        return dpi;
    }


    /**
     * Get device manufacturer
     */
    public static String getDeviceManufacturer(){
        return android.os.Build.MANUFACTURER;
    }

    /**
     * Extract network type
     */
    public static int getNetworkType () {
        
        // The result stays NET_UNKNOWN when the permission is missing, there is no active network,
        // the network is neither Wi-Fi nor mobile, the mobile subtype is not listed below, or a
        // lookup throws.
        int networkType = DYNetworkType.NET_UNKNOWN;

        if (DYPermissionHelper.permissionExist(Manifest.permission.ACCESS_NETWORK_STATE)) {
            //collect network info only in case the needed permission exists
            try {
                ConnectivityManager connMgr = (ConnectivityManager) DYEngine.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();

                if (activeInfo == null) {
                    networkType = DYNetworkType.NET_UNKNOWN;
                } else if (!activeInfo.isConnectedOrConnecting()) {
                    networkType = DYNetworkType.NET_NOT_CONNECTED;
                } else if(activeInfo.getType() == ConnectivityManager.TYPE_WIFI){
                    networkType = DYNetworkType.NET_WIFI;
                } else if(activeInfo.getType() == ConnectivityManager.TYPE_MOBILE){

                    int netSubType = activeInfo.getSubtype();

                    // Mobile subtypes map to coarse generations: for example EDGE gives NET_2G,
                    // HSPAP gives NET_3G and LTE gives NET_LTE.
                    switch(netSubType){

                        case TelephonyManager.NETWORK_TYPE_GPRS :
                        case TelephonyManager.NETWORK_TYPE_EDGE :
                        case TelephonyManager.NETWORK_TYPE_CDMA :
                        case TelephonyManager.NETWORK_TYPE_1xRTT :
                        case TelephonyManager.NETWORK_TYPE_IDEN :
                            networkType = DYNetworkType.NET_2G;
                            break;

                        case TelephonyManager.NETWORK_TYPE_UMTS :
                        case TelephonyManager.NETWORK_TYPE_EVDO_0 :
                        case TelephonyManager.NETWORK_TYPE_EVDO_A :
                        case TelephonyManager.NETWORK_TYPE_HSUPA :
                        case TelephonyManager.NETWORK_TYPE_HSDPA :
                        case TelephonyManager.NETWORK_TYPE_HSPA :
                        case TelephonyManager.NETWORK_TYPE_EVDO_B :
                        case TelephonyManager.NETWORK_TYPE_EHRPD :
                        case TelephonyManager.NETWORK_TYPE_HSPAP :
                            networkType = DYNetworkType.NET_3G;
                            break;

                        case TelephonyManager.NETWORK_TYPE_LTE :
                            networkType = DYNetworkType.NET_LTE;
                            break;

                        default:
                            networkType = DYNetworkType.NET_UNKNOWN;
                            break;

                    }

                }

            } catch (Throwable t) {
                DYLogger.e(t, "Failed to get network type, err= ", t.getMessage());
            }
        }

        return networkType;
    }


    public static int getRemainingBatteryPercentage () {

        int currentLevel = -1;

        try {

            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns
            // the last battery intent without leaving a registration behind.
            Intent batteryStatus = DYEngine.getContext().registerReceiver(null, ifilter);

            if (batteryStatus != null) {
               currentLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            }

        } catch (Throwable e) {
            DYLogger.e(e, "Faild to extract batteryStatus");
        }

        // -1 when there is no sticky intent, the intent has no level extra, or the query threw.
        return currentLevel;

    }


    /**
     * get os version name
     */
    public static String getOsVersionName(){ return mOsVersionName;}


    /**
     * get os version code
     */
    public static String getOsVersion(){return Build.VERSION.RELEASE;}


    /**
     * extract version name by matching the api level
     */
    private static String extractOsName () {

        // Scans the public fields of Build.VERSION_CODES for one whose int value equals the
        // running SDK_INT and returns that constant's name; for example on API 17 the field
        // JELLY_BEAN_MR1 matches and "JELLY_BEAN_MR1" is returned.
        String osVersionName = null;

        //get all os versions
        Field[] fields = Build.VERSION_CODES.class.getFields();

        for (Field field : fields) {

            String fieldName = field.getName();
            int fieldValue = -1;

            try {

                // The fields are static, so the instance argument is ignored; a field that is not
                // an int makes getInt throw, which leaves -1 so it cannot match.
                fieldValue = field.getInt(new Object());

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            // The first matching field in reflection order wins; with no match the result stays
            // null.
            if (fieldValue == Build.VERSION.SDK_INT) {
                osVersionName = fieldName;
                break;
            }
        }

        return osVersionName;
    }


    /**
     * This function return system device language
     */
    public static String getLanguage(){
        // Lowercase language code of the JVM default locale, such as "en".
        return Locale.getDefault().getLanguage();
    }

}
