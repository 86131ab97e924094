/*
 * Java side of the script runtime. resetJsScope must run first to build a fresh scope. Load then
 * evaluates the scripts and feeds the data files to loadData, and only full success makes the
 * engine ready. Every public wrapper goes through call, which returns null until then. The
 * wrappers differ only in how they decode call's string: as it is, as a JSONObject, as a JSONArray
 * or as any JSON value. resetJsScope and deleteScope both clear readiness, so Load must run again
 * after either.
 */
package com.weldevex.dyjshandler;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.mobilebridge.DYMobileBridgeHandler;
import com.weldevex.org.mozilla.javascript.Context;
import com.weldevex.org.mozilla.javascript.Function;
import com.weldevex.org.mozilla.javascript.ScriptableObject;
import com.weldevex.org.mozilla.javascript.Undefined;
import com.weldevex.org.mozilla.javascript.WrapFactory;
import com.weldevex.userdata.DYInnerUserDataGetterItf;
import com.weldevex.userdata.DYUserDataHandler;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Runs the downloaded experiments script in Rhino, interpreted (optimization level -1) as on
 * Android. Each public method calls the script's global function of the same name; JSON crosses
 * as strings both ways. The scope also holds DYMobileBridge (the script hands the SDK smart
 * actions and data to report through it) and DYStorage (the script's persisted key/value store).
 * A Context is entered for each call, on the caller's thread; calls are serialized on this object.
 */
public class DYJSEngine
{
	/**
	 * Holds the standard objects and the two bridges. It is null before resetJsScope, after
	 * deleteScope and after a failed reset.
	 */
	private ScriptableObject mScope;
	/**
	 * volatile so that isReady, which is not synchronized, sees the latest value written under the
	 * lock.
	 */
	private volatile boolean mReady;

	private static Context enterContext()
	{
		Context cx = Context.enter();
		// -1 selects Rhino's interpreter instead of generating JVM bytecode, which the Android
		// runtime cannot load.
		cx.setOptimizationLevel(-1);
		cx.setLanguageVersion(Context.VERSION_1_8);
		// Java strings, numbers and booleans reach the script as plain JS values.
		WrapFactory wrapFactory = new WrapFactory();
		// Without this, a Java String argument would reach the script as a wrapped Java object,
		// and typeof would give "object" rather than "string".
		wrapFactory.setJavaPrimitiveWrap(false);
		cx.setWrapFactory(wrapFactory);
		return cx;
	}

	public synchronized boolean resetJsScope()
	{
		// Readiness and the old scope are dropped before the rebuild, so a failed reset leaves no
		// scope at all, not the previous script.
		mReady = false;
		mScope = null;
		// Every enterContext is paired with Context.exit in a finally block, because a Rhino
		// context stays bound to the current thread until exited.
		Context cx = enterContext();
		try
		{
			// initSafeStandardObjects leaves out the Java package objects such as Packages and
			// java, so the script reaches Java only through the two properties put below.
			ScriptableObject scope = cx.initSafeStandardObjects();
			ScriptableObject.putProperty(scope, "DYMobileBridge",
					Context.javaToJS(new DYMobileBridgeHandler.DYScriptBridge(), scope));
			ScriptableObject.putProperty(scope, "DYStorage", Context.javaToJS(new DYJSStorageUtils(), scope));
			mScope = scope;
			return true;
		}
		catch (Throwable t)
		{
			DYLogger.e(t, "Failed to reset the js scope");
			return false;
		}
		finally
		{
			Context.exit();
		}
	}

	/**
	 * Files holding a JSON object are data files, the others are scripts. The scripts are
	 * evaluated first, in file name order; then the script's loadData(dataJson, envJson) gets each
	 * data file (or null when there is none) with the section, user and session ids. The engine is
	 * ready once every step succeeded and loadData returned true.
	 */
	public synchronized void Load(HashMap<String, String> files, String sectionId)
	{
		// Cleared first, so any early return or failure below leaves the engine not ready.
		mReady = false;
		if (mScope == null || files == null)
		{
			return;
		}

		ArrayList<String> names = new ArrayList<String>(files.keySet());
		// Sorting makes scripts run in file name order, for example a.js before b.js, so a later
		// script sees the globals of an earlier one.
		Collections.sort(names);
		ArrayList<String> dataFiles = new ArrayList<String>();
		int scripts = 0;

		Context cx = enterContext();
		try
		{
			for (String name : names)
			{
				String content = readFile(files.get(name));
				// A file whose whole text parses as a JSON object counts as data. Anything else is
				// evaluated as script, including a top-level JSON array.
				if (isJsonObject(content))
				{
					dataFiles.add(content);
				}
				else
				{
					// A syntax or runtime error in any script jumps to the catch, so no later file
					// is evaluated and the engine stays not ready.
					cx.evaluateString(mScope, content, name, 1, null);
					scripts++;
				}
			}

			Object loadData = ScriptableObject.getProperty(mScope, "loadData");
			// loadData may come from any script, since all of them share the scope. Data files
			// with no script leave the engine not ready.
			if (scripts == 0 || !(loadData instanceof Function))
			{
				DYLogger.w("No script with loadData among the files ", names);
				return;
			}

			if (dataFiles.isEmpty())
			{
				// A single null entry makes loadData run once, with null data, when there are no
				// data files.
				dataFiles.add(null);
			}

			String env = getEnvJson(sectionId);
			boolean loaded = true;
			for (String data : dataFiles)
			{
				Object res = ((Function) loadData).call(cx, mScope, mScope, new Object[] { data, env });
				// Context.toBoolean applies JS truthiness, and &= lets one falsy result keep the
				// engine not ready while every data file is still passed. For example, a loadData
				// that returns nothing yields undefined, which counts as false.
				loaded &= Context.toBoolean(res);
			}
			mReady = loaded;
			DYLogger.d("Script files loaded: ", names, ", ready=", loaded);
		}
		catch (Throwable t)
		{
			DYLogger.e(t, "Failed to load the script files");
		}
		finally
		{
			Context.exit();
		}
	}

	public boolean isReady()
	{
		return mReady;
	}

	/**
	 * Unlike resetJsScope, this builds no new scope, so every call returns null until resetJsScope
	 * and Load run again.
	 */
	public synchronized void deleteScope()
	{
		mReady = false;
		mScope = null;
	}

	public void pageLoad(String screenId)
	{
		call("pageLoad", new Object[] { screenId });
	}

	public String getScriptVersion()
	{
		return call("getScriptVersion", new Object[0]);
	}

	public JSONObject getSmartObject(Object[] params)
	{
		return toJsonObject(call("getSmartObject", params));
	}

	public String getExperiments(Object[] params)
	{
		return call("getExperiments", params);
	}

	public JSONObject sanitizeOverlayParams(JSONObject params)
	{
		// params must not be null. It crosses to the script as its JSON text.
		return toJsonObject(call("sanitizeOverlayParams", new Object[] { params.toString() }));
	}

	/**
	 * The script returns the value as JSON, so it comes back as a String, Integer, Long, Double,
	 * Boolean, JSONObject or JSONArray; null when the script has no value.
	 */
	public Object getDynamicVariableValue(Object[] params)
	{
		String res = call("getDynamicVariableValue", params);
		if (res == null)
		{
			return null;
		}
		try
		{
			// nextValue decodes one JSON value. For example, "42" gives Integer 42, "true" gives
			// Boolean.TRUE, and "null" gives JSONObject.NULL, which is returned as null.
			Object value = new JSONTokener(res).nextValue();
			return (value == JSONObject.NULL) ? null : value;
		}
		catch (JSONException e)
		{
			DYLogger.e(e, "getDynamicVariableValue returned no JSON: ", res);
			return null;
		}
	}

	public String getSesLoadSeq()
	{
		return call("getSesLoadSeq", new Object[0]);
	}

	public JSONObject logVariations(Object[] params)
	{
		return toJsonObject(call("logVariations", params));
	}

	public void setUserConditions(Object[] params)
	{
		call("setUserConditions", params);
	}

	public JSONArray getAudiences()
	{
		String res = call("getAudiences", new Object[0]);
		try
		{
			// A null from call stays null. Text that is not a JSON array is logged and also gives
			// null.
			return (res != null) ? new JSONArray(res) : null;
		}
		catch (JSONException e)
		{
			DYLogger.e(e, "getAudiences returned no JSON array: ", res);
			return null;
		}
	}

	public String getSpv(Object[] params)
	{
		return call("getSpv", params);
	}

	public JSONObject getWidgetById(Object[] params)
	{
		return toJsonObject(call("getWidgetById", params));
	}

	public JSONObject getProductActivityDataRequest(Object[] params)
	{
		return toJsonObject(call("getProductActivityDataRequest", params));
	}

	public void setUserInitData(Object[] params)
	{
		call("setUserInitData", params);
	}

	public void fireEvent(Object[] params)
	{
		call("fireEvent", params);
	}

	/**
	 * Calls the script's global function; a nested Object[] argument becomes a JS array. Returns
	 * the result as a string, or null when the engine is not ready, the function is missing or
	 * throws, or it returns null or nothing.
	 */
	private synchronized String call(String name, Object[] params)
	{
		// Both conditions are checked under the same lock that deleteScope and resetJsScope hold,
		// so a call cannot run while the scope is being dropped or rebuilt.
		if (!mReady || mScope == null)
		{
			return null;
		}

		Context cx = enterContext();
		try
		{
			Object fn = ScriptableObject.getProperty(mScope, name);
			if (!(fn instanceof Function))
			{
				DYLogger.w("The script has no function ", name);
				return null;
			}

			// params must not be null. An empty array calls the function with no arguments.
			Object[] args = new Object[params.length];
			for (int i = 0; i < params.length; i++)
			{
				args[i] = (params[i] instanceof Object[]) ? cx.newArray(mScope, (Object[]) params[i]) : params[i];
			}

			Object res = ((Function) fn).call(cx, mScope, mScope, args);
			// Context.toString applies JS conversion, so a number comes back as its text, for
			// example "42", and a plain object as "[object Object]". For that reason the decoding
			// wrappers need the script to return JSON text.
			return (res == null || res instanceof Undefined) ? null : Context.toString(res);
		}
		catch (Throwable t)
		{
			DYLogger.e(t, "Script function ", name, " failed");
			return null;
		}
		finally
		{
			Context.exit();
		}
	}

	private static JSONObject toJsonObject(String json)
	{
		try
		{
			// A null from call gives null without logging; only text that is not a JSON object is
			// logged.
			return (json != null) ? new JSONObject(json) : null;
		}
		catch (JSONException e)
		{
			DYLogger.e(e, "Script returned no JSON object: ", json);
			return null;
		}
	}

	private static boolean isJsonObject(String content)
	{
		try
		{
			new JSONObject(content);
			return true;
		}
		catch (JSONException e)
		{
			return false;
		}
	}

	private static String getEnvJson(String sectionId) throws JSONException
	{
		JSONObject env = new JSONObject();
		// JSONObject.put with a null value removes the key, so a null sectionId, user id or
		// session id simply leaves that key out. For example, the result may be
		// {"sectionId":"S","userId":"U","sessionId":"X"}, or just the sectionId when there is no
		// user data.
		env.put("sectionId", sectionId);
		DYInnerUserDataGetterItf userData = DYUserDataHandler.getInnerUserData();
		if (userData != null)
		{
			env.put("userId", userData.getUserID());
			env.put("sessionId", userData.getSessionID());
		}
		return env.toString();
	}

	private static String readFile(String path) throws IOException
	{
		InputStream in = new FileInputStream(path);
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at the end of the stream and, with a non-empty buffer, never 0, so
			// the loop ends only at the end of the file.
			while ((n = in.read(buf)) > 0)
			{
				out.write(buf, 0, n);
			}
			// Decodes as UTF-8 whatever the platform default charset is.
			return out.toString("UTF-8");
		}
		finally
		{
			// The stream is closed even when reading fails, and the IOException then reaches
			// Load's catch.
			in.close();
		}
	}
}
