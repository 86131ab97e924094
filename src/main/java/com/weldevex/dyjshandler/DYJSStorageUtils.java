/*
 * Each operation looks up the SharedPreferences afresh through DYEngine.getContext. While there is
 * no context it does nothing, or returns null or false. The script's writes use apply, which
 * returns at once and writes to disk in the background. clearData uses commit, which writes
 * synchronously, so its result tells whether the clear was stored.
 */
package com.weldevex.dyjshandler;

import android.content.Context;
import android.content.SharedPreferences;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.engine.DYEngine;

/**
 * The script's persisted key/value storage. DYJSEngine puts an instance in the script's scope as
 * DYStorage; the values live in the SDK's own SharedPreferences, so they last between sessions
 * until a section switch clears them.
 */
public class DYJSStorageUtils
{
	private static final String PREFS_NAME = "com.weldevex.dyapi.DYJSStorage";

	private static SharedPreferences getPrefs()
	{
		Context context = DYEngine.getContext();
		return (context != null) ? context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) : null;
	}

	public String getItem(String key)
	{
		SharedPreferences prefs = getPrefs();
		// A key never set, or since removed, gives null.
		return (prefs != null) ? prefs.getString(key, null) : null;
	}

	public boolean setItem(String key, String value)
	{
		SharedPreferences prefs = getPrefs();
		if (prefs == null)
		{
			return false;
		}
		// true means only that the edit was queued; a later disk failure is not reported here.
		prefs.edit().putString(key, value).apply();
		return true;
	}

	public void removeItem(String key)
	{
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			prefs.edit().remove(key).apply();
		}
	}

	/**
	 * Drops everything the script stored. Returns false when there is no context or the write
	 * fails.
	 */
	public static boolean clearData()
	{
		try
		{
			SharedPreferences prefs = getPrefs();
			return (prefs != null) && prefs.edit().clear().commit();
		}
		catch (Throwable t)
		{
			DYLogger.e(t, "Failed to clear the script storage");
			return false;
		}
	}
}
