package com.weldevex.listener.itf;

import android.view.View;

import com.weldevex.state.DYExperimentsState;

import org.json.JSONObject;

/** Interface defining hooks in the behavior of DY SDK<br> 
    DY SDK Objects that wish to process Smart Object.
 */
public interface DYListenerItf {

	/** Method called when the experiments are ready<br>
	 *  
	 * @param state - a DYExperimentsState state <br>
	 * <br>DY_NOT_READY:<br>         <br>No experiments loaded
	 * <br>DY_READY_AND_UPDATED:<br> <br>Experiments loaded from local cache + remote repositories <br>
	 * <br>DY_READY_LOCAL_CACHE:<br> <br>Experiments loaded from local cache - no update from remote repositories<br>
	 */
	public void experimentsReadyWithState(DYExperimentsState state);
	
	/** Method called when the load of the smart object has finished<br>
	 *  
	 * @param smartObjId - the id of the smart object
	 * @param data - the smart object data
	 * @param originalView - the view object of the smart object
	 */
	public void onSmartObjectLoadResult(String smartObjId, String data, View originalView);

	/** Method called when a smart action has finished
	 * @param smartActionId - id of the smart action
	 * @param data - the data result of the smart action
	 */
	public void onSmartActionReturned(String smartActionId, JSONObject data);	
}
