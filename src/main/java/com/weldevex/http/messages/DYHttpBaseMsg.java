/*
 * Carries the shared state of every outgoing HTTP message and works out the request URL from the
 * message type. The constructor takes a snapshot of the experiments, audiences and session load
 * sequence from the JS handler. It also keeps the engine's event dispatcher and the current
 * page-view count, while the creation time is set when the fields are initialised. The message
 * processor later reads these values to build payloads and to drop messages that waited too long.
 * Subclasses supply the message type and HTTP method, and completeFunc passes a server response to
 * the dispatcher as a server-response event.
 */
package com.weldevex.http.messages;

import com.weldevex.dyapi.DYApiResults.DYCompletionHandler;
import com.weldevex.dyjshandler.DYJSHandler;
import com.weldevex.dyutils.str.DYStrUtils;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.DYEventsDispatcher;
import com.weldevex.eventsdispatcher.msgs.DYServerResponseEventMsg;
import com.weldevex.http.DYHttpResponse;
import com.weldevex.settings.DYSettingsGetterItf;
import com.weldevex.settings.DYSettingsHandler;
import com.weldevex.userdata.DYInnerUserDataGetterItf;
import com.weldevex.userdata.DYUserDataHandler;

import java.io.Serializable;

import org.json.JSONArray;

public abstract class DYHttpBaseMsg implements Serializable {

    /**
     * When a subclass sets this, getFullUrl returns it as it is and skips the settings-based
     * lookup.
     */
    protected String mFullUrl;
    protected DYCompletionHandler mCompletionHandler;
    protected DYEventsDispatcher mDispatcher;
    /**
     * Stays 0 when no inner user data exists at construction time.
     */
    private int mPageViewsCounter = 0;
    /**
     * Milliseconds since the epoch at object creation. The processor compares the message's age
     * against the delay tolerance to discard queued messages.
     */
    private long mTimeCreated = System.currentTimeMillis();

    /**
     * Set only in the constructor, so a message reports the experiments and audiences that were
     * active when it was created, not when it is sent.
     */
    private String mExperiments;
    private JSONArray mAudiences;
    private String mSesLoadSeq;

    /**
     * The type chooses both the URL path in getFullUrl and the payload-building branch in the
     * message processor.
     */
    public enum DYHttpMsgType {
        MSG_INIT,
        MSG_CUSTOM_EVENT,
        MSG_USER_IDENTIFIER,
        MSG_SETTINGS,
        MSG_PAGE_VIEW,
        MSG_EVENTS,
        MSG_ERROR_LOG,
        MSG_GET_SCRIPTS,
        MSG_GET_DATA,
        MSG_CUSTOM_MSG,
        MSG_TRACK_SMART_OBJECT,
        MSG_UNDEFINED,
        MSG_GET_RECOMMENDATION,
        MSG_TRACK_RCOM,
        MSG_TRACK_SMART_ACTION,
        MSG_REPORT_DATA_TO_SERVER,
        MSG_PRODUCT_ACTIVITY_DATA,
        MSG_OPT_CONSENT
    }

    public DYHttpBaseMsg(){
        setExpsAndAudiences();
        mDispatcher = DYEngine.getDispatcher();
        DYInnerUserDataGetterItf userData = DYUserDataHandler.getInnerUserData();
        // Without user data, the counter keeps its default of 0.
        if(userData!=null) {
            mPageViewsCounter = DYUserDataHandler.getInnerUserData().getPageViewCounter();
        }

    }

    private void setExpsAndAudiences(){
        //set the exp loaded and audiences currently on the site
        mExperiments = DYJSHandler.getInstance().getExperiments();
        mAudiences   = DYJSHandler.getInstance().getAudiences();
        mSesLoadSeq  = DYJSHandler.getInstance().getSesLoadSeq();
    }

    public DYCompletionHandler getCompletionHandler() {
        return mCompletionHandler;
    }

    public String getExperiments(){
        return mExperiments;
    }

    public JSONArray getAudiences(){
        return mAudiences;
    }

    public String getSesLoadSeq(){
        return mSesLoadSeq;
    }

    public long getTimeCreated(){return mTimeCreated;}

    /**
     * Builds the URL from the current settings on every call unless mFullUrl was set.
     */
    public String getFullUrl(){
        if(mFullUrl!=null){
            return mFullUrl;
        }


        DYSettingsGetterItf settings = DYSettingsHandler.getSettings();
        String server = settings.getRestHost();
        String scheme = settings.getBackendScheme();
        String addr =null;

        // Custom events, page views and event batches share the events address, and the three
        // smart/report types share the log-variation address. Recommendation requests are the only
        // case that also swaps the host for the recommendation host.
        switch (getMsgType()) {
            case MSG_CUSTOM_EVENT:
            case MSG_PAGE_VIEW:
            case MSG_EVENTS:
                addr = settings.getEventsAddress();
                break;
            case MSG_INIT:
                addr = "/services/customer/init";
                break;
            case MSG_USER_IDENTIFIER:
                addr = settings.getIdentifyUserAddress();
                break;
            case MSG_SETTINGS:
                addr = settings.getSettingsAddress();
                break;
            case MSG_ERROR_LOG:
                addr = settings.getErrorLogAddress();
                break;
            case MSG_TRACK_SMART_OBJECT:
            case MSG_TRACK_SMART_ACTION:
            case MSG_REPORT_DATA_TO_SERVER:
                addr = settings.getLogVariationAddress();
                break;
            case MSG_TRACK_RCOM:
                addr = settings.getRcomEventAddress();
                break;
            case MSG_GET_RECOMMENDATION:
                server= settings.getRcomHost();
                addr = settings.getRecommendationAddress();
                break;
            case MSG_OPT_CONSENT:
                addr =settings.getOptConsentAddress();
                break;
            // These types leave addr null. The result then depends on how buildStr treats a null
            // part, unless mFullUrl is set.
            case MSG_PRODUCT_ACTIVITY_DATA:
            case MSG_GET_DATA:
            case MSG_GET_SCRIPTS:
            case MSG_CUSTOM_MSG:
                break;
        }

        // Parts are passed in scheme, host, path order.
        String url = DYStrUtils.buildStr(scheme, server , addr);
        return url;
    }

    public abstract DYHttpMsgType getMsgType();
    public abstract int getHTTPMethod();

    public int getPageViews(){
        return mPageViewsCounter;
    }

    /**
     * Wraps the response in a server-response event and hands it to the dispatcher that was
     * captured at construction.
     */
    public void completeFunc(DYHttpResponse response){
        DYServerResponseEventMsg msg = new DYServerResponseEventMsg(response);
        mDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_ON_SERVER_RESPONSE,
                msg));
    }

}
