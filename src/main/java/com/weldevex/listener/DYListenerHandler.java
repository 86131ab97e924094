package com.weldevex.listener;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.weldevex.dyapi.DYApiResults.DYSetSecretResult;
import com.weldevex.dyjshandler.DYJSHandler;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.str.DYStrUtils;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.msgs.DYRCOMResponseMsg;
import com.weldevex.eventsdispatcher.msgs.DYSmartActionLoadedMsg;
import com.weldevex.eventsdispatcher.msgs.DYSmartObjFinishLoadingMsg;
import com.weldevex.listener.itf.DYListenerItf;
import com.weldevex.state.DYExperimentsState;

import org.json.JSONObject;

/**
 * Handle notifying the client with SDK events.
 */
public class DYListenerHandler extends DYAbstractEventsDispatcher{
	/**
	 * Static, so every instance shares one listener: constructing with a listener or calling
	 * reset() changes it for all instances.
	 */
	private static DYListenerItf mListener = null;
	/**
	 * Captured on DY_INIT_CALLED; stays null if that event never arrives, and then no set-secret
	 * result is sent.
	 */
	private DYSetSecretResult mSetSecretResult;

	/** Default constructor
	 */
	public DYListenerHandler() {
	}

	/** Constructor with client listener object
	 * @param listener - client listener to keep 
	 */
	public DYListenerHandler(DYListenerItf listener) {
		mListener = listener;	
	}

	/** Getter for the client listener
	 * @return the DYListenerItf
	 */
	public static DYListenerItf getListener() {
		return mListener;
	}
	
	/** resetting the listener
	 */
	public void reset() {
		mListener = null;
	}
	
	/** Getter for the Name
	 */
	public String getName() {
		return "DYListenerHandler";
	}

	/**
	 * The broadcast always goes out; only the client callback depends on a listener being set.
	 */
	private void sendExperimentsUpdatedAndReady(DYExperimentsState state) {
	    sendStateToImplHelper(state);
		if (mListener!=null) {
			mListener.experimentsReadyWithState(state);
		}
	}
	
	/**
	 * Broadcasts the experiments state, with a readable description, to the implementation helper.
	 * @param experimentsState - the experiments state
	 */
	private void sendStateToImplHelper(DYExperimentsState experimentsState) {
        // Left empty for any state the switch below does not list.
        String stateDescription = "";
        Intent intent = new Intent("dy_impl_helper_exps_ready_notif");
        intent.putExtra("state", experimentsState); // save enum
        intent.putExtra("timestamp", System.currentTimeMillis());
        // A null state throws NullPointerException here, before anything is broadcast.
        switch (experimentsState) {
        case DY_NOT_READY:
        	stateDescription = "Experiments are not ready to use";
        	break;
        	
        case DY_READY_AND_UPDATED:
        	stateDescription = "Experiments has been updated from the server and ready to use";
        	break;
          
        case DY_READY_LOCAL_CACHE:
        	stateDescription = "Experiments loaded from local cache";
        	break;
        	
        case DY_READY_NO_UPDATE_NEEDED:
        	stateDescription = "Experiments loaded from local cache and no more update is needed";
        	break;	
        }
        intent.putExtra("stateDescription", stateDescription); // save readable description
        LocalBroadcastManager.getInstance(DYEngine.getContext()).sendBroadcast(intent);
    }
	
