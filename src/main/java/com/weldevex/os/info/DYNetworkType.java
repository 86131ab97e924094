package com.weldevex.os.info;

public class DYNetworkType {

    public static final int NET_UNKNOWN = 0;
    public static final int NET_NOT_CONNECTED = 1;
    public static final int NET_WIFI = 2;
    public static final int NET_2G = 3;
    public static final int NET_3G = 4;
    public static final int NET_4G = 5;
    public static final int NET_LTE = 6;



    /**
     * Names match the constant values 0 to 6. Any other code comes back as its decimal text, e.g.
     * 9 gives "9".
     */
    public static String getKeyName(int key) {
        switch (key) {
            case 0:
                return "Unknoun";
            case 1:
                return "Not_Connected";
            case 2:
                return "WiFi";
            case 3:
                return "2g";
            case 4:
                return "3g";
            case 5:
                return "4g";
            case 6:
                return "LTE";
            default:
                return String.valueOf(key);
        }
    }

}
