/*
 * Turns a batch of queued HTTP messages into JSON payloads and starts their requests.
 * startSendingMsgsToServer walks the queue and skips null and expired messages. Standalone types
 * are sent at once, one request each. Custom events and page views, recommendation tracking
 * events, and smart-object/action events are collected into three arrays, and each non-empty array
 * is sent as one batched request after the loop. Payload builders layer type-specific keys over
 * shared event fields (timestamps, page views, experiments, audiences) and the current user data
 * map. Every request goes through launchTask, which also broadcasts any payload locally.
 */
package com.weldevex.http.messages;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.weldevex.dyapi.enums.DYRcomFilter;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.json.DYJsonHelper;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.msgs.DYCustomHttpMsg;
import com.weldevex.eventsdispatcher.msgs.DYErrorLogMsg;
import com.weldevex.eventsdispatcher.msgs.DYEventsMsg;
import com.weldevex.eventsdispatcher.msgs.DYGetRecommendationMsg;
import com.weldevex.eventsdispatcher.msgs.DYInitEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYOptConsentMsg;
import com.weldevex.eventsdispatcher.msgs.DYPageViewEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYProductActivityDataMsg;
import com.weldevex.eventsdispatcher.msgs.DYReportScriptDataToServerMsg;
import com.weldevex.eventsdispatcher.msgs.DYSetUserDataEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYSettingsMsg;
import com.weldevex.eventsdispatcher.msgs.DYTrackCustomEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYTrackRcomEvent;
import com.weldevex.eventsdispatcher.msgs.DYTrackSmartTypeMsg;
import com.weldevex.http.DYAsyncHttpRequest;
import com.weldevex.settings.DYSettingsHandler;
import com.weldevex.state.DYOptConsent;
import com.weldevex.userdata.DYUserDataHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYMsgProcessor {

    /**
     * Sent as "version" in the recommendation and smart-type batch payloads. The plain events
     * batch carries no version field.
     */
    private static String BATCH_EVENTS_VERSION = "2";


    public DYMsgProcessor() {
        DYLogger.d("Building DYMsgProcessor");
    }

    /**
     * The deque is only iterated, not drained. Batching means, for example, that three page views
     * and one custom event in one call produce a single events request with a four-element array.
     */
    void startSendingMsgsToServer(ArrayDeque<DYHttpBaseMsg> msgs) {

        JSONArray         eventsArray    = new JSONArray();
        JSONArray         rcomEventsArray = new JSONArray();
        JSONArray        smartEventArray = new JSONArray();
        DYHttpBaseMsg.DYHttpMsgType msgType;

        for (DYHttpBaseMsg msg : msgs) {
            if (msg == null) {
                DYLogger.w("message is null??");
                continue;
            }
            // Expired messages are dropped here and not retried by this class.
            if (timeOutPassed(msg)) {
                DYLogger.d("message is too much time in the queue,not sending");
                continue;
            }

            msgType = msg.getMsgType();
            DYLogger.developer("Processing msg ", msgType);


            // There is no default branch, so MSG_UNDEFINED is skipped without a request. Each cast
            // assumes the type value belongs to its matching message class. A mismatch throws
            // ClassCastException, which this method does not catch.
            switch (msgType) {
                case MSG_INIT:
                    sendIdToServer((DYInitEventMsg) msg);
                    break;
                case MSG_USER_IDENTIFIER:
                    sendUserDataToServer((DYSetUserDataEventMsg) msg);
                    break;
                case MSG_CUSTOM_EVENT:
                    JSONObject jsonCustomEvent = getCustomEventObject((DYTrackCustomEventMsg) msg);
                    eventsArray.put(jsonCustomEvent);
                    break;
                case MSG_PAGE_VIEW:
                    JSONObject jsonPageView = getPageViewObject((DYPageViewEventMsg) msg);
                    eventsArray.put(jsonPageView);
                    break;
                case MSG_SETTINGS:
                    sendSettingsMsg((DYSettingsMsg) msg);
                    break;
                case MSG_ERROR_LOG:
                    sendLogToServer((DYErrorLogMsg) msg);
                    break;
                case MSG_GET_SCRIPTS:
                case MSG_GET_DATA:
                    // Script and data fetches send no body parameters, so launchTask skips the
                    // local broadcast for them.
                    launchTask(msg, null);
                    break;
                case MSG_CUSTOM_MSG:
                    sendCustomMsg((DYCustomHttpMsg) msg);
                    break;
                case MSG_GET_RECOMMENDATION:
                    sendRecommendationRequest((DYGetRecommendationMsg) msg);
                    break;
                case MSG_TRACK_RCOM:
                    JSONObject jsonTrackRcom = getRcomEventObject((DYTrackRcomEvent) msg);
                    rcomEventsArray.put(jsonTrackRcom);
                    break;
                case MSG_TRACK_SMART_OBJECT:
                case MSG_TRACK_SMART_ACTION:
                    JSONObject jsonTrackSmart = getTrackSmartTypeObject((DYTrackSmartTypeMsg) msg);
                    smartEventArray.put(jsonTrackSmart);
                    break;
                case MSG_REPORT_DATA_TO_SERVER:
                    handleSendScriptDataToServer((DYReportScriptDataToServerMsg) msg);
                    break;
                case MSG_PRODUCT_ACTIVITY_DATA:
                    sendProductActivityDataReq((DYProductActivityDataMsg)msg);
                    break;
                case MSG_OPT_CONSENT:
                    sendOptConsent((DYOptConsentMsg) msg);
            }
        }

        // Each of the three batches is sent only when it is non-empty, and as a single request.
        if (eventsArray.length() > 0) {
            DYLogger.d("Sending ",eventsArray.length()," msgs");
            sendEvents(eventsArray);
        }

        int rcomMsgCount = rcomEventsArray.length();
        if (rcomMsgCount > 0) {
            DYLogger.d("Sending rcom events ",rcomMsgCount," msgs");
            sendRcomEvents(rcomEventsArray);
        }

        int smartTypeMsgCount = smartEventArray.length();
        if (smartTypeMsgCount > 0) {
            DYLogger.d("Sending smartType events ",smartTypeMsgCount," msgs");
            sendSmartTypeEvent(smartEventArray);
        }

    }

    /**
     * Any consent value other than OPT_IN, null included, is sent as "0" under "given" alongside
     * the user data map.
     */
    private void sendOptConsent(DYOptConsentMsg msg){
        JSONObject jsonObject = getJsonInnerUserDataMap();
        String val ;
        if(msg.getConsent() == DYOptConsent.OPT_IN) {
            val = "1";
        }
        else {
            val = "0";
        }

        // If adding the flag fails, the message is not sent at all.
        try {
            jsonObject.put("given",val);
            launchTask(msg,jsonObject);
        }catch (Throwable ignored){
        }

    }

    /**
     * The batch is wrapped in a new events message built with the smart-object type, so
     * smart-action events travel in the same request as smart-object events.
     */
    private void sendSmartTypeEvent(JSONArray smartEventArray) {
        JSONObject events = getJsonInnerUserDataMap();
        try {
            events.put("version",BATCH_EVENTS_VERSION);
            events.put("events",smartEventArray);
            launchTask(new DYEventsMsg(DYHttpBaseMsg.DYHttpMsgType.MSG_TRACK_SMART_OBJECT), events);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Payload keys are written over the shared event and user data map, so a payload key with the
     * same name replaces the shared value.
     */
    private void handleSendScriptDataToServer(DYReportScriptDataToServerMsg msg) {
        DYLogger.d("Sending DYReportScriptDataToServerMsg msg");

        JSONObject json = getFullMapForMsg(msg);
        try {
            Iterator<String> iterator = msg.getPayload().keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                json.put(key, msg.getPayload().get(key));
            }
            launchTask(msg,json);
        }catch (Throwable ignored){
        }
    }

    /**
     * Adds the experiment variation fields (type, experiment, version, variations, visit,
     * mechanisms) on top of the shared event fields.
     */
    private JSONObject getTrackSmartTypeObject(DYTrackSmartTypeMsg msg) {
        JSONObject json = getJsonForEvents(msg);
        try {
            json.put("type", msg.getType());
            json.put("exp", msg.getExpId());
            json.put("pageViewsNum", msg.getPageViewsNum());
            json.put("ver", msg.getVerId());
            json.put("vars", msg.getVarsToReport());
            json.put("expVisitId", msg.getExpVisitId());
            json.put("mech", msg.getMechanism());
            json.put("smech", msg.getSubMechanisms());
            json.put("eri", msg.getExpRi());
            addMutableEventParams(json,msg);
        } catch(Throwable ignored){
        }

        return json;
    }

    /**
     * Result shape: shared event fields, audience, optional expSes, and data = {ctx, widgets:
     * {widgetId: {expData, fId, events}}}.
     */
    private JSONObject getRcomEventObject(DYTrackRcomEvent msg) {
        JSONObject json = getJsonForEvents(msg);
        try {

            json.put("audience", msg.getAudiences());
            // "-1" marks that there is no session load sequence, and expSes is then left out.
            if(!msg.getSesLoadSeq().equals("-1")) {
                json.put("expSes", msg.getSesLoadSeq());
            }

            JSONObject data = new JSONObject();
            data.put("ctx",msg.getContext());
            JSONObject widgets   = new JSONObject();
            JSONObject widgetData    = new JSONObject();
            JSONObject expData = msg.getRecommendations().optJSONObject("expData");
            widgetData.put("expData", expData);
            widgetData.put("fId", msg.getFeedId());
            JSONArray events  = new JSONArray();

            // Click and impression events report only the slots that hold the message's SKUs.
            // Widget impressions reuse the events array the message already holds, and any other
            // type leaves events empty.
            switch(msg.getType()){
                case "PCLICK":
                case "PRIMP":
                    JSONObject event  = new JSONObject();
                    event.put("type",msg.getType());
                    JSONArray itemsToreport = getRcomSlotsData(msg);
                    event.put("slotsData",itemsToreport);
                    events.put(event);
                    break;
                case "WIMP":
                    events = msg.getEventsFromWIMP();
                    break;
            }

            widgetData.put("events", events);
            widgets.put(msg.getWidgetId(), widgetData);
            data.put("widgets", widgets);
            json.put("data", data);
        } catch (JSONException e) {
            DYLogger.w("can't get RCOM data");
        }

        return json;
    }

    /**
     * Returns matching slots grouped by SKU in input order, each tagged with its index, or null
     * when the recommendations hold no slots array. Example: SKUs [b] against slots [a, b] yield
     * [slot b with pos 1]. A SKU that is duplicated in the input yields its slot twice.
     */
    private JSONArray getRcomSlotsData(DYTrackRcomEvent msg) {
        String[] SKUs = msg.getSkus();
        JSONArray slots = null;
        try {
            slots = msg.getRecommendations().optJSONArray("slots");
        }catch(Exception e){
            DYLogger.w("can't get slots data");
        }

        JSONArray itemsToReport = null;
        try {
            if (slots != null) {
                itemsToReport = new JSONArray();
                for (String sku : SKUs) {
                    for (int j = 0; j < slots.length(); j++) {
                        JSONObject slot = slots.getJSONObject(j);
                        JSONObject item = slot.getJSONObject("item");
                        String itemSku = item.getString("sku");
                        if (itemSku.equals(sku)) {
                            //add the pos to the slot
                            slot.put("pos",j);
                            itemsToReport.put(slot);
                        }
                    }
                }
            }
        }catch (Throwable t){
            DYLogger.e(t,"getRcomSlotsData err= ",t.getMessage());
        }

        return itemsToReport;
    }

    private void sendProductActivityDataReq(DYProductActivityDataMsg msg){
        launchTask(msg,msg.getRequestData());
    }

    /**
     * Request body: sec, uid, skusOnly, ctx, and a one-element data array that describes the
     * widget.
     */
    private void sendRecommendationRequest(DYGetRecommendationMsg msg) {

        JSONObject json = new JSONObject();
        try {
            json.put("sec", DYUserDataHandler.getInnerUserData().getSectionID());
            json.put("uid", DYUserDataHandler.getInnerUserData().getUserID());
            json.put("skusOnly", msg.getItemsIdOnly());
            json.put("ctx",msg.getContext());
            int page = msg.getPageNumber();
            int pageSize = msg.getPageSize();

            JSONObject widget = msg.getWidget();

            JSONObject data = new JSONObject();
            data.put("wId", msg.getWidgetId());
            // optInt gives 0 when feedId or numOfItems is missing. A missing rules array leaves
            // the key out, because putting null removes it.
            data.put("fId",widget.optInt("feedId"));
            data.put("maxProducts",widget.optInt("numOfItems"));
            data.put("rules",widget.optJSONArray("rules"));
            // Paging is added only when both values are set, since -1 in either one means unset.
            if (page != -1 && pageSize != -1) {
                data.put("page", page);
                data.put("pageSize", pageSize);
            }

            String affinities;
            if((affinities = msg.getAffinities()) != null){
                // A malformed affinities string throws JSONException, which abandons the whole
                // request.
                data.put("affinities", new JSONObject(affinities));
            }

            if(msg.getFilters() != null){
                JSONArray filtering = new JSONArray();
                for(DYRcomFilter filter : msg.getFilters()){
                    filtering.put(filter.createJSON());
                }
                data.put("filtering", filtering);
            }

            JSONArray widgets   = new JSONArray();
            widgets.put(data);


            json.put("data", widgets);
            launchTask(msg,json);
        } catch (JSONException ignored) {
        }

    }

    /**
     * The tolerance setting is in seconds. For example, 30 becomes 30000 ms: a message aged 30001
     * ms is expired, while one aged exactly 30000 ms is still sent.
     */
    private boolean timeOutPassed(DYHttpBaseMsg msg){
        long timeNow = System.currentTimeMillis();
        long timeInMsg    = msg.getTimeCreated();
        long msgDelayTolerance = DYSettingsHandler.getSettings().getMessageDelayTolerance()*1000L;
        return (timeNow - timeInMsg) > msgDelayTolerance;
    }

    @SuppressLint("SimpleDateFormat")
    private JSONObject getJsonForEvents(DYHttpBaseMsg msg) {
        JSONObject json = new JSONObject();
        long timeDelta = System.currentTimeMillis() - msg.getTimeCreated();

        try {
            json.put("timestamp", Long.toString(msg.getTimeCreated()));
            json.put("createdBefore", Long.toString(timeDelta));
            json.put("pageViewsCounter", Integer.toString(msg.getPageViews()));

            String dateString = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
            json.put("time", dateString);
            addMutableEventParams(json,msg);

        } catch (JSONException ignored) {
        }

        return json;
    }

    /**
     * action tells custom events apart from page views inside the shared events array.
     */
    private JSONObject getCustomEventObject(DYTrackCustomEventMsg msg) {
        JSONObject json = getJsonForEvents(msg);
        try {
            json.put("action", "customEvent");
            json.put("eventName", msg.getEventName());
            json.put("eventProps", msg.getProps());
            addMutableEventParams(json,msg);

        } catch (JSONException ignored) {
        }

        return json;
    }

    private JSONObject getPageViewObject(DYPageViewEventMsg msg) {
        JSONObject json = getJsonForEvents(msg);
        try {
            json.put("action", "pageViews");
            json.put("uniqueID", msg.getUniqueID());
            json.put("ctx",msg.getContext());
            addMutableEventParams(json,msg);

        } catch (JSONException ignored) {
        }

        return json;
    }

    /**
     * Strips user-identifying and rule fields from the merged map before the error is attached.
     * Removing a key that is absent has no effect.
     */
    private void sendLogToServer(DYErrorLogMsg msg) {
        JSONObject payload = getFullMapForMsg(msg);

        try {
            ArrayList<String> itemsToRemove = new ArrayList<>();

            itemsToRemove.add("audienceRules");
            itemsToRemove.add("chc");
            itemsToRemove.add("email");
            itemsToRemove.add("firstName");
            itemsToRemove.add("lastName");
            itemsToRemove.add("age");
            itemsToRemove.add("gender");
            itemsToRemove.add("pushID");
            itemsToRemove.add("userInitData");
            itemsToRemove.add("svars");
            itemsToRemove.add("externalUserID");

            for (String key : itemsToRemove) {
                payload.remove(key);
            }

            // putOpt leaves the key out when the error is null. The log is sent even if this block
            // fails.
            payload.putOpt("errorMsg", msg.getJsonError());
        } catch (JSONException ignored) {
        }
        launchTask(msg,payload);
    }

    private void sendCustomMsg(DYCustomHttpMsg msg){
        JSONObject payload = getFullMapForMsg(msg);

        HashMap<String, String> map = msg.getParams();

        // A string parameter map takes precedence, and the JSON parameters are merged only when
        // the map is null.
        if(map != null){
            for(Map.Entry<String,String> entry : map.entrySet()){
                try {
                    payload.put(entry.getKey(), entry.getValue());
                } catch (JSONException ignored) {
                }
            }
        }else{
            JSONObject json;
            if((json = msg.getParamsJson()) != null){
                payload = DYJsonHelper.mergeJsonObjects(payload,json);
            }
        }

        launchTask(msg, payload);
    }

    /**
     * send the events to the server
     *
     * @param jsonArr the events to send
     */
    private void sendEvents(JSONArray jsonArr) {

        // Unlike the recommendation and smart batches, this batch carries the full user data map
        // and no version.
        JSONObject payload = getJsonInnerUserDataMap();
        try {
            payload.put("events",jsonArr);
        } catch (JSONException ignored) {
        }

        DYLogger.d("Events Data: " , payload);
        launchTask(new DYEventsMsg(DYHttpBaseMsg.DYHttpMsgType.MSG_EVENTS), payload);
    }

    /**
     * Identifies the user with only the section, user and session IDs instead of the full user
     * data map.
     */
    private void sendRcomEvents(JSONArray rcomEventsArray) {
        JSONObject payload = new JSONObject();
        try {
            addBatchEventsDataForRcom(payload);
            payload.put("version",BATCH_EVENTS_VERSION);
            payload.put("events",rcomEventsArray);

            DYLogger.d("Events rcom Data: " , payload);
            launchTask(new DYEventsMsg(DYHttpBaseMsg.DYHttpMsgType.MSG_TRACK_RCOM), payload);
        }catch (Throwable t){
            DYLogger.sendErrorLogMsg(t, "Failed to sendRcomEvents");
        }
    }

    private void addBatchEventsDataForRcom(JSONObject payload) {
        try {
            payload.put("sectionID", DYUserDataHandler.getInnerUserData().getSectionID());
            payload.put("userID", DYUserDataHandler.getInnerUserData().getUserID());
            payload.put("sessionID", DYUserDataHandler.getInnerUserData().getSessionID());
        } catch (JSONException ignored) {
        }
    }
    /*************************************************************************************************
     * Helper functions
     *
     ************************************************************************************************/


    private JSONObject getFullMapForMsg(DYHttpBaseMsg msg) {
        // Merges the shared event fields with the user data map as it is at send time. How
        // clashing keys are resolved depends on mergeJsonObjects.
        return DYJsonHelper.mergeJsonObjects(getJsonForEvents(msg), getJsonInnerUserDataMap());
    }


    /**
     * must use data based on latest user data
     */
    private JSONObject getJsonInnerUserDataMap() {
        return DYUserDataHandler.getInnerUserData().toJson();
    }

    /**
     * The only place requests are started. It sends asynchronously, then, when params exist,
     * broadcasts them as a string together with the serializable message under the
     * "dy_impl_helper_event_notif" action.
     */
    private void launchTask(DYHttpBaseMsg msg, JSONObject params) {
        DYHttpBaseMsg.DYHttpMsgType msgType = msg.getMsgType();


        // Script and data fetches are left out of developer logging.
        switch (msgType) {
            case MSG_GET_SCRIPTS:
            case MSG_GET_DATA:
                break;
            default:
                DYLogger.developer("sending msg ", msgType);
        }

        try{
            DYAsyncHttpRequest.sendHttpReq(msg, params);

            // The broadcast comes after the send call, so a failure to start the request also
            // skips the broadcast.
            if(params != null) {
                Intent intentHelperForOnEvent = new Intent("dy_impl_helper_event_notif");
                intentHelperForOnEvent.putExtra("params", params.toString());
                intentHelperForOnEvent.putExtra("msg", msg);
                LocalBroadcastManager.getInstance(DYEngine.getContext()).sendBroadcast(intentHelperForOnEvent);
            }
        }
        catch (Throwable ex){
            DYLogger.e(ex, "Failed to start http post req err=" + ex.getMessage());
        }
    }

    /**
     * add the user data and start http post req
     */
    private void sendUserDataToServer(DYSetUserDataEventMsg msg) {

        try {
            // The properties and identifier keys are written over any same-named keys in the
            // merged map.
            JSONObject json = getFullMapForMsg(msg);
            json.put("properties", msg.getUserData());
            json.put("customerUserIdentifier", msg.getExternalUserID());

            DYLogger.d("user data: \n" , json);
            launchTask(msg, json );
        } catch (JSONException ignored) {
        }

    }

    /**
     * Within this class, only the init request adds the stored secret.
     */
    private void sendIdToServer(DYInitEventMsg msg) {
        try {
            JSONObject json = getFullMapForMsg(msg);
            // logged before the secret is added so it never reaches the log
            DYLogger.d("init data: \n" , json);
            json.put("secret", DYUserDataHandler.getInnerUserData().getSecret());

            launchTask(msg, json);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Sends the merged event and user data map unchanged.
     */
    private void sendSettingsMsg(DYSettingsMsg msg) {
        JSONObject json = getFullMapForMsg(msg);
        DYLogger.d("settings data: \n" , json);
        launchTask(msg, json);
    }

    /**
     * Adds the values the message captured at creation. exps and audience are added only when they
     * are non-null, and expSes only when the load sequence is not "-1".
     */
    private void addMutableEventParams(JSONObject json, DYHttpBaseMsg msg){
        try {
            String exps  = msg.getExperiments();
            JSONArray auds = msg.getAudiences();
            String sesLoadSeq = msg.getSesLoadSeq();

            if (exps != null) {
                json.put("exps", exps);
            }
            if (auds != null ) {
                json.put("audience", auds);
            }
            if(!sesLoadSeq.equals("-1")){
                json.put("expSes", sesLoadSeq);
            }

        } catch (JSONException ignored) {
        }
    }

}
