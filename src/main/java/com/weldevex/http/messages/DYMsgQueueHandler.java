/*
 * Buffers outgoing report messages from dispatched events, decides when to post them, and drives
 * the periodic download of script and data files. Events arrive through onEvent. Most are queued
 * on the executor through addToQueue. checkIfToSendMsg sends a batch only once the init message
 * has come back, user data is ready, and either the queue has reached its maximum or a timer tick
 * forces it. An init call queues the init message and starts a fixed-rate send timer. The init
 * response supplies file URLs that are downloaded at once, and it starts a second timer that
 * requests them again. A per-type sent/returned flag array, shared by the timer, executor and
 * response paths, stops the refresh timer from requesting a type again while its last request is
 * unanswered.
 */
package com.weldevex.http.messages;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.weldevex.activity.callback.DYActivityCallBackListener;
import com.weldevex.dyapi.DYApi;
import com.weldevex.dyjshandler.DYJSHandler;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.dyutils.timer.DYTimer;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.msgs.DYActivityLifeCycleChangedMsg;
import com.weldevex.eventsdispatcher.msgs.DYCustomHttpMsg;
import com.weldevex.eventsdispatcher.msgs.DYDownloadFileMsg;
import com.weldevex.eventsdispatcher.msgs.DYErrorLogMsg;
import com.weldevex.eventsdispatcher.msgs.DYExperimentsReadyMsg;
import com.weldevex.eventsdispatcher.msgs.DYGetRecommendationMsg;
import com.weldevex.eventsdispatcher.msgs.DYInitEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYPageViewEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYProductActivityDataMsg;
import com.weldevex.eventsdispatcher.msgs.DYPushNotifDataMsg;
import com.weldevex.eventsdispatcher.msgs.DYRCOMResponseMsg;
import com.weldevex.eventsdispatcher.msgs.DYSendMsgsEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYSetUserDataEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYTrackCustomEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYTrackRcomEvent;
import com.weldevex.eventsdispatcher.msgs.DYTrackSmartTypeMsg;
import com.weldevex.http.DYHttpResponse;
import com.weldevex.settings.DYSettingsHandler;
import com.weldevex.state.DYExperimentsState;
import com.weldevex.state.DYStateHandler;
import com.weldevex.userdata.DYUserDataHandler;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works as an events dispatcher. onEvent is its single entry point, and it reports back through
 * the inherited mEventsDispatcher with sent-message and recommendation events.
 */
public class DYMsgQueueHandler extends DYAbstractEventsDispatcher {

    /**
     * One flag per message type, indexed by ordinal. True means no request of that type is
     * outstanding. The array is also the lock for every read and write, because timer tasks,
     * executor tasks and the response handler all touch it.
     */
    private final boolean[]        mMsgReturned = new boolean[DYHttpBaseMsg.DYHttpMsgType.values().length];
    private DYMsgQueue             mMsgQueue    = new DYMsgQueue();
    private DYMsgProcessor         mMsgProcessor = new DYMsgProcessor();
    private DYTimer mMsgTimer;
    private DYTimer mFilesUpdateTimer; // timer to update state -scripts,data...
    /**
     * Stays true until a download of the URL stored under the "mobileScript.bin" state key answers
     * 200 or 304. After that, the refresh timer skips that entry.
     */
    private boolean mShouldDownloadMobileScript = true;

    public DYMsgQueueHandler(){
        // Every type starts as returned, so the first init send and the first refresh requests are
        // not blocked.
        Arrays.fill(mMsgReturned,true);
    }

    @Override
    public void shutDownNow() {
        super.shutDownNow();
        // Flushes pending messages on the calling thread rather than the executor.
        // sendMsgsToServer still caps the batch at the flush limit: with 12 queued and a limit of
        // 5, only 5 are sent.
        sendMsgsToServer(mMsgQueue.size());
        if (mMsgTimer != null) {
            mMsgTimer.cancelTimer();
        }
        if (mFilesUpdateTimer != null) {
            mFilesUpdateTimer.cancelTimer();
        }
    }

    @Override
    public String getName() {
        return "DYMsgQueueHandler";
    }

