/*
 * Plain holder filled through its setters: the view at construction, then the id, the fallback URL
 * and soProps. The getters read soProps through optString, which turns a missing key, a JSON null
 * or an empty string into null, so callers need only a null check.
 */
package com.weldevex.dyjshandler;

import android.view.View;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * One smart object as the script returned it for a view. soProps holds html (always set when a
 * variation applies; an image variation gets an img tag), imageURL and imageLink for image
 * variations, params and selectedVar, and expId, versionData, attributionProps and varId, which
 * logVariation reads. The view is held weakly.
 */
public class DYSmartObjDataHolder
{
	private WeakReference<View> mView;
	private String mSmartObjID;
	private String mFallbackURL;
	private JSONObject mSoProps;

	public DYSmartObjDataHolder(View view)
	{
		setView(view);
	}

	public View getView()
	{
		// Returns null once the view has been garbage-collected.
		return mView.get();
	}

	public void setView(View view)
	{
		mView = new WeakReference<View>(view);
	}

	public String getSmartObjID()
	{
		return mSmartObjID;
	}

	public void setSmartObjID(String smartObjID)
	{
		mSmartObjID = smartObjID;
	}

	public String getFallbackURL()
	{
		return mFallbackURL;
	}

	public void setFallbackURL(String fallbackURL)
	{
		mFallbackURL = fallbackURL;
	}

	public JSONObject getSoProps()
	{
		return mSoProps;
	}

	public void setSoProps(JSONObject soProps)
	{
		mSoProps = soProps;
	}

	public String getHTMLCode()
	{
		return optString(mSoProps, "html");
	}

	public String getImageURL()
	{
		return optString(mSoProps, "imageURL");
	}

	public String getImageLink()
	{
		return optString(mSoProps, "imageLink");
	}

	/**
	 * What a dev mode preview shows: the image URL of an image variation, else its html.
	 */
	public String getPreviewData(JSONObject soProps)
	{
		String image = optString(soProps, "imageURL");
		// For example, {"imageURL":"","html":"<b>x</b>"} gives the html, since an empty imageURL
		// counts as absent.
		return (image != null) ? image : optString(soProps, "html");
	}

	public String getPreviewImageLink(JSONObject variation)
	{
		return optString(variation, "imageLink");
	}

	private static String optString(JSONObject json, String key)
	{
		// isNull covers both a missing key and JSONObject.NULL, and the length check drops empty
		// strings. A non-string value comes back as its text, for example 5 becomes "5".
		if (json == null || json.isNull(key) || json.optString(key).length() == 0)
		{
			return null;
		}
		return json.optString(key);
	}
}
