/*
 * Integer codes for network types as returned by DYDeviceAndOs.getNetworkType, plus a lookup from
 * a code to a fixed display label.
 */
package com.weldevex.os.info;

public class DYNetworkType {

    public static final int NET_UNKNOWN = 0;
    public static final int NET_NOT_CONNECTED = 1;
    public static final int NET_WIFI = 2;
    public static final int NET_2G = 3;
    public static final int NET_3G = 4;
    public static final int NET_4G = 5;
    public static final int NET_LTE = 6;



    public static String getKeyName(int key) {
        switch (key) {
            case NET_UNKNOWN:
                return "Unknoun";
            case NET_NOT_CONNECTED:
                return "Not_Connected";
            case NET_WIFI:
                return "WiFi";
            case NET_2G:
                return "2g";
            case NET_3G:
                return "3g";
            case NET_4G:
                return "4g";
            case NET_LTE:
                return "LTE";
            default:
                // Codes outside the table come back as their decimal text, so 9 gives "9".
                return String.valueOf(key);
        }
    }

}