    private void checkIfToSendMsg(final boolean forceSend){
        // The size is read on the caller's thread before the task is scheduled, so the task
        // compares this count, not a fresh one, against the maximum. An empty queue skips
        // scheduling entirely.
        final int actualQueueSize = mMsgQueue.size();
        if (actualQueueSize == 0){
            return;
        }
        DYRunnable task = new DYRunnable("sendMsgCheck") {
            @Override
            public void onRun() {
                DYLogger.v("checkIfToSendMsg started");
                boolean toSend = true;
                // haveInternet does a blocking host name lookup, and here it runs on the executor
                // thread.
                if (!haveInternet()) {
                    DYLogger.d("No internet, waiting");
                    toSend = false;
                } else {
                    DYLogger.v("internet available, continuing");
                }
                final int maxQueueSize = DYSettingsHandler.getSettings().getMaxQueueSize();
                // When the init message is at the head, it alone is sent, even without internet.
                // Its type is marked outstanding first, so the check below holds back every other
                // message until the init response arrives.
                if (mMsgQueue.isInitFirst()) {
                    DYLogger.d("init first,sending init");
                    setMsgSent(DYHttpBaseMsg.DYHttpMsgType.MSG_INIT);
                    sendMsgsToServer(1);
                    toSend = false;
                }
                // Normal batches need both an answered init and user data that is ready for
                // reports.
                if (!getMsgReturned(DYHttpBaseMsg.DYHttpMsgType.MSG_INIT) || !DYUserDataHandler.getInnerUserData().isUserDataReadyForReports()) {
                    DYLogger.d("init didn't returned ");
                    toSend = false;
                }
                DYLogger.d("queueSize: ", actualQueueSize, ", maxQueueSize: ", maxQueueSize);
                if (toSend) {
                    // With a maximum of 10, a non-forced check at 4 queued sends nothing, while a
                    // timer tick (forceSend true) at 4 sends them.
                    toSend = ((actualQueueSize >= maxQueueSize) || forceSend);
                }
                if (toSend) {
                    // Asks for the flush limit; sendMsgsToServer further caps it by the current
                    // queue size.
                    sendMsgsToServer(DYSettingsHandler.getSettings().getMaxMsgToFlush());
                }

                DYLogger.d("sending msgs: ", toSend);

                DYLogger.v("checkIfToSendMsg ended");
            }

        };

        getExecutor().execute(task);
    }

    private void startAndConfigureMsgTimer() {
        DYLogger.d("configuring msg timer ");
        // The interval is stored as a string setting and parsed here. The timer is rebuilt only
        // when the value differs from the running interval, so repeated init calls with unchanged
        // settings leave it alone.
        final int msgIntervalFromSettings = Integer.parseInt(DYSettingsHandler.getSettings().getSendMsgsIntervalSec());
        if (mMsgTimer != null) {
            if (msgIntervalFromSettings != mMsgTimer.getTimerInterval()) {
                // Each reschedule gets a new TimerTask instance from getMsgTask rather than
                // reusing the old one.
                mMsgTimer.setTimerTask(getMsgTask());
                mMsgTimer.startFixRateTimer(msgIntervalFromSettings);
                DYLogger.d("rescheduling  msg timer");
            } else {
                DYLogger.d("doing nothing with  msg timer");
            }
        } else {
            mMsgTimer = new DYTimer("MsgTimer", getMsgTask());
            mMsgTimer.startFixRateTimer(msgIntervalFromSettings);
            DYLogger.d("creating msg timer");
        }
    }

