/*
 * Singleton facade for the SDK. setContextAndInitialize builds a DYEngine from the application
 * context, the given secret and the secret stored for that context. Every instance method except
 * setCustomSettings forwards to that engine unchanged and returns whatever it returns, so
 * initialization must come before them. The first initialization also registers, once per process,
 * the activity lifecycle listener and the battery and network receivers, all feeding DYEngine's
 * dispatcher. Later initializations replace the engine but never register these again.
 */
package com.weldevex.dyapi;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.view.View;

import com.weldevex.activity.callback.DYActivityCallBackListener;
import com.weldevex.dyapi.DYApiResults.DYEvaluatorSet;
import com.weldevex.dyapi.DYApiResults.DYLoadSmartObjectResult;
import com.weldevex.dyapi.DYApiResults.DYSetSecretResult;
import com.weldevex.dyapi.DYApiResults.DYTrackResult;
import com.weldevex.dyapi.enums.DYRcomFilter;
import com.weldevex.engine.DYCustomSettings;
import com.weldevex.engine.DYEngine;
import com.weldevex.engine.DYPageContext;
import com.weldevex.engine.DYProductActivityDataListener;
import com.weldevex.engine.DYRecommendationListenerItf;
import com.weldevex.listener.itf.DYListenerItf;
import com.weldevex.os.info.DYBatteryChangeReceiver;
import com.weldevex.os.info.DYNetworkChangeReceiver;
import com.weldevex.userdata.external.DYUserData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's public entry. Every call is handed to the engine.
 */
public class DYApi {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final DYApi sInstance = new DYApi();
    /**
     * Null until the first setContextAndInitialize, and replaced by each later call.
     */
    private DYEngine mEngine;
    /**
     * Guards the one-time registration; it is read and written only inside the synchronized
     * initializer.
     */
    private boolean mStarted = false;

    private DYApi() {
    }

    public static DYApi getInstance() {
        return sInstance;
    }

    public void setContextAndInitialize(Context context, String secret) {
        // Same as the three-argument form with a null completion handler.
        setContextAndInitialize(context, secret, null);
    }

    /**
     * Builds the engine, or switches sections when the secret differs from the one in use. The
     * lifecycle callbacks and the battery and network receivers are registered once.
     */
    public synchronized void setContextAndInitialize(Context context, String secret,
                                                     DYSetSecretResult completionHandler) {
        // Using the application context keeps the engine and receivers from holding the caller's
        // activity. The cast to Application below depends on getApplicationContext returning the
        // app's Application.
        Context appContext = context.getApplicationContext();
        // The engine gets both the secret passed in and the one DYEngine.getSecret reads for this
        // context, which is what it needs to tell a changed secret from the same one again.
        mEngine = new DYEngine(appContext, secret, DYEngine.getSecret(appContext), completionHandler);
        if (!mStarted) {
            mStarted = true;
            ((Application) appContext).registerActivityLifecycleCallbacks(new DYActivityCallBackListener());
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver also gets the current
            // battery state right after registration.
            appContext.registerReceiver(new DYBatteryChangeReceiver(DYEngine.getDispatcher()),
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // On newer Android versions CONNECTIVITY_ACTION is delivered only to receivers
            // registered at runtime, as this one is.
            appContext.registerReceiver(new DYNetworkChangeReceiver(DYEngine.getDispatcher()),
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public void setCustomSettings(DYCustomSettings customSettings) {
        // Static on DYEngine, so unlike the other forwarders it does not use mEngine and works
        // before initialization.
        DYEngine.setCustomSettings(customSettings);
    }

    public void setListener(DYListenerItf listener) {
        // Goes to the current engine. An engine built by a later setContextAndInitialize receives
        // the listener only if this is called again.
        mEngine.onListenerSet(listener);
    }

    public void consentOpt(boolean consent) {
        mEngine.consentOpt(consent);
    }

    public boolean trackEvent(String eventName, JSONObject props) {
        return trackEvent(eventName, props, null);
    }

    public boolean trackEvent(String eventName, JSONObject props, DYTrackResult completionHandler) {
        // completionHandler may be null, as the two-argument form passes; the boolean comes from
        // the engine.
        return mEngine.onTrackEvent(eventName, props, completionHandler);
    }

    public boolean trackPageView(String uniqueID, DYPageContext context) {
        return trackPageView(uniqueID, context, null);
    }

    public boolean trackPageView(String uniqueID, DYPageContext context, DYTrackResult completionHandler) {
        return mEngine.onTrackPageView(uniqueID, context, completionHandler);
    }

    public boolean setUserData(DYUserData data) {
        return mEngine.setUserData(data);
    }

    public JSONArray getUserAudiences() {
        return mEngine.getUserAudiences();
    }

    public Object getSmartVariableValue(String variableName, Object defaultValue) {
        return mEngine.getSmartVariableValue(variableName, defaultValue);
    }

    public void loadSmartObject(String smartObjectId, View smartObjectView,
                                String recommendationsFallbackUrl,
                                DYLoadSmartObjectResult completionHandler) {
        mEngine.loadSmartObject(smartObjectId, smartObjectView, recommendationsFallbackUrl, completionHandler);
    }

    public JSONObject getSmartObjectData(String smartObjectId) {
        return mEngine.getSmartObjectData(smartObjectId);
    }

    public void trackSmartObject(String smartObjectID, String interactionName) {
        mEngine.trackSmartObject(smartObjectID, interactionName);
    }

    public void getRecommendations(String widgetID, JSONObject templateContext,
                                   ArrayList<DYRcomFilter> clientFilters, boolean noRealImpression,
                                   DYRecommendationListenerItf listener, int page, int pageSize,
                                   JSONArray realtimeFilters) {
        // Every argument, including page and pageSize, is passed to the engine unchecked.
        mEngine.getRecommendations(widgetID, templateContext, clientFilters, noRealImpression,
                listener, page, pageSize, realtimeFilters);
    }

    public boolean setAffinities(JSONObject affinities) {
        return mEngine.setAffinities(affinities);
    }

    public void setEvaluator(String evalId, JSONArray upstreamSegments,
                             boolean propagateToNextSession, DYEvaluatorSet completionHandler) {
        mEngine.setEvaluator(evalId, upstreamSegments, propagateToNextSession, completionHandler);
    }

    public boolean trackRcomClick(String widgetId, String sku) {
        return mEngine.trackRcomClick(widgetId, sku);
    }

    public boolean trackRcomRealImpression(String widgetId, String[] skuArray) {
        return mEngine.trackRcomRealImpression(widgetId, skuArray);
    }

    public boolean setPushNotificationId(String token, boolean toReport) {
        return mEngine.setPushNotificationId(token, toReport);
    }

    public boolean subscribeToPushNotification(boolean subscribe) {
        return mEngine.subscribeToPushNotification(subscribe);
    }

    public JSONObject getUserAffinityProfile() {
        return mEngine.getUserAffinityProfile();
    }

    public void getProductActivityData(JSONArray skuArray, JSONArray durationArray, String funnelType,
                                       boolean fullData, DYProductActivityDataListener listener) {
        mEngine.getProductActivityData(skuArray, durationArray, funnelType, fullData, listener);
    }
}
