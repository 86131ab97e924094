/*
 * Pairs an event type from DYEvents with its payload and offers one casting getter per payload
 * class. Handlers switch on getEventType and then read the matching message. The payload is stored
 * as Object and is not checked when the holder is built. A mismatched getter throws
 * ClassCastException where it is called, while a null payload comes back as null from every
 * getter. The holder cannot change once built and is shared by every handler that gets the same
 * event.
 */
package com.weldevex.eventsdispatcher;

import com.weldevex.eventsdispatcher.msgs.DYActivityLifeCycleChangedMsg;
import com.weldevex.eventsdispatcher.msgs.DYBatteryChangeMsg;
import com.weldevex.eventsdispatcher.msgs.DYCustomHttpMsg;
import com.weldevex.eventsdispatcher.msgs.DYDelegetaSetEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYErrorLogMsg;
import com.weldevex.eventsdispatcher.msgs.DYExperimentsReadyMsg;
import com.weldevex.eventsdispatcher.msgs.DYGestureRecognizedMsg;
import com.weldevex.eventsdispatcher.msgs.DYGetRecommendationMsg;
import com.weldevex.eventsdispatcher.msgs.DYInitEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYLoadSmartObjectMsg;
import com.weldevex.eventsdispatcher.msgs.DYMobileBridgeMsg;
import com.weldevex.eventsdispatcher.msgs.DYNetworkTypeChangeMsg;
import com.weldevex.eventsdispatcher.msgs.DYOnNewLocationEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYOptConsentMsg;
import com.weldevex.eventsdispatcher.msgs.DYPageViewEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYProductActivityDataMsg;
import com.weldevex.eventsdispatcher.msgs.DYPushNotifDataMsg;
import com.weldevex.eventsdispatcher.msgs.DYRCOMResponseMsg;
import com.weldevex.eventsdispatcher.msgs.DYReportScriptDataToServerMsg;
import com.weldevex.eventsdispatcher.msgs.DYSendMsgsEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYServerResponseEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYSetAffinitiesMsg;
import com.weldevex.eventsdispatcher.msgs.DYSetEvaluatorMsg;
import com.weldevex.eventsdispatcher.msgs.DYSetUserDataEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYSmartActionLoadedMsg;
import com.weldevex.eventsdispatcher.msgs.DYSmartObjFinishLoadingMsg;
import com.weldevex.eventsdispatcher.msgs.DYStateChangedMsg;
import com.weldevex.eventsdispatcher.msgs.DYTrackCustomEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYTrackRcomEvent;
import com.weldevex.eventsdispatcher.msgs.DYTrackSmartTypeMsg;

/**
 * One event and its message. Each typed getter casts the message, so it must be called only for
 * the event types that carry that message class.
 */
public class DYEventMsgHolder {

    /**
     * The type tells a handler which getter it may call.
     */
    private final DYEvents mEventType;
    /**
     * Any payload, or null; its class must match the getter that reads it.
     */
    private final Object mMsg;

    public DYEventMsgHolder(DYEvents eventType, Object msg) {
        mEventType = eventType;
        mMsg = msg;
    }

    public DYEvents getEventType() { return mEventType; }

