/*
 * Runs cached experiment scripts in a JavaScript engine and answers the SDK's experiment queries
 * (smart objects, smart variables, audiences, widgets, variation logging) through a single shared
 * instance. Events from the dispatcher drive it: an init event loads the scripts found in the
 * scripts folder; server responses count down the expected script and data downloads and reload
 * once all have arrived; device, page and recommendation events update a shared user-conditions
 * JSON that is pushed to the script. The public query methods lock the instance, call the engine
 * only when it reports ready, and otherwise return a fallback (null, "-1" or the input). Changes
 * to mExpState are announced to mEventsDispatcher as DY_ON_EXPERIMENTS_READY events.
 */
package com.weldevex.dyjshandler;

import android.annotation.SuppressLint;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.file.DYFileHelper;
import com.weldevex.dyutils.file.DYFilePaths;
import com.weldevex.dyutils.str.DYStrUtils;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.msgs.DYBatteryChangeMsg;
import com.weldevex.eventsdispatcher.msgs.DYCustomHttpMsg;
import com.weldevex.eventsdispatcher.msgs.DYExperimentsReadyMsg;
import com.weldevex.eventsdispatcher.msgs.DYGetRecommendationMsg;
import com.weldevex.eventsdispatcher.msgs.DYNetworkTypeChangeMsg;
import com.weldevex.eventsdispatcher.msgs.DYOnNewLocationEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYPageViewEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYProductActivityDataMsg;
import com.weldevex.eventsdispatcher.msgs.DYServerResponseEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYSetEvaluatorMsg;
import com.weldevex.eventsdispatcher.msgs.DYStateChangedMsg;
import com.weldevex.eventsdispatcher.msgs.DYTrackCustomEventMsg;
import com.weldevex.http.DYHttpResponse;
import com.weldevex.location.DYLocationHandler;
import com.weldevex.os.info.DYDeviceAndOs;
import com.weldevex.settings.DYSettingsGetterItf;
import com.weldevex.settings.DYSettingsHandler;
import com.weldevex.state.DYExperimentsState;
import com.weldevex.state.DYStateHandler;
import com.weldevex.userdata.DYUserDataHandler;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays") public class DYJSHandler extends DYAbstractEventsDispatcher
{
	/**
	 * Created eagerly; with the constructor private, getInstance is the only way to reach the
	 * handler.
	 */
	private static DYJSHandler INSTANCE = new DYJSHandler();
	private String mScriptVersion;

	private DYJSHandler()
	{

		// mUserConditions is final because several methods use it as their own lock, separate from
		// the instance lock.
		mJsEngine = new DYJSEngine();
		mUserConditions = new JSONObject();
		mTimer = new Timer();
	}

	public String getScriptVersion()
	{
		return this.mScriptVersion;
	}

	public static DYJSHandler getInstance() { return INSTANCE; }

	public DYExperimentsState getExpState()
	{
		return mExpState;
	}

	/**
	 * The base dispatcher is stopped before the engine scope is freed, and closeEngine takes the
	 * instance lock, so an engine call already holding that lock finishes first.
	 */
	@Override
	public void shutDownNow()
	{
		super.shutDownNow();
		mTimer.cancel();
		closeEngine();
	}

	private void closeEngine()
	{
		synchronized (this)
		{
			if (mJsEngine != null)
			{
				mJsEngine.deleteScope();
			}
		}
	}

	/**
	 * True for every state except DY_NOT_READY, including the local-cache and no-update-needed
	 * states.
	 */
	public boolean isReady()
	{
		boolean isReady;
		synchronized (this)
		{
			isReady = (mExpState != DYExperimentsState.DY_NOT_READY);
		}
		return (isReady);
	} // end of isReady method

	/**
	 * Loads scripts into a fresh JS scope only when every URL key in state has a file of the same
	 * name in the scripts folder and a section id exists; every early exit leaves mExpState at
	 * DY_NOT_READY. With isUpdated false (the init path) the state stays DY_NOT_READY even after a
	 * successful load, so isReady remains false until a server response moves it. With isUpdated
	 * true it becomes DY_READY_AND_UPDATED and an experiments-ready event is sent.
	 */
	private void loadFilesIfPossible(boolean isUpdated)
	{
		synchronized (this)
		{
			// we set ready to false since we are trying to load the files so
			// isReady should return false
			// in the meanwhile
			mExpState = DYExperimentsState.DY_NOT_READY;
			// Clearing the flag means the next round of download responses triggers a reload only
			// if at least one of them returns HTTP 200.
			mShouldProcessFiles = false;
		}

		HashMap<String, String> scriptUrls = DYStateHandler.getState().getScriptUrls();

		HashMap<String, String> scriptFiles = readCacheFilesEntries(DYFilePaths.getScriptsFolder());

		if ((scriptUrls == null) || (scriptFiles == null))
		{
			DYLogger.d("ScriptUrls= ", scriptUrls, " scriptFiles=", scriptFiles,
					", not loading files");
			return;
		}

		int numFiles = scriptFiles.size();
		if (numFiles == 0)
		{
			DYLogger.d("No js files to load");
			return;
		}

		// A quick count check before matching names: for example, 3 URLs against 2 files can never
		// all match. Extra files on disk beyond the URL keys are allowed, and all of them are
		// passed to Load.
		if (scriptUrls.size() > numFiles)
		{
			DYLogger.d("There are more script download urls than files on disk, not loading files");
			return;
		}

		String sectionId = DYUserDataHandler.getInnerUserData().getSectionID();

		if (sectionId == null)
		{
			DYLogger.d("There is no section id, not loading files");
			return;
		}

		boolean allFilesExists = true;

		for (String fileName : scriptUrls.keySet())
		{
			if (!scriptFiles.containsKey(fileName))
			{
				allFilesExists = false;
				break;
			}
		}

		if (allFilesExists)
		{
			DYLogger.d("All files exsists");

			synchronized (this)
			{
				// If the scope cannot be reset, the load is abandoned and the state stays
				// DY_NOT_READY.
				if (mJsEngine.resetJsScope())
				{
					mJsEngine.Load(scriptFiles, sectionId);

					if (mJsEngine.isReady())
					{
						initScript();
						if (isUpdated)
						{
							mExpState = DYExperimentsState.DY_READY_AND_UPDATED;
							if (mEventsDispatcher != null)
							{
								DYLogger.d("sending experimentsState: ", mExpState);
								mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_ON_EXPERIMENTS_READY, new DYExperimentsReadyMsg(mExpState)));
							}
						}
					}

				}
			}// end of synch
		}//end of if everything exsists

	}//end of load script files

	/**
	 * Runs under the instance lock right after a successful Load, so each engine call below sees a
	 * ready engine. The order is: raw init data, then geo and weather conditions, then a full
	 * device snapshot via updateUserConditions(null), then a page load with no id, and last the
	 * script version.
	 */
	private void initScript()
	{
		JSONObject initData = DYStateHandler.getState().getInitData();

		setDataFromInit(initData);

		processUserConditionsFromInit(initData);

		updateUserConditions(null);

		mJsEngine.pageLoad(null);

		mScriptVersion = mJsEngine.getScriptVersion();
		DYLogger.d("script version: ", mScriptVersion);
	}

	/**
	 * Maps each file name in the folder to its full path under the canonical folder path. It
	 * returns null when the folder is null or its canonical path cannot be read, which makes the
	 * caller skip loading. An empty folder gives an empty map.
	 */
	private HashMap<String, String> readCacheFilesEntries(File folder)
	{
		if (folder == null)
			return null;

		String folderStr = null;

		try
		{
			folderStr = folder.getCanonicalPath();
		}
		catch (IOException e)
		{
			DYLogger.e(e, "Failed to get canonical path for folder");
		}

		ArrayList<String> scriptFiles;
		HashMap<String,String> cacheEntry = null;

		if (folderStr != null)
		{
			scriptFiles = DYFileHelper.getFolderContent(folder);
			cacheEntry = new HashMap<String, String>();

			for (String fileName : scriptFiles)
			{
				String path = DYFileHelper.appendPath(folderStr, fileName);
				cacheEntry.put(fileName, path);
			}
		}

		return cacheEntry;
	}

	/**
	 * Returns null when the engine is not ready or jsonProperty is null; the property object
	 * reaches the script as a JSON string.
	 */
	public JSONObject getSmartObjectRes(String smartObjId, JSONObject jsonProperty)
	{
		JSONObject smartRes = null;

		synchronized (this)
		{
			if (mJsEngine.isReady())
			{
				DYLogger.d("getSmartObject called");
				Object[] params;

				if (jsonProperty != null)
				{
					params = new Object[] { smartObjId, jsonProperty.toString() };
					smartRes = mJsEngine.getSmartObject(params);
				}

			}
		}
		return smartRes;
	}

	/**
	 * Passes the id and the serialized property object to the engine's smart-object call; returns
	 * null when the engine is not ready.
	 */
	public JSONObject getSmartObjectData(String smartObjId, JSONObject jsonProperty)
	{
		JSONObject smartObject = null;

		synchronized (this)
		{
			if (mJsEngine.isReady())
			{
				Object[] params = { smartObjId, jsonProperty.toString() };
				smartObject = mJsEngine.getSmartObject(params);
			}
		}

		return smartObject;
	}

	
	public String getExperiments()
	{

		String response = null;

		synchronized (this)
		{
			if (mJsEngine.isReady())
			{
				Object[] params = { true };
				response = mJsEngine.getExperiments(params);
				DYLogger.d("Experiments=", response);

			} // end of isReady

		}
		return response;

	}


	/**
	 * Returns params unchanged when the engine is not ready or params is null.
	 */
	public JSONObject sanitizeOverlayParams(JSONObject params)
	{
		JSONObject result = params;

		synchronized (this)
		{
			if (mJsEngine.isReady() && params != null)
			{
				result = mJsEngine.sanitizeOverlayParams(params);
				DYLogger.d("sanitizeOverlayParams result= ", result);
			}
		}

		return result;
	}

	/**
	 * While a dev-mode preview is active, the preview variation JSON is passed as a second
	 * argument. A non-null script value is reported to the server; a null one is replaced by
	 * defValue and not reported. When the engine is not ready the result is null, not defValue.
	 */
	public Object getSmartVariableValue(String varID, Object defValue )
    {
        Object smartVariableResponse = null;
        
        synchronized (this)
        {
            if (mJsEngine.isReady())
            {
                Object[] params = null;
                
                if (mSmartVariablePreviewData != null)
                {
                   params = new Object[] { varID, mSmartVariablePreviewData.toString() }; 
                }
                else
                {
                    params = new Object[] { varID };
                }
                
                smartVariableResponse = mJsEngine.getDynamicVariableValue(params);
                
                if (smartVariableResponse == null)
                {
                    smartVariableResponse = defValue;
                }
                else
                {
                    reportSmartVariable(varID, smartVariableResponse, defValue);
                }
                
                DYLogger.d("Dynamic variable value is: ",smartVariableResponse,"for variable=",varID);
            }
        }
        
        return smartVariableResponse;
    }

	/**
	 * Sends name, value, default value and the current time in milliseconds, all as strings
	 * (String.valueOf renders null as "null"). They go as a DY_SEND_MSGS_TO_SERVER event to scheme
	 * + host + dynamic-variable path taken from settings. It runs while the caller holds the
	 * instance lock.
	 */
	private void reportSmartVariable(String varID, Object smartVariableResponse, Object defValue)
	{
	    HashMap<String, String> propsToPost = new HashMap<String, String>();
	    
	    propsToPost.put("name", varID);
	    propsToPost.put("value", String.valueOf(smartVariableResponse));
	    propsToPost.put("defValue", String.valueOf(defValue));
	    propsToPost.put("timestamp", String.valueOf(System.currentTimeMillis()));
	    
	    DYSettingsGetterItf settings = DYSettingsHandler.getSettings();
	    
	    String rest = settings.getRestHost();
	    String scheme = settings.getBackendScheme();
	    String dynamicVariableAddress = settings.getDynamicVarAddress();
	    
	    String destination = DYStrUtils.buildStr(scheme,  rest, dynamicVariableAddress);
	    
	    DYCustomHttpMsg msgToSend = new DYCustomHttpMsg(destination, propsToPost);
	    
	    DYEventMsgHolder toSendImmediately = new DYEventMsgHolder(DYEvents.DY_SEND_MSGS_TO_SERVER, msgToSend);
	    
	    mEventsDispatcher.onEvent(toSendImmediately);
	}
	
	public String getSesLoadSeq()
	{
		// Returned unchanged when the engine is not ready.
		String sesLoadSeq = "-1";

		synchronized (this)
		{
			if (mJsEngine.isReady())
			{
				DYLogger.d("getSesLoadSeq called");
				sesLoadSeq = mJsEngine.getSesLoadSeq();
				DYLogger.d(DYStrUtils.buildStr("getSesLoadSeq returned=", sesLoadSeq));
			}
		}

		return sesLoadSeq;
	}

	/**
	 * varJson must contain the string fields expId, versionData, attributionProps and varId. If
	 * any is missing, getString throws, params stays null and null is returned without calling the
	 * engine. On success, the input JSON is attached to the engine's result under "propsData".
	 */
	public JSONObject logVariation(JSONObject varJson, String type)
	{
		JSONObject response = null;

		if (varJson == null)
		{
			return response;
		}

		Object[] params = null;

		try
		{
			String expId = varJson.getString("expId");
			String versionId = varJson.getString("versionData");
			String propsJson = varJson.getString("attributionProps");
			String varId = varJson.getString("varId");
			// The argument order expected by the script: type, expId, versionId, propsJson, then
			// varId wrapped in its own array.
			params = new Object[] { type, expId, versionId, propsJson, new Object[] { varId } };
		}
		catch (JSONException e)
		{
			DYLogger.e(e, "logVariation crashed1");
		}

		if (params != null)
		{
			synchronized (this)
			{
				if (mJsEngine.isReady())
				{
					DYLogger.d("logVariation called");
					response = mJsEngine.logVariations(params);
				}
			}

			if (response != null)
			{
				try
				{
					response.put("propsData", varJson);
				}
				catch (JSONException e)
				{
					DYLogger.e(e, "logVariation crashed2");
				}
			}
			DYLogger.d(DYStrUtils.buildStr("getLogVariation ExpsData for ", params, " returned json=",response));
		}
		return response;
	}

	/**
	 * Copies the geoData and weatherData objects from init into the conditions, keeping any
	 * earlier entries when they are absent. The whole conditions object is then pushed, even when
	 * the init data is null.
	 */
	private void processUserConditionsFromInit(JSONObject dataFromInit)
	{

		synchronized (mUserConditions)
		{
			if (dataFromInit != null)
			{
				try
				{
					JSONObject geoProps = dataFromInit.optJSONObject("geoData");
					JSONObject weatherProps = dataFromInit.optJSONObject("weatherData");

					if (geoProps != null)
					{
						mUserConditions.put("geoData", geoProps);
					}

					if (weatherProps != null)
					{
						mUserConditions.put("weatherData", weatherProps);
					}
				}
				catch (JSONException e)
				{
					DYLogger.e(e, DYStrUtils.buildStr("Error creating jsonProps for setUserCondition err=",
							e.getMessage()));

				}
			}

			setUserConditions();
		}
	}

	/**
	 * Serializes the entire conditions object on each push. When the engine is not ready, nothing
	 * is sent, but the entries stay in mUserConditions, so they reach the script with the next
	 * successful push. Only the conditions lock is taken here.
	 */
	private void setUserConditions()
	{
		synchronized (mUserConditions)
		{
			if (mJsEngine.isReady())
			{
				DYLogger.d("setUserConditions called");
				Object[] params = { mUserConditions.toString() };
				mJsEngine.setUserConditions(params);

				DYLogger.d("setUserConditions for ", mUserConditions.toString());
			}
		}
	}

	/**
	 * Returns null when the engine is not ready; otherwise the result also goes to the developer
	 * log when it changed.
	 */
	public JSONArray getAudiences()
	{
		JSONArray audiences = null;

		synchronized (this)
		{
			if (mJsEngine.isReady())
			{

				DYLogger.d("getAudiences called");
				audiences = mJsEngine.getAudiences();
				DYLogger.d(DYStrUtils.buildStr("getAudiences returned: ", audiences));
				developerLogAudiences(audiences);

			}
		}

		return audiences;
	}

	/**
	 * Logs only when developer logs are on, and only on the first call or when the list changed. A
	 * change means a new id is missing from the previous list, or the new list is shorter.
	 * Example: previous [a,b], new [a] gives every id found but length 1 < 2, so it is logged; new
	 * [b,a] is not logged. The new list is always kept for the next comparison.
	 */
	private void developerLogAudiences(JSONArray audiences)
	{
		if (!DYLogger.isDeveloperLogsOn())
			return;

		boolean matched = true;

		if (mLastAudiences != null)
		{

			try
			{
				for (int i = 0; i < audiences.length(); ++i)
				{
					boolean innerMatch = false;
					String audId = audiences.getString(i);
					for (int j = 0; j < mLastAudiences.length(); ++j)
					{
						String lastId = mLastAudiences.getString(j);

						if (audId.equals(lastId))
						{
							innerMatch = true;
							break;
						}

					}

					if (!innerMatch)
					{
						matched = false;
						break;
					}
				}

			}
			catch (Throwable err)
			{
				DYLogger.e(err, "developerLogAudiences crashed");
			}
		}

		// This length check catches removals that the id-by-id match cannot see, because that
		// match only looks for new ids.
		if (mLastAudiences != null && matched)
		{
			matched = audiences.length() >= mLastAudiences.length();
		}

		if (!matched || mLastAudiences == null)
		{
			DYLogger.developer(DYStrUtils.buildStr("Audiences returned: ", audiences));
		}

		mLastAudiences = audiences;
	}

	/**
	 * The spv call takes no arguments; returns null when the engine is not ready.
	 */
	public String getSpv()
	{

		String response = null;

		synchronized (this)
		{
			if (mJsEngine.isReady())
			{
				DYLogger.d("getSpv called");
				Object[] params = {};
				response = mJsEngine.getSpv(params);
				DYLogger.d(DYStrUtils.buildStr("getSpv return ", params));
			}
		}
		return response;
	}

	/**
	 * The format array is sent as a second argument only when it is given.
	 */
	public JSONObject getWidgetById(String widgetId, JSONArray widgetFormat)
	{
		JSONObject widget = null;

		synchronized (this)
		{
			if (mJsEngine.isReady())
			{
				DYLogger.d("getWidgetById called");
				Object[] params = (widgetFormat != null) ? new Object[] { widgetId,
						widgetFormat.toString() } : new Object[] { widgetId };
				widget = mJsEngine.getWidgetById(params);
				DYLogger.d(DYStrUtils.buildStr("getWidgetById returned: ", widget));
			}
		}

		return widget;
	}

	@Override
	public String getName()
	{
		return "DYJSHandler";
	}

	/**
	 * Event types not listed here are ignored. For page views, conditions are pushed before the
	 * engine's page-load call, so the script already has the page's recommendation context when
	 * the page loads.
	 */
	@Override
	public void onEvent(DYEventMsgHolder eventMsg)
	{

		DYEvents etype = eventMsg.getEventType();

		switch (etype)
		{
		case DY_INIT_CALLED:
			handleInitCalled();
			break;
		case DY_ON_SERVER_RESPONSE:
			handleServerResponse(eventMsg.getDYServerResponseEventMsg());
			break;
		case DY_PAGE_VIEW_CALLED:
			updateUserConditions(eventMsg);
			handlePageView(eventMsg.getDYPageViewEventMsg());
			break;
		case DY_BATTERY_CHANGE:
		case DY_CONNECTIVITY_CHANGE:
		case DY_ON_NEW_LOCATION:
		case DY_GET_RECOMMENDATION:
			updateUserConditions(eventMsg);
			break;
		case DY_TRACK_EVENT_CALLED:
			handleTrackEvent(eventMsg.getDYTrackCustomEventMsg());
			break;

		case DY_STATE_CHANGED:
			handleStateChange(eventMsg.getDYStateChanged());
			break;
		case DY_SET_EVALUATOR:
			handleSetEvaluator(eventMsg.getDYSetEvaluatorMsg());
			break;

		}

	}

	/**
	 * Evaluators are stored before loading, and the load runs with isUpdated false.
	 */
	private void handleInitCalled()
	{
		initSets();
		loadFilesIfPossible(false);
	}

	/**
	 * Copies stored evaluators into the conditions when there is at least one. Nothing is pushed
	 * here; they reach the engine with the next setUserConditions, for example during initScript.
	 */
	private void initSets()
	{
		synchronized (mUserConditions)
		{
			JSONObject eval = DYStateHandler.getState().getEvaluators();

			if (eval != null && eval.length() > 0)
			{
				try
				{
					mUserConditions.put("evaluators", eval);
				}
				catch (JSONException e)
				{
					DYLogger.e(e, "handleInitCalled crashed");
				}
			}
		}
	}

	/**
	 * A null holder writes a full device snapshot (language, manufacturer, a constant platform, OS
	 * name and version, battery, network). Otherwise one key is updated, chosen by event type.
	 * Page-view and recommendation events push only when their context is non-empty; the other
	 * types always push. Any error, including a JSONException from put, is logged and reported,
	 * not rethrown.
	 */
	private void updateUserConditions(DYEventMsgHolder msgHolder)
	{
		synchronized (mUserConditions)
		{
			boolean setUserConditions = true;
			try
			{

				if (msgHolder != null)
				{

					switch (msgHolder.getEventType())
					{
					case DY_PAGE_VIEW_CALLED:

						DYPageViewEventMsg page = msgHolder.getDYPageViewEventMsg();

						setUserConditions = setRecommendationCtx(page.getContext());

						break;
					case DY_BATTERY_CHANGE:
						DYBatteryChangeMsg battery = msgHolder.getDYBatteryChangeMsg();
						mUserConditions.put("batteryPercent", battery.getBatteryLeft());

						break;
					case DY_CONNECTIVITY_CHANGE:
						DYNetworkTypeChangeMsg net = msgHolder.getDYNetworkTypeChangeMsg();
						mUserConditions.put("currentNetwork", net.getCurrentType());

						break;
					case DY_ON_NEW_LOCATION:
						DYOnNewLocationEventMsg loc = msgHolder.getDYOnNewLocationEventMsg();
						mUserConditions.put("deviceLocation",
								DYLocationHandler.getJsonAddressFromLocation(loc.getLocation()));

						break;
					case DY_GET_RECOMMENDATION:
						DYGetRecommendationMsg rcom = msgHolder.getDYGetRecommendationMsg();

						setUserConditions = setRecommendationCtx(rcom.getContext());
						break;
					}

				}
				else
				{
					String language = DYUserDataHandler.getInnerUserData().getLanguage();
					String manufacturer = DYUserDataHandler.getInnerUserData().getManufacturer();
					String osName = DYUserDataHandler.getInnerUserData().getOsName();
					String osVersion = DYUserDataHandler.getInnerUserData().getOsVersion();
					int batteryPercent = DYDeviceAndOs.getRemainingBatteryPercentage();
					int networkType = DYDeviceAndOs.getNetworkType();

					mUserConditions.put("language", language);
					mUserConditions.put("manufacturer", manufacturer);
					mUserConditions.put("platform", "1");
					mUserConditions.put("osName", osName);
					mUserConditions.put("osVersion", osVersion);
					mUserConditions.put("batteryPercent", batteryPercent);
					mUserConditions.put("currentNetwork", networkType);
				}

				if (setUserConditions)
				{
					setUserConditions();
				}
			}
			catch (Throwable err)
			{
				String errMsg = "Failed to update user conditions err=";
				DYLogger.d(DYStrUtils.buildStr(errMsg, err.getMessage()));
				DYLogger.sendErrorLogMsg(err, errMsg);
			}
		}
	}

	/**
	 * A null or empty context leaves any earlier recommendationContext in place and returns false,
	 * so the caller skips the push.
	 */
	private boolean setRecommendationCtx(JSONObject context) throws JSONException
	{
		synchronized (mUserConditions)
		{
			if (context == null || context.length() == 0)
			{
				return (false);
			}
			else
			{
				mUserConditions.put("recommendationContext", context);
				return (true);
			}
		}
	}

	/**
	 * Merges evaluator id → params into the existing evaluators object, creating it if absent;
	 * null params are stored as an empty array. After the push, the completion handler gets the
	 * original params (possibly null) and the save flag. It runs on the calling thread while the
	 * conditions lock is held.
	 */
	private void handleSetEvaluator(DYSetEvaluatorMsg msg)
	{
		synchronized (mUserConditions)
		{
			JSONObject eval = mUserConditions.optJSONObject("evaluators");

			if (eval == null)
			{
				eval = new JSONObject();
			}

			JSONArray params = msg.getParams();

			if (params == null)
			{
				params = new JSONArray();

			}

			try
			{
				eval.put(msg.getEvaluatorID(), params);
				mUserConditions.put("evaluators", eval);
			}
			catch (JSONException e)
			{
				DYLogger.e(e, "handleSetEvaluator crashed");
			}

			setUserConditions();

			if (msg.getCompletionHandler() != null)
			{
				msg.getCompletionHandler().sendResult(msg.getEvaluatorID(), msg.getParams(),
						msg.getSaveBetweenSessions());
			}
		}
	}

	/**
	 * Only dev-mode update and disconnect are handled; other state changes are ignored.
	 */
	private void handleStateChange(DYStateChangedMsg msg)
	{
		switch (msg.getStateEnum())
		{
		case DEV_MODE_UPDATED:
			 handleDevModeUpdate(msg);
			break;
		case DEV_MODE_DISCONNECTED:
			 handleDevModeDisconnected();
			break;
		}
	}

	/**
	 * Clearing the preview makes getSmartVariableValue pass only the variable id again.
	 */
	private void handleDevModeDisconnected()
    {
        synchronized (this)
        {
            mSmartVariablePreviewData = null;
        }
    }
	
	/**
	 * If "variation" is missing, getJSONObject throws, the error is logged and the earlier preview
	 * data is kept.
	 */
	private void smartVariablePreviewUpdate(JSONObject jsonObject)
    {
	    try
        {
	        synchronized (this)
	        {
	            mSmartVariablePreviewData = jsonObject.getJSONObject("variation"); 
	        }
	        
        }
        catch (Throwable err)
        {
            DYLogger.e(err, "Error setting variation for smart variable preview");
        }
    }
	
	/**
	 * Only a varToPreview whose objectType is "smartVariable" changes the preview. A missing
	 * varToPreview or objectType throws a JSONException, which is caught and logged.
	 */
	private void handleDevModeUpdate(DYStateChangedMsg msg)
    {
        JSONObject changeData = msg.getChangeData();
        
        try
        {
            JSONObject varToPreview = changeData.getJSONObject("varToPreview");
            
            String objectType = varToPreview.getString("objectType");
            
            if (objectType == null)
            {
                DYLogger.e(null, "Got preview update but objectType is null");
                return;
            }
            
            if (objectType.equals("smartVariable"))
            {
                smartVariablePreviewUpdate(varToPreview);
            }
        }
        catch (Throwable err)
        {
           DYLogger.e(err, "handleDevModeUpdate crashed");
        }
        
       
    }


	/**
	 * Builds {"name": ..., "properties": ...}, with an empty object when there are no props, and
	 * fires it into the script. The completion handler runs on the executor, outside the instance
	 * lock. When the engine is not ready, the event is dropped and the handler is never called.
	 */
	private void handleTrackEvent(final DYTrackCustomEventMsg eventMsg)
	{

		final JSONObject eventObj = new JSONObject();

		try
		{
			eventObj.put("name", eventMsg.getEventName());
			JSONObject props = eventMsg.getProps();

			if (props == null)
			{
				props = new JSONObject();
			}

			eventObj.put("properties", props);

		}
		catch (JSONException e)
		{
			DYLogger.e(e, "handleTrackEvent crashed");

		}

		synchronized (this)
		{
			if (mJsEngine.isReady())
			{
				DYLogger.d("fireEvent called");
				Object[] params =
				{ eventObj.toString() };
				mJsEngine.fireEvent(params);
				DYLogger.d("fireEvent for ", params);
				DYLogger.d("fireEvent auds ",mJsEngine.getAudiences());


				getExecutor().execute(new DYRunnable("event msg completion handler")
				{
					@Override
					public void onRun()
					{
						if (eventMsg.getCompletionHandler() != null)
						{
							eventMsg.getCompletionHandler().sendResult(eventMsg.getEventName());
						}
					}
				});


			}
		}

	}

	/**
	 * Passes the page's unique id to the script's page load; the completion handler runs on the
	 * executor. When the engine is not ready, the page view is dropped and the handler is never
	 * called.
	 */
	private void handlePageView(final DYPageViewEventMsg eventMsg)
	{
		synchronized (this)
		{
			if (mJsEngine.isReady())
			{
				mJsEngine.pageLoad(eventMsg.getUniqueID());

				getExecutor().execute(new DYRunnable("pageview msg completion handler")
				{
					@Override
					public void onRun()
					{
						if (eventMsg.getCompletionHandler() != null)
						{
							eventMsg.getCompletionHandler().sendResult(eventMsg.getUniqueID());
						}
					}
				});

			}
		}

	}

	/**
	 * Script and data download responses share one countdown in handleScriptUpdate; other message
	 * types are ignored.
	 */
	private void handleServerResponse(DYServerResponseEventMsg msg)
	{
		DYHttpResponse response = msg.getHttpResponse();

		if (response != null)
		{
			switch (response.getMsgType())
			{
			case MSG_INIT:
				handleInitResponse(response);
				break;
			case MSG_GET_SCRIPTS:
			case MSG_GET_DATA:
				handleScriptUpdate(response);
				break;
			}
		}

	}

	/**
	 * After init has loaded files with isUpdated false, an error response is what moves the state
	 * out of DY_NOT_READY, to DY_READY_LOCAL_CACHE. That change is announced only once, because a
	 * repeated error finds the state already set.
	 */
	private void handleInitResponse(DYHttpResponse response)
	{

		if (response != null)
		{
			JSONObject jsonInit = response.getResponseJson();

			// An empty init response falls back to the stored init data only while the state is
			// still DY_NOT_READY.
			if (((jsonInit == null) || (jsonInit.length() == 0))
					&& mExpState == DYExperimentsState.DY_NOT_READY)
			{
				jsonInit = DYStateHandler.getState().getInitData();
			}

			if (jsonInit != null)
			{
                // The expected download count is set from this response before any script or data
                // responses arrive, because handleScriptUpdate counts down from it.
                updateScriptCountFromInit(jsonInit);
                setDataFromInit(jsonInit);

				processUserConditionsFromInit(jsonInit);
			}

			if (response.isError())
			{
				if (mJsEngine.isReady() && mExpState != DYExperimentsState.DY_READY_LOCAL_CACHE)
				{
					mExpState = DYExperimentsState.DY_READY_LOCAL_CACHE;

					if (mEventsDispatcher != null)
					{
						DYLogger.d("sending experimentsState: ", mExpState);
						mEventsDispatcher
								.onEvent(new DYEventMsgHolder(DYEvents.DY_ON_EXPERIMENTS_READY,
										new DYExperimentsReadyMsg(mExpState)));

					}
				}
			}
		}
	}

	/**
	 * The script URL count replaces the counter and the data URL count is added to it; for
	 * example, 2 script URLs and 1 data URL give 3.
	 */
	private void updateScriptCountFromState() 
	{
	    HashMap <String, String> scriptUrls = DYStateHandler.getState().getScriptUrls();
        HashMap <String, String> dataUrls = DYStateHandler.getState().getDataUrls();
        
        if (scriptUrls != null )
        {
            mScriptUrlsCount = scriptUrls.size();
        }
        if (dataUrls != null)
        {
            mScriptUrlsCount += dataUrls.size();
        }
        DYLogger.d("mScriptUrlsCount FromState is: ", mScriptUrlsCount);
    }
	
	/**
	 * Same sum taken from the init JSON: for example, 4 keys under "scriptsURL" and 2 under
	 * "dataURL" give 6.
	 */
	private void updateScriptCountFromInit(JSONObject jsonInit) 
	{
	    JSONObject scriptsUrls = jsonInit.optJSONObject("scriptsURL");
	    
	    if ( scriptsUrls != null )
	    {
	        mScriptUrlsCount = scriptsUrls.length();
	    }
	    
	    JSONObject dataUrls = jsonInit.optJSONObject("dataURL");
	    
	    if ( dataUrls != null )
        {
            mScriptUrlsCount += dataUrls.length();
        }
	    
	    DYLogger.d("mScriptUrlsCount FromInit is: ", mScriptUrlsCount);
    }
	
    /**
     * Each script or data response counts down by one, and any HTTP 200 in the round sets the
     * reload flag. Example: with the flag cleared by the last load and a count of 3, responses
     * 304, 200, 304 give 2, 1, 0 with the flag set, so the files reload with isUpdated true. If
     * none returns 200, the state becomes DY_READY_NO_UPDATE_NEEDED.
     */
    private void handleScriptUpdate(DYHttpResponse response)
	{
		mScriptUrlsCount--;
		DYLogger.d("mScriptUrlsCount is: ",mScriptUrlsCount);
		if (response != null && response.getStatusCode() == HttpURLConnection.HTTP_OK)
		{
			DYLogger.d("mScriptUrlsCount mShouldProcessFiles = true");
			mShouldProcessFiles = true;
		}

		// Fires only when the count reaches exactly zero; then the counter is set again from state
		// for the next round.
		if (mScriptUrlsCount == 0)
		{
			if (mShouldProcessFiles)
			{
				loadFilesIfPossible(true);

			}
			else
			{
				if (mExpState != DYExperimentsState.DY_READY_NO_UPDATE_NEEDED)
				{
					mExpState = DYExperimentsState.DY_READY_NO_UPDATE_NEEDED;
					if (mEventsDispatcher != null)
					{
						mEventsDispatcher
								.onEvent(new DYEventMsgHolder(DYEvents.DY_ON_EXPERIMENTS_READY,
										new DYExperimentsReadyMsg(mExpState)));
					}
				}
			}
			updateScriptCountFromState();
		}

	}

	/**
	 * Null or empty skus return null before the lock is taken. The script receives skus JSON,
	 * timeframe JSON (null when absent), the product-interest string and the product-data flag, in
	 * that order.
	 */
	public JSONObject getProductActivityDataRequest(DYProductActivityDataMsg msg)
	{

		JSONObject response = null;

		JSONArray skus = msg.getSkus();
		if (skus == null || skus.length() == 0)
		{
			DYLogger.d("getProductActivityDataRequest called: skus is null or empty");
			return null;
		}

		synchronized (this)
		{
			if (mJsEngine.isReady())
			{
				DYLogger.d("getProductActivityDataRequest called");
				JSONArray time = msg.getTimeframe();
				String timeframe = null;

				if (time != null)
				{
					timeframe = time.toString();
				}

				String skusJson = skus.toString();
				String userInteractions = msg.getIncludeProductInterest();
				boolean isIncludeProductData = msg.isIncludeProductData();

				Object[] params = { skusJson, timeframe, userInteractions, isIncludeProductData };
				response = mJsEngine.getProductActivityDataRequest(params);
			}

		}

		return response;
	}

	/**
	 * Null init data is sent as "{}". The call is skipped when the engine is not ready, which is
	 * why initScript sends the init data again after loading.
	 */
	private void setDataFromInit(JSONObject dataFromInit)
	{
		String stringToSendToScript = "{}";
		stringToSendToScript = dataFromInit != null ? dataFromInit.toString() : stringToSendToScript;
		DYLogger.d("setDataFromInit dataFromInit: = " + stringToSendToScript);

		synchronized (this)
		{
			if (mJsEngine.isReady())
			{
				DYLogger.d("setDataFromInit called");
				Object[] params =
				{ stringToSendToScript };
				mJsEngine.setUserInitData(params);
			}
		}
	}


	private DYJSEngine mJsEngine;
	/**
	 * Starts at DY_NOT_READY; isReady and the experiments-ready events are derived from it.
	 */
	private DYExperimentsState mExpState = DYExperimentsState.DY_NOT_READY;
	/**
	 * Conditions gathered from init, device events and evaluators, sent to the script as one JSON
	 * string; also used as the lock for those updates.
	 */
	private final JSONObject mUserConditions;
	private Timer mTimer;
	// IMPORTANT!!!! don't change this value without knowing all the logic behind
	// it
	private int mScriptUrlsCount = 0;
	/**
	 * Becomes true when any download response in the current round returns HTTP 200; cleared at
	 * the start of each load.
	 */
	private boolean mShouldProcessFiles = true;
	/**
	 * Set only while a dev-mode smart-variable preview is active.
	 */
	private JSONObject mSmartVariablePreviewData;
	/**
	 * The last audience list seen by developerLogAudiences, kept to detect changes.
	 */
	private JSONArray mLastAudiences;
}
