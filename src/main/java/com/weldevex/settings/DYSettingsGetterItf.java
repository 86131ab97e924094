/*
 * The settings interface the rest of the SDK reads, implemented by DYSettingsHandler and reached
 * through its static getSettings. DYSettingsHandler looks each value up when it is asked, so a
 * caller that asks again after new settings arrive sees them. Intervals come back as strings of
 * seconds and queue limits as ints.
 */
package com.weldevex.settings;

/**
 * The SDK's settings as read by the rest of the code. A URL is scheme + host + address.
 */
public interface DYSettingsGetterItf {
    String getBackendScheme();
    String getRestHost();
    String getRcomHost();
    String getEventsAddress();
    String getIdentifyUserAddress();
    String getSettingsAddress();
    String getErrorLogAddress();
    String getLogVariationAddress();
    String getRcomEventAddress();
    String getRecommendationAddress();
    String getOptConsentAddress();
    String getDynamicVarAddress();
    int getMaxQueueSize();
    int getMaxMsgToFlush();
    String getSendMsgsIntervalSec();
    String getRefreshSettingsIntervalInSeconds();
    boolean getAutoSendPageViews();
    /** In seconds. */
    long getMessageDelayTolerance();
    /** "1" when location is used. */
    String getUseLocation();
    String getMobileConnectorHost();
    int getMobileConnectorWebSocketPort();
}