	/** 
	 * Called from the events dispatcher. Used for activating the implemented interface relevant method.
	 * @param eventMsg - relevant event object
	 */
	public void onEvent(DYEventMsgHolder eventMsg) {
		switch (eventMsg.getEventType()) {
		case DY_INIT_CALLED:
			// The completion handler must be a DYSetSecretResult, or this cast throws
			// ClassCastException.
			mSetSecretResult = (DYSetSecretResult) eventMsg.getDYInitEventMsg().getCompletionHandler();
			break;
		case DY_SMART_OBJECT_FINISH_LOADING:
			notifySmartObjFinishLoading(eventMsg.getDYSmartObjFinishLoadingMsg());
			break;
		case DY_ON_EXPERIMENTS_READY:
			onExperimentsReady(eventMsg);
			break;
		case DY_LISTENER_SET:
			mListener = eventMsg.getDYDelegetaSetMsg().getListener();
			// Replays the ready state so a listener set after experiments became ready still gets
			// the callback; this also repeats the broadcast.
			notifyIfNeeded();
			break;
		case DY_SMART_ACTION_LOADED:
			notifySmartAction(eventMsg.getDYSmartActionLoaded());
			break;
		case DY_RECOMMENDATION_RESPONSE:
			notifyRCOMRespond(eventMsg.getDYRCOMResponseMsg());
			break;
		default:
			break;
		}
	}

	private void onExperimentsReady(DYEventMsgHolder eventMsg) {
		DYExperimentsState state = eventMsg.getDYExperimentsReadyMsg().getExperimentsState();
		sendExperimentsUpdatedAndReady(state);
		DYLogger.developer("All experiments are ready!, state: " + state);
		// Never cleared, so it fires again on every later experiments-ready event.
		if(mSetSecretResult != null){
			mSetSecretResult.sendResult(state);
		}
	}
	
	/**
	 * call RCOM notifications once return from the server.
	 * @param msg - the RCOM event object
	 */
	private void notifyRCOMRespond(DYRCOMResponseMsg msg) {
		// This listener comes with the recommendation request and is separate from mListener; the
		// broadcast below goes out either way.
		if  (msg.getRcomMsg().getListener()!=null) {
			msg.getRcomMsg().getListener().onRecommendationResult(msg.getSlots(),msg.getRcomMsg().getWidgetId());
			DYLogger.developer(DYStrUtils.buildStr("onRecommendationResult ",msg.getSlots()));
		}
		Intent intent = new Intent("dy_impl_helper_rcom_response_notif");
		intent.putExtra("msg", msg);
		LocalBroadcastManager.getInstance(DYEngine.getContext()).sendBroadcast(intent);
	}

	/**
	 * notify client interface that a Smart Action has returned 
	 * @param msg - relevant return data
	 */
	private void notifySmartAction(DYSmartActionLoadedMsg msg) {
		// With no listener the result is dropped and nothing is logged.
		if (mListener != null) {
			String smartActionId = msg.getSmartActionId();
			JSONObject smartActionData = msg.getSmartActionData();
			mListener.onSmartActionReturned(smartActionId, smartActionData);
			DYLogger.developer("Smart action has finished loading: ", smartActionId, ", data: ", smartActionData);
		}
		
	}


	/**
	 * notify client interface that a Smart Object has finished loading 
	 * @param msg - relevant return data
	 */
	private void notifySmartObjFinishLoading(DYSmartObjFinishLoadingMsg msg) {
		// Logged before the listener check, so it appears even with no listener.
		DYLogger.developer(
				"Smart object has finished loading: ",msg.getSmartObjId(),
				", with data:",msg.getData());
		if (mListener!=null) {
			mListener.onSmartObjectLoadResult(msg.getSmartObjId(), msg.getData(), msg.getView());
		}
		// The completion handler runs whether or not a client listener is set.
		if(msg.getCompletionHandler() != null){
			msg.getCompletionHandler().sendResult(msg.getSmartObjId(), msg.getData(), msg.getView());
		}
	}
	
	/**
	 * If already ready, notify the listener with the current experiments state
	 */
	private void notifyIfNeeded() {
		// When not ready yet, the later DY_ON_EXPERIMENTS_READY event delivers the state instead.
		if (DYJSHandler.getInstance().isReady()) {
			DYLogger.developer("Listener set,All experiments are ready! ");
			sendExperimentsUpdatedAndReady(DYJSHandler.getInstance().getExpState());
		}
	}
}
