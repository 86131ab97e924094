/*
 * Central entry point of the SDK: a constructor sets up or switches a section, and public API
 * methods then turn calls into event messages. Handlers are kept in static fields and registered
 * on one static events dispatcher, and the engine registers itself last so it can see events too.
 * Most API calls first check the stored opt-out state, then post a task to a pausable API executor
 * that forwards a message to the dispatcher. Both executors are resumed when the experiments-ready
 * event reaches this engine's onEvent. Section switching pauses and clears the dispatcher, shuts
 * handlers down, clears cached data and registers fresh handlers.
 */
package com.weldevex.engine;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.weldevex.dyapi.DYApiResults.DYEvaluatorSet;
import com.weldevex.dyapi.DYApiResults.DYLoadSmartObjectResult;
import com.weldevex.dyapi.DYApiResults.DYSetSecretResult;
import com.weldevex.dyapi.DYApiResults.DYTrackResult;
import com.weldevex.dyapi.enums.DYRcomFilter;
import com.weldevex.dyjshandler.DYJSHandler;
import com.weldevex.dyjshandler.DYJSStorageUtils;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.file.DYFilePaths;
import com.weldevex.dyutils.preferences.DYPreferencesHelper;
import com.weldevex.dyutils.str.DYStrUtils;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.dyutils.threads.DYThreadFactory;
import com.weldevex.dyutils.threads.PausableExecutorService;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.DYEventsDispatcher;
import com.weldevex.eventsdispatcher.msgs.DYDelegetaSetEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYGetRecommendationMsg;
import com.weldevex.eventsdispatcher.msgs.DYInitEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYLoadSmartObjectMsg;
import com.weldevex.eventsdispatcher.msgs.DYOptConsentMsg;
import com.weldevex.eventsdispatcher.msgs.DYPageViewEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYProductActivityDataMsg;
import com.weldevex.eventsdispatcher.msgs.DYPushNotifDataMsg;
import com.weldevex.eventsdispatcher.msgs.DYSetAffinitiesMsg;
import com.weldevex.eventsdispatcher.msgs.DYSetEvaluatorMsg;
import com.weldevex.eventsdispatcher.msgs.DYSetUserDataEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYStateChangedMsg;
import com.weldevex.eventsdispatcher.msgs.DYTrackCustomEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYTrackRcomEvent;
import com.weldevex.gestures.DYGestureHandler;
import com.weldevex.http.messages.DYMsgQueueHandler;
import com.weldevex.http.volley.RequestQueue;
import com.weldevex.http.volley.toolbox.JsonObjectRequest;
import com.weldevex.http.volley.toolbox.RequestFuture;
import com.weldevex.http.volley.toolbox.Volley;
import com.weldevex.listener.DYListenerHandler;
import com.weldevex.listener.itf.DYListenerItf;
import com.weldevex.location.DYLocationHandler;
import com.weldevex.mobilebridge.DYMobileBridgeHandler;
import com.weldevex.settings.DYSettingsGetterItf;
import com.weldevex.settings.DYSettingsHandler;
import com.weldevex.smartaction.DYSmartActionHandler;
import com.weldevex.smartobject.DYSmartObjectHandler;
import com.weldevex.state.DYExperimentsState;
import com.weldevex.state.DYInitState;
import com.weldevex.state.DYOptConsent;
import com.weldevex.state.DYRecommendationHolder;
import com.weldevex.state.DYState;
import com.weldevex.state.DYStateHandler;
import com.weldevex.ui.DYNotificationHandler;
import com.weldevex.ui.DYUIUtils;
import com.weldevex.userdata.DYInnerUserDataGetterItf;
import com.weldevex.userdata.DYUserDataHandler;
import com.weldevex.userdata.external.DYUserData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DYEngine extends DYAbstractEventsDispatcher {

    /**
     * Weak reference, so getContext returns null once the host context has been collected; it is
     * set only in the constructor, so the constructor must run before any static method reads it.
     */
    private static WeakReference<Context> sContext;

    /**
     * The single dispatcher shared by all engine instances; handlers registered on it live past
     * one instance and are replaced during a section switch.
     */
    private static final DYEventsDispatcher sDispatcher = new DYEventsDispatcher();
    /**
     * Handler references are static, so constructing another engine overwrites them in
     * registerHandlers and every instance then talks to the newest set.
     */
    private static DYListenerHandler mListenerHandler;
    private static DYSettingsHandler mSettingsHandler;
    private static DYStateHandler mStateHandler;
    private static DYUserDataHandler mUserDataHandler;
    private static DYJSHandler mJSHandler;
    private static DYMsgQueueHandler mMsgQueueHandler;
    private static DYCustomSettings mCustomSettings;
    private static DYMobileBridgeHandler mMobileBridgeHandler;
    private static DYGestureHandler mGestureHandler;
    private static DYSmartActionHandler mSmartActionHandler;
    private static DYSmartObjectHandler mSmartObjectHandler;
    /**
     * Static flag shared by all instances; it is set only after build or switchSections finish
     * without throwing, and resetHandlers clears it first.
     */
    private static boolean mInitialized = false;

    /**
     * Executor used by setUserData; onEvent resumes it together with the API executor on the
     * experiments-ready event.
     */
    private static final PausableExecutorService sDYEngineExecutor
            = new PausableExecutorService(1,
            new DYThreadFactory("DYEngineExecutor"), true);
    /**
     * Executor behind runOnDYAPIExecutor, which most API methods use to forward messages off the
     * caller's thread.
     */
    private static final PausableExecutorService sDYAPIExecutor
            = new PausableExecutorService(1,
            new DYThreadFactory("DYAPIs"), true);


    public static Context getContext() {
        return sContext.get();
    }

    public static DYEventsDispatcher getDispatcher() {
        return sDispatcher;
    }

    public DYEngine(Context context, String secret, String prevSecret,
                    DYSetSecretResult completionHandler) {
        sContext = new WeakReference<>(context);
        DYLogger.w("*** DYApi Ver ", "3.7.8", " initiated ***");

        // Chooses a full build on a first start (no previous secret), on the same secret again, or
        // while nothing is initialized; only a different secret on an initialized engine switches
        // sections. Example: prevSecret "A", secret "B", mInitialized true leads to
        // switchSections.
        if (prevSecret == null || secret.equals(prevSecret) || !mInitialized) {
            build(secret, completionHandler);
        } else {
            switchSections(secret, completionHandler);
        }
    }

    /**
     * The settings are always stored, but they are only applied now if the engine is initialized;
     * otherwise build applies them later through updateGlobalSettings and
     * registerNotificationChannel.
     */
    public static void setCustomSettings(DYCustomSettings customSettings) {
        mCustomSettings = customSettings;
        if (mInitialized) {
            updateNotificationChannel(customSettings);
            updateGlobalSettings(customSettings);
        }
    }

    /**
     * Prefers the user id held by the live user data handler and falls back to the value stored in
     * preferences when no handler data is available.
     */
    private static String getUserId() {
        String userId;
        DYInnerUserDataGetterItf userData = DYUserDataHandler.getInnerUserData();
        if (userData != null) {
            userId = userData.getUserID();
        } else {
            DYPreferencesHelper prefHelper = new DYPreferencesHelper();
            userId = prefHelper.getUserId();
        }
        return userId;
    }

    /**
     * Same lookup order as getUserId, but the preferences helper is built with the given context,
     * so this one works even before the engine has stored its own context.
     */
    public static String getSecret(Context context) {
        String secret;
        DYInnerUserDataGetterItf userData = DYUserDataHandler.getInnerUserData();
        if (userData != null) {
            secret = userData.getSecret();
        } else {
            DYPreferencesHelper prefHelper = new DYPreferencesHelper(context);
            secret = prefHelper.getSecret();
        }
        return secret;
    }

    private static void setSecretToPref(String secret) {
        DYPreferencesHelper prefHelper = new DYPreferencesHelper();
        prefHelper.setSecret(secret);
    }

    public static void setUserIdToPref(String userId) {
        DYPreferencesHelper prefHelper = new DYPreferencesHelper();
        prefHelper.setUserId(userId);
    }

    /**
     * Only the EU and global server types change hosts; any other type, or null settings, leaves
     * the settings handler's current hosts as they are.
     */
    private static void updateGlobalSettings(DYCustomSettings customSettings) {
        if (customSettings != null) {
            switch (customSettings.getServerType()) {
                case DYCustomSettings.SERVER_TYPE_EU:
                    mSettingsHandler.updateRestHost("rest-eu.weldevex.com");
                    mSettingsHandler.updateMobileConnectorHost("mobile-connector-eu.weldevex.com", 54040);
                    break;
                case DYCustomSettings.SERVER_TYPE_GLOBAL:
                    mSettingsHandler.updateRestHost("rest.weldevex.com");
                    mSettingsHandler.updateMobileConnectorHost("mobile-connector.weldevex.com", 54040);
                    break;
            }
        }
    }

    /**
     * Nothing is updated unless a channel name is set; the description is passed through even when
     * it is null.
     */
    private static void updateNotificationChannel(DYCustomSettings customSettings) {
        if (customSettings != null) {
            String channelName = customSettings.getNotifChannelName();
            if (channelName != null) {
                String channelDescription = customSettings.getNotifChannelDescription();
                DYNotificationHandler.updateNotificationChannelVars(channelName,
                        channelDescription, sContext.get());
            }
        }
    }

    /**
     * Unlike updateNotificationChannel this always registers a channel, keeping the default name
     * when no custom name is set while still taking the custom description.
     */
    private static void registerNotificationChannel() {
        // Default channel name
        String channelName = "Personalized Notification";
        String channelDescription = null;
        if (mCustomSettings != null) {
            String newName = mCustomSettings.getNotifChannelName();
            if (newName != null) {
                channelName = newName;
            }
            channelDescription = mCustomSettings.getNotifChannelDescription();
        }
        DYNotificationHandler.registerNotificationChannel(channelName, channelDescription,
                sContext.get());
    }

    public boolean initialized() {
        return mInitialized;
    }

    /**
     * Handlers are registered before settings and the channel are applied, because
     * updateGlobalSettings calls into mSettingsHandler, which registerHandlers creates. Any
     * Throwable leaves mInitialized false and broadcasts an INIT_FAILED state instead.
     */
    private void build(String secret, DYSetSecretResult completionHandler) {
        try {
            registerHandlers(secret, null);
            DYLogger.w("finished creating handlers");
            updateGlobalSettings(mCustomSettings);
            registerNotificationChannel();
            mInitialized = true;
        } catch (Throwable e) {
            DYLogger.sendErrorLogMsg(e, "Engine init failed");
            DYLogger.e(e, "DYEngine failed to start");
            DYState state = new DYState();
            state.setInitState(DYInitState.INIT_FAILED);
            sDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_STATE_CHANGED, new DYStateChangedMsg(state, DYStateChangedMsg.DYStateEnum.INIT_STATE, new JSONObject())));
        }
        // Runs whether or not setup failed, so the completion handler always gets an init message;
        // it is dispatched before startWorking.
        sDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_INIT_CALLED, new DYInitEventMsg(completionHandler)));
        sDispatcher.startWorking();
    }

    /**
     * Called with a null user id on a fresh build and with the current user id on a section
     * switch, so the user is kept across sections.
     */
    private void registerHandlers(String secret, String userId) {
        createListenerHandler();
        sDispatcher.register(mListenerHandler);
        sDispatcher.register(mSettingsHandler = new DYSettingsHandler());
        sDispatcher.register(mStateHandler = new DYStateHandler());
        sDispatcher.register(mUserDataHandler = new DYUserDataHandler(secret, userId));
        // The JS handler is a shared instance rather than a new one, unlike most of the handlers
        // here.
        sDispatcher.register(mJSHandler = DYJSHandler.getInstance());
        sDispatcher.register(mMsgQueueHandler = new DYMsgQueueHandler());
        sDispatcher.register(mMobileBridgeHandler = new DYMobileBridgeHandler());
        sDispatcher.register(mGestureHandler = new DYGestureHandler());
        sDispatcher.register(mSmartObjectHandler = new DYSmartObjectHandler());
        sDispatcher.register(mSmartActionHandler = new DYSmartActionHandler());
        sDispatcher.register(DYUIUtils.getInstance());
        sDispatcher.register(new DYLocationHandler(sContext.get()));
        // Registered last so the engine receives dispatched events, such as the experiments-ready
        // event handled in onEvent.
        sDispatcher.register(this);

        // The secret is stored only after every handler was created; if a constructor above
        // throws, the previous secret stays in preferences.
        setSecretToPref(secret);
    }

    /**
     * On re-registration the listener the app set earlier is carried into the new handler, so an
     * app need not set its listener again after a section switch.
     */
    private void createListenerHandler() {
        if (mListenerHandler != null) {
            DYListenerItf currentListener = DYListenerHandler.getListener();
            mListenerHandler.reset();
            mListenerHandler = new DYListenerHandler(currentListener);
        } else {
            mListenerHandler = new DYListenerHandler();
        }
    }

    /**
     * The order matters: the dispatcher is paused and cleared first so no queued event reaches
     * handlers being shut down, then caches are cleared before new handlers are built. The user id
     * is read after shutdown and, when the user data handler gives none, comes from preferences.
     */
    public void switchSections(String secret, DYSetSecretResult completionHandler) {
        try {
            sDispatcher.pauseAndClear();

            resetHandlers();

            clearCache();

            registerHandlers(secret, getUserId());

            // The flag is set before setCustomSettings so that call actually re-applies the
            // channel and server host settings to the new handlers.
            mInitialized = true;
            setCustomSettings(mCustomSettings);
        } catch (Throwable e) {
            DYLogger.sendErrorLogMsg(e, "Engine switch section failed");
            DYState state = new DYState();
            state.setInitState(DYInitState.INIT_FAILED);
            sDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_STATE_CHANGED, new DYStateChangedMsg(state, DYStateChangedMsg.DYStateEnum.INIT_STATE, new JSONObject())));
        }
        sDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_INIT_CALLED, new DYInitEventMsg(completionHandler)));
        sDispatcher.startWorking();
    }

    /**
     * The result is only logged; a failed clear does not stop the section switch.
     */
    private void clearCache() { // Clears all cached DY info of previous section
        boolean filesCleared = DYFilePaths.resetDYFiles();
        boolean storageCleared = DYJSStorageUtils.clearData();
        clearDefaultSharedPreferences();
        boolean result = filesCleared && storageCleared;
        DYLogger.d("Switch sections, clearCache result: ", result);
    }

    private void resetHandlers() {
        // Guarded by the flag, so shutting down twice or before any build does nothing; the flag
        // is cleared before shutdown begins.
        if (mInitialized) {
            mInitialized = false;
            mMsgQueueHandler.shutDownNow();
            mListenerHandler.shutDownNow();
            mStateHandler.shutDownNow();
            mUserDataHandler.shutDownNow();
            mMobileBridgeHandler.shutDownNow();
            mJSHandler.shutDownNow();
            mSmartObjectHandler.shutDownNow();
            mSmartActionHandler.shutDownNow();
            // Gesture listeners are unregistered before the gesture handler is shut down.
            mGestureHandler.unRegisterListeners();
            mGestureHandler.shutDownNow();
        }
    }

    /**
     * Removes just these two preference keys; other stored values, such as the user id read by
     * getUserId, are kept.
     */
    private void clearDefaultSharedPreferences() {
        DYPreferencesHelper prefHelper = new DYPreferencesHelper();
        ArrayList<String> keys = new ArrayList<>();
        keys.add("DYUrlsBackup");
        keys.add("DYFileName");
        prefHelper.remove(keys);
    }

    // DYAbstractEventsDispatcher's methods
    // --------------------------------------------------------------------------------------------

    @Override
    public String getName() {
        return "DYEngine";
    }

    @Override
    public void onEvent(DYEventMsgHolder eventMsgHolder) {
        // Every other event type is ignored by the engine.
        if (eventMsgHolder.getEventType() == DYEvents.DY_ON_EXPERIMENTS_READY) {
            sDYEngineExecutor.resume();
            sDYAPIExecutor.resume();
        }
    }

    // API methods
    // --------------------------------------------------------------------------------------------

    public void onListenerSet(DYListenerItf listener) {
        sDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_LISTENER_SET,
                new DYDelegetaSetEventMsg(listener)));
    }

    /**
     * The consent value is sent through the dispatcher on the API executor, so it takes effect on
     * the stored state only after the task runs; until then the OPT_OUT checks in other methods
     * still see the old value.
     */
    public void consentOpt(boolean consent) {
        runOnDYAPIExecutor(new DYRunnable("sDYEngineExecutorTask") {
            @Override
            public void onRun() {
                DYOptConsent optConsent = consent ? DYOptConsent.OPT_IN : DYOptConsent.OPT_OUT;
                sDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_OPT_CONSENT,
                        new DYOptConsentMsg(optConsent)));
            }
        });
    }

    /**
     * Returns false and reports back at once when the name is empty or the stored state says
     * OPT_OUT; with no state yet the consent check is skipped. Example: eventName "" leads to
     * completionHandler.sendResult("") and false.
     */
    public boolean onTrackEvent(final String eventName,
                                final JSONObject props,
                                final DYTrackResult completionHandler) {
        boolean retVal = !TextUtils.isEmpty(eventName);
        if (DYStateHandler.getState() != null
                && DYStateHandler.getState().getOptConsent()
                == DYOptConsent.OPT_OUT) {
            retVal = false;
        }
        if (retVal) {
            runOnDYAPIExecutor(new DYRunnable("sDYEngineExecutorTask") {
                @Override
                public void onRun() {
                    sDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_TRACK_EVENT_CALLED,
                            new DYTrackCustomEventMsg(eventName, props, completionHandler)));
                }
            });
        } else if (completionHandler != null) {
            // On rejection the completion handler runs synchronously on the caller's thread with
            // the rejected name.
            completionHandler.sendResult(eventName);
        }
        return retVal;
    }

    /**
     * Same rules as onTrackEvent, keyed on the page's unique id; a null page context is allowed
     * and sent as null.
     */
    public boolean onTrackPageView(final String uniqueID, DYPageContext context,
                                   final DYTrackResult completionHandler) {
        boolean retVal = checkLegalString(uniqueID);
        if (DYStateHandler.getState() != null
                && DYStateHandler.getState().getOptConsent()
                == DYOptConsent.OPT_OUT) {
            retVal = false;
        }
        if (retVal) {
            // The page context is converted to JSON before it is passed by message.
            final JSONObject finalPageCtx = context == null ? null : context.getContext();
            runOnDYAPIExecutor(new DYRunnable("sDYEngineExecutorTask") {
                @Override
                public void onRun() {
                    sDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_PAGE_VIEW_CALLED,
                            new DYPageViewEventMsg(uniqueID, finalPageCtx, completionHandler)));
                }
            });
        } else if (completionHandler != null) {
            completionHandler.sendResult(uniqueID);
        }
        return retVal;
    }

    /**
     * Opt-out and empty data both return false; only data with length above zero is sent, and it
     * goes to the engine executor rather than the API executor.
     */
    public boolean setUserData(DYUserData data) {
        if (DYStateHandler.getState() != null
                && DYStateHandler.getState().getOptConsent()
                == DYOptConsent.OPT_OUT) {
            return false;
        }
        boolean retVal = false;
        if (data != null) {
            if (data.getUserData().length() > 0) {
                retVal = true;
                sDYEngineExecutor.schedule(new DYRunnable("sDYEngineExecutorTask") {
                    @Override
                    public void onRun() {
                        // getUserData is read again inside the task, so the value sent is whatever
                        // the data object holds when the task runs.
                        sDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_SET_USER_DATA,
                                new DYSetUserDataEventMsg(data.getUserData())));
                    }
                });
            }
        }
        return retVal;
    }

    /**
     * Synchronous read from the JS handler; it needs a completed build, since mJSHandler is
     * assigned in registerHandlers.
     */
    public JSONArray getUserAudiences() {
        return mJSHandler.getAudiences();
    }

    /**
     * Resolves synchronously through the JS handler. Example: variableName null gives
     * defaultValue; a name the handler answers with null also gives defaultValue.
     */
    public Object getSmartVariableValue(String variableName, Object defaultValue) {
        DYLogger.d(DYStrUtils.buildStr("getDynamicVariableValue called variable=", variableName,
                ", defaultValue=", defaultValue));
        Object result = null;
        if (variableName != null) {
            result = mJSHandler.getSmartVariableValue(variableName, defaultValue);
        }
        if (result == null) { // Fall back to the default value
            result = defaultValue;
        }
        return result;
    }

    /**
     * A null id is ignored without calling the completion handler; any other id is forwarded with
     * the view and fallback URL.
     */
    public void loadSmartObject(final  String smartObjectId, final View smartObjectView,
                                final String recommendationsFallbackUrl,
                                final DYLoadSmartObjectResult completionHandler) {
        DYLogger.d(DYStrUtils.buildStr("loadSmartObject called Id=", smartObjectId));
        if (smartObjectId != null) {
            runOnDYAPIExecutor(new DYRunnable("sDYEngineExecutorTask") {
                @Override
                public void onRun() {
                    sDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_LOAD_SMART_OBJECT,
                            new DYLoadSmartObjectMsg(smartObjectId, smartObjectView,
                                    recommendationsFallbackUrl, completionHandler)));
                }
            });
        }
    }

    /**
     * Synchronous lookup in the smart object handler; a null id returns null without calling it.
     */
    public JSONObject getSmartObjectData(String smartObjectId) {
        DYLogger.d(DYStrUtils.buildStr("getSmartObjectData called Id=", smartObjectId));
        JSONObject data = null;
        if (smartObjectId != null) {
            data = mSmartObjectHandler.getRawSmartObjectData(smartObjectId);
        }
        return data;
    }

    /**
     * There is no consent check here, and the smart object handler is called directly on the API
     * executor thread instead of through the dispatcher.
     */
    public void trackSmartObject(final String smartObjectID, final String interactionName) {
        runOnDYAPIExecutor(new DYRunnable("DYEngine:trackSmartObject") {
            @Override
            public void onRun() {
                mSmartObjectHandler.trackSmartObject(smartObjectID, interactionName);
            }
        });
    }

    /**
     * When the experiments state is DY_READY_LOCAL_CACHE the listener is answered synchronously
     * with a null result for the widget; in any other state the request is dispatched with all
     * paging and filter arguments.
     */
    public void getRecommendations(
            final String widgetID,
            final JSONObject templateContext,
            final ArrayList<DYRcomFilter> clientFilters,
            final boolean noRealImpression,
            final DYRecommendationListenerItf listener,
            final int page,
            final int pageSize,
            final JSONArray realtimeFilters) {
        if (DYJSHandler.getInstance().getExpState() !=
                DYExperimentsState.DY_READY_LOCAL_CACHE) {
            runOnDYAPIExecutor(new DYRunnable("sDYEngineExecutorTask") {
                @Override
                public void onRun() {
                    sDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_GET_RECOMMENDATION,
                            new DYGetRecommendationMsg(widgetID, templateContext, clientFilters,
                                    noRealImpression, listener, page, pageSize, realtimeFilters)));
                }
            });
        }  else {
            listener.onRecommendationResult(null, widgetID);
        }
    }

    /**
     * Returns true as soon as the task is scheduled; the content of the affinities is not checked
     * here.
     */
    public boolean setAffinities(final JSONObject affinities) {
        if (DYStateHandler.getState() != null
                && DYStateHandler.getState().getOptConsent()
                == DYOptConsent.OPT_OUT) {
            return false;
        }
        runOnDYAPIExecutor(new DYRunnable("sDYEngineExecutorTask") {
            @Override
            public void onRun() {
                sDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_SET_AFFINITIES,
                                        new DYSetAffinitiesMsg(affinities)));
            }
        });
        return true;
    }

    /**
     * No consent check is done; the evaluator message is always scheduled.
     */
    public void setEvaluator(final String evalId, final JSONArray upstreamSegments,
                             final boolean propagateToNextSession,
                             final DYEvaluatorSet completionHandler) {
        runOnDYAPIExecutor(new DYRunnable("setEvaluatorCompletionHandler") {
            @Override
            public void onRun() {
                sDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_SET_EVALUATOR,
                        new DYSetEvaluatorMsg(evalId, upstreamSegments, propagateToNextSession,
                                completionHandler)));
            }
        });
    }

    /**
     * Wraps the single SKU in a one-element array so clicks and real impressions share
     * sendRcomEvent.
     */
    public boolean trackRcomClick(final String widgetId, String sku) {
        return sendRcomEvent("PCLICK", widgetId, new String[]{ sku });
    }

    public boolean trackRcomRealImpression(final String widgetId, final String[] skuArray) {
        return sendRcomEvent("PRIMP", widgetId, skuArray);
    }

    /**
     * Sends only for widgets that have a recommendation holder in the stored state, that is
     * widgets whose recommendations were fetched before. Returns true when scheduled and false on
     * opt-out, missing state or unknown widget.
     */
    private boolean sendRcomEvent(final String rcomEventType, final String widgetId, final String[] skuArray) {
        if (DYStateHandler.getState() != null
                && DYStateHandler.getState().getOptConsent()
                == DYOptConsent.OPT_OUT) {
            return false;
        }
        // The holder is looked up on the caller's thread, while its context and recommendations
        // are read when the task runs.
        final DYRecommendationHolder holder = DYStateHandler.getState() != null
                ? DYStateHandler.getState().getRecommendationWidget(widgetId)
                : null;
        if (holder != null) {
            runOnDYAPIExecutor(new DYRunnable("sDYEngineExecutorTask") {
                @Override
                public void onRun() {
                    sDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_TRACK_RCOM_EVENT,
                            new DYTrackRcomEvent(holder.getContext(), widgetId,
                                    holder.getRecommendations(), rcomEventType, skuArray)));
                }
            });
            return true;
        }
        return false;
    }

    private boolean checkLegalString(String str) {
        return !TextUtils.isEmpty(str);
    }

    /**
     * The message is built on the caller's thread with the token and report flag, then dispatched
     * later on the API executor; opt-out returns false and sends nothing.
     */
    public boolean setPushNotificationId(String token, boolean toReport) {
        if (DYStateHandler.getState() != null
                && DYStateHandler.getState().getOptConsent()
                == DYOptConsent.OPT_OUT) {
            return false;
        }
        final DYPushNotifDataMsg msg = new DYPushNotifDataMsg(token, toReport);
        runOnDYAPIExecutor(new DYRunnable("sDYEngineExecutorTask") {
            @Override
            public void onRun() {
                sDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_PUSH_NOTIFICATION_ID, msg));
            }
        });
        return true;
    }

    /**
     * Same consent rule as setPushNotificationId, carrying only the subscribe flag.
     */
    public boolean subscribeToPushNotification(boolean subscribe) {
        if (DYStateHandler.getState() != null
                && DYStateHandler.getState().getOptConsent()
                == DYOptConsent.OPT_OUT) {
            return false;
        }
        final DYPushNotifDataMsg msg = new DYPushNotifDataMsg(subscribe);
        runOnDYAPIExecutor(new DYRunnable("sDYEngineExecutorTask") {
            @Override
            public void onRun() {
                sDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_PUSH_NOTIFICATION_SUBSCRIPTION, msg));
            }
        });
        return true;
    }

    /**
     * Blocking call that runs an HTTP request on the caller's thread and waits for the answer. It
     * returns null when there is no user data, when either id is missing, or when the request
     * fails.
     */
    public JSONObject getUserAffinityProfile() {
        JSONObject jsonObject = null;
        DYInnerUserDataGetterItf userData = DYUserDataHandler.getInnerUserData();
        String sectionID = userData != null ? userData.getSectionID() : null;
        String userID = userData != null ? userData.getUserID() : null;

        // Both a section id and a user id are needed for the request
        if (sectionID != null && userID != null) {
            try {
                // The future acts as both success and error listener, so get() either returns the
                // JSON answer or throws, which the outer catch turns into a null result.
                RequestFuture<JSONObject> future = RequestFuture.newFuture();
                DYSettingsGetterItf settings = DYSettingsHandler.getSettings();
                String backendScheme = settings.getBackendScheme();
                String rcomHost = settings.getRcomHost();
                String url = backendScheme + rcomHost + "/userAffinities?sec=" + sectionID +
                        "&uid=" + userID;
                // The URL is the backend scheme and recommendation host from settings, followed by
                // the section and user ids as query parameters.
                JsonObjectRequest request = new JsonObjectRequest(url, null, future, future);
                // A new request queue is created on every call, and stopped once it has answered.
                RequestQueue queue = Volley.newRequestQueue(getContext());
                queue.add(request);
                try {
                    // Waits with no time limit until the request answers or fails.
                    jsonObject = future.get();
                } finally {
                    // Stopping in finally releases the per-call queue even when get() throws.
                    queue.stop();
                }
                if (jsonObject != null) {
                    DYLogger.developer(jsonObject.toString());
                }
            } catch (Throwable t) {
                // On failure the profile stays null.
            }
        }
        return jsonObject;
    }

    /**
     * The message is built on the caller's thread and the listener is passed along; no consent
     * check is done.
     */
    public void getProductActivityData(JSONArray skuArray, JSONArray durationArray, String funnelType,
                                       boolean fullData, DYProductActivityDataListener listener) {
        final DYProductActivityDataMsg msg = new DYProductActivityDataMsg(
                skuArray, durationArray, funnelType, fullData, listener);
        runOnDYAPIExecutor(new DYRunnable("sDYEngineExecutorTask") {
            @Override
            public void onRun() {
                sDispatcher.onEvent(new DYEventMsgHolder(
                        DYEvents.DY_PRODUCT_ACTIVITY_DATA, msg));
            }
        });
    }

    /**
     * Every API task that goes through here shares sDYAPIExecutor, which onEvent resumes on the
     * experiments-ready event.
     */
    public void runOnDYAPIExecutor(DYRunnable runnable) {
        sDYAPIExecutor.schedule(runnable);
    }
}