    private TimerTask getMsgTask() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                DYLogger.d("msgTimerTask triggered");
                // Timer ticks force a send regardless of queue size, but the init, user data and
                // internet conditions still apply.
                checkIfToSendMsg(true);
            }
        };
        return task;
    }

    private void startAndConfigureFilesUpdateTimer() {
        // Follows the same reschedule rule as the message timer, using the refresh interval
        // setting. It is reached after a successful init and on every settings response.
        final int refreshIntervalFromSettings = Integer.parseInt(DYSettingsHandler.getSettings().getRefreshSettingsIntervalInSeconds());
        if (mFilesUpdateTimer != null) {
            if (refreshIntervalFromSettings != mFilesUpdateTimer.getTimerInterval()) {
                mFilesUpdateTimer.setTimerTask(getUpdateFilesTask());
                mFilesUpdateTimer.startFixRateTimer(refreshIntervalFromSettings);
                DYLogger.d("rescheduling files update timer");
            } else {
                DYLogger.d("doing nothing with files update timer");
            }
        } else {
            mFilesUpdateTimer = new DYTimer("SettingsTimer", getUpdateFilesTask());
            mFilesUpdateTimer.startFixRateTimer(refreshIntervalFromSettings);
            DYLogger.d("creating files update timer");
        }
    }

    private TimerTask getUpdateFilesTask() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread, including the blocking host lookup. Nothing is
                // requested before the init response has come back.
                boolean internet = haveInternet();
                boolean initialized = getMsgReturned(DYHttpBaseMsg.DYHttpMsgType.MSG_INIT);
                if (internet && initialized) {
                    sendDownloadFilesReq(DYHttpBaseMsg.DYHttpMsgType.MSG_GET_SCRIPTS);
                    sendDownloadFilesReq(DYHttpBaseMsg.DYHttpMsgType.MSG_GET_DATA);
                } else {
                    DYLogger.d("Cant send  download files req internet=", internet, ", initialized=", initialized);
                }
            }
        };
        return task;
    }

    private void sendDownloadFilesReq(DYHttpBaseMsg.DYHttpMsgType msgType) {
        // A type whose last download request is still outstanding is skipped, and a later tick
        // tries again once its response is recorded.
        boolean isAvailable = getMsgReturned(msgType);
        if (isAvailable) {
            DYLogger.d("sending request: ", msgType);
            HashMap<String,String> scriptUrls = getFilesInfo(msgType);
            sendFilesDownloadRequest(msgType, scriptUrls);
        } else {
            DYLogger.d("Cant send ", msgType, " req, last req didnt returned yet");
        }
    }

    private void sendFilesDownloadRequest(DYHttpBaseMsg.DYHttpMsgType msgType, HashMap<String, String> urlsMap) {
        // getFilesInfo returns null for types other than scripts and data. A null map sends
        // nothing and leaves the flag untouched.
        if (urlsMap != null) {
            ArrayDeque<DYHttpBaseMsg> downloadFilesList = new ArrayDeque<>();
            for (Map.Entry<String,String> entry : urlsMap.entrySet()) {
                // Once the mobile script has loaded, its entry is left out of every later refresh.
                if (entry.getKey().equals("mobileScript.bin") && !mShouldDownloadMobileScript) {
                    continue;
                }
                // Every "URL" in the key becomes ".bin", so a key "fooURL" gives the file name
                // "foo.bin".
                String fileName = entry.getKey().replace("URL", ".bin");
                DYDownloadFileMsg msg = new DYDownloadFileMsg(entry.getValue(), msgType, fileName);
                downloadFilesList.add(msg);
            }
            // If the map was empty or every entry was skipped, no request goes out and the flag
            // stays returned.
            if (downloadFilesList.size() > 0) {
                DYLogger.d("Start sending file downloading msgs to server msgType=", msgType);
                // The flag is set to sent only when a request goes out, and before it does, so
                // later timer ticks skip this type until its response arrives. If no response ever
                // arrives, this type is never requested again.
                setMsgSent(msgType);
                mMsgProcessor.startSendingMsgsToServer(downloadFilesList);
            }
        }
    }

    private HashMap<String,String> getFilesInfo(DYHttpBaseMsg.DYHttpMsgType msgType) {
        HashMap<String,String> urlsMap =null;
        // Reads the URL maps kept in the state handler. Any other type falls through and returns
        // null.
        switch (msgType) {
            case MSG_GET_SCRIPTS:
                urlsMap = DYStateHandler.getState().getScriptUrls();
                break;
            case MSG_GET_DATA:
                urlsMap = DYStateHandler.getState().getDataUrls();
                break;
        }

        DYLogger.d("Get download files info list=", msgType, ", map=", urlsMap);

        return urlsMap;
    }

    /**
     * setMsgSent and setMsgReturned flip the same flag, and getMsgReturned reads it under the same
     * lock.
     */
    private void setMsgReturned(DYHttpBaseMsg.DYHttpMsgType msgType){
        synchronized (mMsgReturned){
            mMsgReturned[msgType.ordinal()] = true;
        }
    }

    private void setMsgSent(DYHttpBaseMsg.DYHttpMsgType msgType){
        synchronized (mMsgReturned){
            mMsgReturned[msgType.ordinal()] = false;
        }
    }

    private boolean getMsgReturned(DYHttpBaseMsg.DYHttpMsgType msgType){
        synchronized (mMsgReturned){
            return mMsgReturned[msgType.ordinal()];
        }
    }

    private void addToQueue(final DYHttpBaseMsg msg, final boolean forceCheck){
        DYRunnable task = new DYRunnable("addToQueue") {
            @Override
            public void onRun() {
                DYLogger.d("DYTime: ", DYLogger.getTimeSinceStartInMillis(), ", MsgType ", msg.getMsgType()," added to queue,force check: ",forceCheck);
                // checkIfToSendMsg below reads the size right after this add on the same thread,
                // so the new message is counted.
                mMsgQueue.addToQueue(msg);
                if (forceCheck) {
                    // Passes false, so this check sends only when the queue has reached its
                    // maximum. Forced sends come from the timer.
                    checkIfToSendMsg(false);
                }

            }

        };

        getExecutor().execute(task);
    }

    private void sendMsgsToServer(int maxMsgsToSend){
        int msgToFlush = DYSettingsHandler.getSettings().getMaxMsgToFlush();
        // The smallest of the requested count, the flush limit and the queue size wins: asking for
        // 1 with 7 queued and a limit of 5 takes 1.
        int amountToSend = Math.min(maxMsgsToSend, Math.min(msgToFlush, mMsgQueue.size()));
        DYLogger.d("sending ", amountToSend, " msgs.");
        // The taken messages go into a new deque, which both the processor and the sent-messages
        // event receive.
        ArrayDeque<DYHttpBaseMsg> msgs = new ArrayDeque<>(mMsgQueue.getFromQueue(amountToSend));
        startSendingMsgs(msgs);
    }

    private void startSendingMsgs(ArrayDeque<DYHttpBaseMsg> msgs) {
        if (msgs.size() > 0) {
            sendAndNotifyMsgs(msgs);
        }
    }

    private void sendAndNotifyMsgs(ArrayDeque<DYHttpBaseMsg> msgs){
        if (msgs.size() > 0) {
            mMsgProcessor.startSendingMsgsToServer(msgs);
            // The sent-messages event is dispatched after the batch is handed to the processor,
            // and it carries the same deque.
            mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_REPORT_MSGS_SENT,
                    new DYSendMsgsEventMsg(msgs)));
        }
    }

    private boolean haveInternet() {
        boolean retVal = true;
        try {
            // Connectivity is judged by resolving the REST host name. Any throwable, including an
            // unknown host, counts as no internet, and so does an address whose text is empty.
            InetAddress ipAddr = InetAddress.getByName(DYSettingsHandler.getSettings().getRestHost());
            if (ipAddr.toString().equals("")) {
                retVal = false;
            }
        } catch (Throwable t) {
            retVal = false;
        }
        return retVal;
    }

    private void handleServerResponse(DYHttpResponse response) {
        if (response != null) {
            DYLogger.d("Server response msg received: ", response.getMsgType());
            // Every response, errors included, marks its type returned before any type-specific
            // handling. A failed download can therefore be requested again on the next refresh
            // tick.
            setMsgReturned(response.getMsgType());

            switch (response.getMsgType()) {
                case MSG_GET_SCRIPTS:
                    handleScriptResponse(response);
                    break;

                case MSG_INIT:
                    handleInitResponse(response);
                    break;

                case MSG_SETTINGS:
                    // A settings response re-reads the refresh interval and reschedules the files
                    // timer if the interval changed.
                    startAndConfigureFilesUpdateTimer();
                    break;
            }
        }
    }

    private void handleScriptResponse(DYHttpResponse response) {
        if (response == null) { return; }

        if (mShouldDownloadMobileScript) {
            // Matches the response by full URL against the state's "mobileScript.bin" entry.
            // Statuses 200 and 304 both count as loaded; any other status keeps the flag on, so
            // the script is fetched again later.
            if (response.getMsg().getFullUrl().equals(DYStateHandler.getState().getScriptUrls().get("mobileScript.bin"))) {
                if (response.getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED || response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    mShouldDownloadMobileScript = false;
                }
            }
        }
    }

    private void handleInitResponse(DYHttpResponse response) {
        if (response != null) {
            DYLogger.d("Server init response msg=", response.getResponseJson());
            // A failed init is queued again without a forced check. If it is at the head, the next
            // check sends it alone and marks its type outstanding again, because the response has
            // just marked it returned.
            if (response.isError()) {
                DYLogger.w("init msg has been added again");
                addToQueue(response.getMsg(), false);
            } else {
                JSONObject jsonRes = response.getResponseJson();
                // A successful init without a JSON body starts no downloads and no refresh timer.
                if (jsonRes != null) {
                    addUrlsAndSend(jsonRes);
                }
            }
        }
    }

    private void addUrlsAndSend(JSONObject jsonRes){
        ArrayDeque<DYHttpBaseMsg> downloadFilesList = new ArrayDeque<>();

        JSONObject scriptsUrls = jsonRes.optJSONObject("scriptsURL");
        // When automation URLs are enabled in settings, they replace whatever script URLs the
        // server sent, even if the response had none.
        if (DYSettingsHandler.useAutomationUrls()) {
            scriptsUrls = DYSettingsHandler.getAutomationUrlsJson();
        }
        if (scriptsUrls != null) {
            addDownloadMsgs(scriptsUrls, DYHttpBaseMsg.DYHttpMsgType.MSG_GET_SCRIPTS, downloadFilesList);
        }

        JSONObject dataUrls = jsonRes.optJSONObject("dataURL");
        if (dataUrls != null) {
            addDownloadMsgs(dataUrls, DYHttpBaseMsg.DYHttpMsgType.MSG_GET_DATA, downloadFilesList);
        }

        // Downloads from the init response go straight to the processor, bypassing the queue and
        // the returned check. The refresh timer is then created or rescheduled.
        mMsgProcessor.startSendingMsgsToServer(downloadFilesList);
        startAndConfigureFilesUpdateTimer();
    }


    private void addDownloadMsgs(JSONObject jsonUrls, DYHttpBaseMsg.DYHttpMsgType msgType, ArrayDeque<DYHttpBaseMsg> msgArray) {
        Iterator<String> scriptIter = jsonUrls.keys();

        while (scriptIter.hasNext()) {
            String key = scriptIter.next();
            String url = null;
            try {
                // A key whose value can't be read as a string is logged and skipped, and the
                // remaining keys are still processed.
                url = jsonUrls.getString(key);
            } catch (JSONException e) {
                DYLogger.e(e, e, "Failed to extract url from json err=" + e.getMessage());
            }

            if (url != null) {
                String fileName = key.replace("URL", ".bin");
                DYDownloadFileMsg msg = new DYDownloadFileMsg(url, msgType, fileName);
                msgArray.add(msg);
                // A type with a request queued is marked sent before it goes out, so the refresh
                // timer won't request it again until its response arrives.
                setMsgSent(msgType);

            }
        }
    }

    private void handleTrackEvent(DYTrackCustomEventMsg msg) {
        // Each of these user reports is queued with a forced check, which sends only when the
        // queue reaches its maximum.
        addToQueue(msg, true);
    }

    private void handleTrackSmartObj(DYTrackSmartTypeMsg msg) {
        addToQueue(msg, true);
    }

    private void handlePageView(DYPageViewEventMsg msg) {
        addToQueue(msg, true);
    }

    private void handleSetUserData(DYSetUserDataEventMsg msg){
        addToQueue(msg,true);
    }


    private void checkPushRegistrationEvents(DYEventMsgHolder event){
        switch (event.getEventType()){
            case DY_PUSH_NOTIFICATION_ID:
                // An ID is reported only when its message says to report it. A subscription change
                // is reported using the stored ID.
                if (event.getDYPushNotifIdMsg().toReport()){
                    sendPushNotificationIDMsg(event.getDYPushNotifIdMsg().getToken());
                }
                break;

            case DY_PUSH_NOTIFICATION_SUBSCRIPTION:
                handleSubscribeToPushNotification(event.getDYPushNotifIdMsg());
                break;
        }
    }

    @Override
    public void onEvent(DYEventMsgHolder eventMsg) {
        // Event types not listed here are ignored.
        switch (eventMsg.getEventType()) {
            case DY_INIT_CALLED:
                handleInitCalled(eventMsg.getDYInitEventMsg());
                break;

            case DY_ON_SERVER_RESPONSE:
                handleServerResponse(eventMsg.getDYServerResponseEventMsg().getHttpResponse());
                break;

            case DY_TRACK_EVENT_CALLED:
                handleTrackEvent(eventMsg.getDYTrackCustomEventMsg());
                break;

            case DY_PAGE_VIEW_CALLED:
                handlePageView(eventMsg.getDYPageViewEventMsg());
                break;

            case DY_SET_USER_DATA:
                handleSetUserData(eventMsg.getDYSetUserDataEventMsg());
                break;

            case DY_ON_EXCEPTION_HAPPENED:
                handleException(eventMsg.getDYErrorLogEventMsg());
                break;
            case DY_SEND_MSGS_TO_SERVER:
                handleSendMsgs(eventMsg.getDYCustomHttpMsg());
                break;

            case DY_ACTIVITY_LIFE_CYCLE_CHANGED:
                handleActivityChange(eventMsg.getDYActivityLifeCycleChangedMsg());
                break;

            case DY_GET_RECOMMENDATION:
                handleGetRecommendation(eventMsg.getDYGetRecommendationMsg());
                break;

            case DY_TRACK_RCOM_EVENT:
                handleTrackRcomEvent(eventMsg.getDYTrackRcomEvent());
                break;

            case DY_TRACK_SMART_ACTION:
                addToQueue(eventMsg.getDYTrackSmartTypeMsg(),true);
                break;

            case DY_TRACK_SMART_OBJECT:
                handleTrackSmartObj(eventMsg.getDYTrackSmartTypeMsg());
                break;

            case DY_REPORT_SCRIPT_DATA_TO_SERVER:
                addToQueue(eventMsg.getDYReportScriptDataToServerMsg(), true);
                break;

            case DY_PUSH_NOTIFICATION_ID:
            case DY_PUSH_NOTIFICATION_SUBSCRIPTION:
                checkPushRegistrationEvents(eventMsg);
                break;

            case DY_PRODUCT_ACTIVITY_DATA:
                handleProductActivityData(eventMsg.getDYProductActivityDataMsg());
                break;
            case DY_OPT_CONSENT:
                addToQueue(eventMsg.getDYOptConsentMsg(), true);
                break;
            case DY_ON_EXPERIMENTS_READY:
                handleExperimentReady(eventMsg.getDYExperimentsReadyMsg());
                break;
        }
    }

    private void handleExperimentReady(DYExperimentsReadyMsg dyExperimentsReadyMsg) {
        // Only the two ready states trigger a check. Any other experiments state leaves the queue
        // until the next add or timer tick.
        if (dyExperimentsReadyMsg.getExperimentsState() == DYExperimentsState.DY_READY_AND_UPDATED
                || dyExperimentsReadyMsg.getExperimentsState() == DYExperimentsState.DY_READY_NO_UPDATE_NEEDED) {
            checkIfToSendMsg(false);
        }
    }

    private void sendPushNotificationIDMsg(String token){
        DYLogger.d("reporting PushNotificationID");
        // Any failure while building or reporting this event is caught and dropped without a log
        // line.
        try {
            JSONObject eventData = new JSONObject();
            eventData.put("pushID",token);
            eventData.put("dyType","message-optin-v1");
            sendPushNotifChanges(eventData,"Push Notification Opt In");
        } catch (Throwable t){
        }
    }

    private void handleSubscribeToPushNotification(DYPushNotifDataMsg msg){
        boolean subscribe = msg.getSubscribe();
        // Uses the ID stored in user data, not one carried by the message. Without a stored ID,
        // nothing is reported.
        String token = DYUserDataHandler.getInnerUserData().getPushNotifId();
        if (token != null){
            JSONObject data = new JSONObject();
            try {
                data.put("pushID",token);
                String eventName = "";
                if (subscribe){
                    data.put("dyType","message-optin-v1");
                    eventName = "Push Notification Opt In";
                } else {
                    data.put("dyType","message-optout-v1");
                    eventName = "Push Notification Opt Out";
                }
                sendPushNotifChanges(data,eventName);
            } catch (Throwable e){

            }
        }
    }

    private void sendPushNotifChanges(JSONObject data , String eventName){
        try {
            // Adds the ID type and reports the change through DYApi.trackEvent as a named custom
            // event. Any throwable is dropped.
            data.put("cuidType", "pushID");
            DYApi.getInstance().trackEvent(eventName, data);
        } catch (Throwable ignored){}
    }

    private void handleTrackRcomEvent(DYTrackRcomEvent msg) {
        DYLogger.d("handleTrackRcomEvent called");
        addToQueue(msg,true);
    }

    private void handleProductActivityData(DYProductActivityDataMsg msg) {
        JSONObject dataReq = DYJSHandler.getInstance().getProductActivityDataRequest(msg);
        // The request body comes from the script handler. Null or an empty object means nothing is
        // sent, and the listener gets null at once.
        if (dataReq != null && dataReq.length() > 0) {
            msg.setRequestData(dataReq);
            ArrayDeque<DYHttpBaseMsg> msgToSend = new ArrayDeque<>();
            msgToSend.add(msg);
            // Sent straight to the processor, skipping the queue and its init and size checks.
            mMsgProcessor.startSendingMsgsToServer(msgToSend);
        } else {
            msg.reportToListener(null);
            DYLogger.d("handleProductActivityData request data from script is empty or null");
        }
    }

    private void handleGetRecommendation(DYGetRecommendationMsg msg) {
        String widgetId = msg.getWidgetId();
        JSONObject widget = DYJSHandler.getInstance().getWidgetById(widgetId, msg.getRealTimeFilters());
        // When the script handler finds no widget, a recommendation response with null data is
        // dispatched, so the caller still gets an answer.
        if (widget != null){
            msg.setWidget(widget);
            ArrayDeque<DYHttpBaseMsg> msgToSend = new ArrayDeque<>();
            msgToSend.add(msg);
            mMsgProcessor.startSendingMsgsToServer(msgToSend);
        } else {
            mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_RECOMMENDATION_RESPONSE, new DYRCOMResponseMsg(null, msg)));
        }

        // The local broadcast goes out in both cases, after the request or the empty response.
        sendDyImplHelperIntent(msg);
    }

    private void sendDyImplHelperIntent(DYGetRecommendationMsg msg){
        Intent intent = new Intent("dy_impl_helper_rcom_request_notif");
        intent.putExtra("msg",msg);
        LocalBroadcastManager.getInstance(DYEngine.getContext()).sendBroadcast(intent);
    }

    private void handleActivityChange(DYActivityLifeCycleChangedMsg msg) {
        // Only a resume with a non-null activity, and only when automatic page views are on in
        // settings, records a page view. The view is named by the activity's simple class name,
        // for example "MainActivity".
        if (msg.getState() == DYActivityCallBackListener.DYActivityLifeCycle.ACTIVITY_RESUMED && msg.getActivity() != null &&
                msg.getActivity().get() != null && DYSettingsHandler.getSettings().getAutoSendPageViews()) {
            String name = msg.getActivity().get().getClass().getSimpleName();
            DYLogger.d("tracking page views automatically");
            DYApi.getInstance().trackPageView(name, null);
        }
    }

    private void handleException(DYErrorLogMsg msg){
        DYLogger.d("on handleException");
        addToQueue(msg, true);
    }

    private void handleSendMsgs(DYCustomHttpMsg msg){
        addToQueue(msg,true);
    }

    private void handleInitCalled(DYInitEventMsg msg){
        DYLogger.d("Sending init msg to server");
        addToQueue(msg, true);
        // The timer is started on the caller's thread, so it may be running before the queued add
        // task has run. Repeated init calls reschedule it only if the interval changed.
        startAndConfigureMsgTimer();
    }
}