    /**
     * Example: a holder built with a DYInitEventMsg returns it here, but calling
     * getDYPageViewEventMsg on the same holder throws ClassCastException.
     */
    public DYInitEventMsg getDYInitEventMsg() { return (DYInitEventMsg) mMsg; }
    public DYSmartObjFinishLoadingMsg getDYSmartObjFinishLoadingMsg() { return (DYSmartObjFinishLoadingMsg) mMsg; }
    public DYExperimentsReadyMsg getDYExperimentsReadyMsg() { return (DYExperimentsReadyMsg) mMsg; }
    /**
     * The getter's name differs from its class, DYDelegetaSetEventMsg, so search by class name
     * when changing it.
     */
    public DYDelegetaSetEventMsg getDYDelegetaSetMsg() { return (DYDelegetaSetEventMsg) mMsg; }
    /**
     * Unlike most getters here, this name and getDYStateChanged, getDYLoadSmartObject and
     * getDYGestureRecognized lack the Msg suffix of their classes.
     */
    public DYSmartActionLoadedMsg getDYSmartActionLoaded() { return (DYSmartActionLoadedMsg) mMsg; }
    /**
     * DYGetRecommendationMsg.completeFunc posts this payload with DY_RECOMMENDATION_RESPONSE.
     */
    public DYRCOMResponseMsg getDYRCOMResponseMsg() { return (DYRCOMResponseMsg) mMsg; }
    public DYServerResponseEventMsg getDYServerResponseEventMsg() { return (DYServerResponseEventMsg) mMsg; }
    public DYPageViewEventMsg getDYPageViewEventMsg() { return (DYPageViewEventMsg) mMsg; }
    public DYTrackCustomEventMsg getDYTrackCustomEventMsg() { return (DYTrackCustomEventMsg) mMsg; }
    public DYStateChangedMsg getDYStateChanged() { return (DYStateChangedMsg) mMsg; }
    public DYSetEvaluatorMsg getDYSetEvaluatorMsg() { return (DYSetEvaluatorMsg) mMsg; }
    public DYBatteryChangeMsg getDYBatteryChangeMsg() { return (DYBatteryChangeMsg) mMsg; }
    public DYNetworkTypeChangeMsg getDYNetworkTypeChangeMsg() { return (DYNetworkTypeChangeMsg) mMsg; }
    public DYOnNewLocationEventMsg getDYOnNewLocationEventMsg() { return (DYOnNewLocationEventMsg) mMsg; }
    public DYGetRecommendationMsg getDYGetRecommendationMsg() { return (DYGetRecommendationMsg) mMsg; }
    public DYSetUserDataEventMsg getDYSetUserDataEventMsg() { return (DYSetUserDataEventMsg) mMsg; }
    /**
     * Named getDYErrorLogEventMsg, but it returns DYErrorLogMsg.
     */
    public DYErrorLogMsg getDYErrorLogEventMsg() { return (DYErrorLogMsg) mMsg; }
    public DYCustomHttpMsg getDYCustomHttpMsg() { return (DYCustomHttpMsg) mMsg; }
    /**
     * The activity inside is held weakly and may already be gone when a handler reads it.
     */
    public DYActivityLifeCycleChangedMsg getDYActivityLifeCycleChangedMsg() { return (DYActivityLifeCycleChangedMsg) mMsg; }
    public DYTrackRcomEvent getDYTrackRcomEvent() { return (DYTrackRcomEvent) mMsg; }
    public DYTrackSmartTypeMsg getDYTrackSmartTypeMsg() { return (DYTrackSmartTypeMsg) mMsg; }
    public DYReportScriptDataToServerMsg getDYReportScriptDataToServerMsg() { return (DYReportScriptDataToServerMsg) mMsg; }
    /**
     * Named for a push notification id, but it returns DYPushNotifDataMsg.
     */
    public DYPushNotifDataMsg getDYPushNotifIdMsg() { return (DYPushNotifDataMsg) mMsg; }
    public DYProductActivityDataMsg getDYProductActivityDataMsg() { return (DYProductActivityDataMsg) mMsg; }
    public DYOptConsentMsg getDYOptConsentMsg() { return (DYOptConsentMsg) mMsg; }
    public DYLoadSmartObjectMsg getDYLoadSmartObject() { return (DYLoadSmartObjectMsg) mMsg; }
    public DYMobileBridgeMsg getDYMobileBridgeMsg() { return (DYMobileBridgeMsg) mMsg; }
    public DYGestureRecognizedMsg getDYGestureRecognized() { return (DYGestureRecognizedMsg) mMsg; }
    public DYSetAffinitiesMsg getDYSetAffinitiesMsg() { return (DYSetAffinitiesMsg) mMsg; }
}
