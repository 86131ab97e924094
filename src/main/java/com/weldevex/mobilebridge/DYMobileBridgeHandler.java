/*
 * Bridges calls from the script to the events dispatcher. Each new handler makes itself the active
 * one in a static field. DYScriptBridge reads that field on every call and passes the JSON to
 * send, which runs on the handler's executor, parses the string and dispatches the matching
 * message. Parse failures and any other error are logged, and the call is dropped.
 */
package com.weldevex.mobilebridge;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.msgs.DYMobileBridgeMsg;
import com.weldevex.eventsdispatcher.msgs.DYReportScriptDataToServerMsg;

import org.json.JSONObject;

/**
 * What the experiments script calls to hand the SDK a smart action (sent as DY_SMART_ACTION with
 * the script's JSON: screenId, smartTagId, objectName, selectedVar) or data to report to the
 * server (DY_REPORT_SCRIPT_DATA_TO_SERVER). The script runs under DYJSHandler's lock, so each
 * call is handed to this handler's own executor and the messages are built there.
 */
public class DYMobileBridgeHandler extends DYAbstractEventsDispatcher
{
	// The handler registered last; a section switch registers a new one.
	private static volatile DYMobileBridgeHandler sActive;

	public DYMobileBridgeHandler()
	{
		sActive = this;
	}

	@Override
	public String getName()
	{
		return "DYMobileBridgeHandler";
	}

	@Override
	public void onEvent(DYEventMsgHolder eventMsg)
	{
		// The script calls this handler directly; its own smart actions coming back through the
		// dispatcher are shown in the developer log.
		if (eventMsg.getEventType() == DYEvents.DY_SMART_ACTION)
		{
			DYLogger.developer("Smart action from the script: ", eventMsg.getDYMobileBridgeMsg().getJsonDataStr());
		}
	}

	private void send(final DYEvents eventType, final String json)
	{
		getExecutor().execute(new DYRunnable("mobileBridge")
		{
			@Override
			public void onRun()
			{
				try
				{
					// Parsing runs for both event types, so a smart action whose string isn't
					// valid JSON is dropped even though its message keeps the raw string.
					JSONObject data = new JSONObject(json);
					Object msg = (eventType == DYEvents.DY_SMART_ACTION) ? new DYMobileBridgeMsg(json)
							: new DYReportScriptDataToServerMsg(data);
					mEventsDispatcher.onEvent(new DYEventMsgHolder(eventType, msg));
				}
				catch (Throwable t)
				{
					// Catching Throwable keeps one bad call from escaping onto the executor;
					// because the work is asynchronous, the script never sees the error.
					DYLogger.e(t, "Mobile bridge dropped the script's ", eventType, " data: ", json);
				}
			}
		});
	}

	/**
	 * The object the script sees as DYMobileBridge. It holds no state: each call goes to the
	 * handler registered last.
	 */
	public static class DYScriptBridge
	{
		public void smartAction(String json)
		{
			// Read once into a local so a handler swapped in mid-call can't change which one is
			// used; when none is registered the call is silently ignored.
			DYMobileBridgeHandler handler = sActive;
			if (handler != null)
			{
				handler.send(DYEvents.DY_SMART_ACTION, json);
			}
		}

		public void reportData(String json)
		{
			DYMobileBridgeHandler handler = sActive;
			if (handler != null)
			{
				handler.send(DYEvents.DY_REPORT_SCRIPT_DATA_TO_SERVER, json);
			}
		}
	}
}
