/*
 * Holds one smart action's selected variation and turns it into display settings. extractData must
 * run first, or the getters return 0 or null. It parses the variation string and fills the layout
 * fields, using defaults for missing keys. It then takes either the native path (sanitized params
 * plus an optional image) or the html path (html, image link and image).
 */
package com.weldevex.mobilebridge;

import android.graphics.Bitmap;

import com.weldevex.dyjshandler.DYJSHandler;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.ui.DYUIUtils;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Reads a smart action's selected variation as the script hands it. selectedVar holds renderType,
 * varId, expId, versionData, attributionProps, an optional native subType, and "variation": the
 * overlay as a JSON string with position, width, height (percent), closing, background, opacity,
 * duration (ms), and either html / image (URL) / imageLink, or, for a native overlay, params (the
 * template that DYSmartActionHandler fills; its image.url is fetched).
 */
public class DYSmartActionDataHolder
{
	private static final String MESSAGE_OVERLAY = "DYMessageOverlay";
	private static final String MESSAGE_BAR_OVERLAY = "DYMessageBarOverlay";

	private final JSONObject mSelectedVar;
	private int mPosition;
	private int mWidth;
	private int mHeight;
	private int mClosing;
	private int mBackground;
	private double mOpacity;
	private int mDuration;
	private String mHtml;
	private String mImageLink;
	private Bitmap mImage;
	private String mNativeSubType;
	private JSONObject mOverlayParams;

	public DYSmartActionDataHolder(JSONObject selectedVar)
	{
		mSelectedVar = selectedVar;
	}

	/**
	 * Returns false when the variation is not readable: not JSON, a native overlay without
	 * params, or an html overlay with neither html nor a loadable image.
	 */
	public boolean extractData()
	{
		try
		{
			// A missing or non-JSON "variation" throws here and ends in the catch below, which
			// returns false.
			JSONObject variation = new JSONObject(mSelectedVar.getString("variation"));
			mPosition = variation.optInt("position", 0);
			// Missing keys fall back to width 80 and height 65 percent, closing 2 and opacity 0.5;
			// position, background and duration default to 0.
			mWidth = variation.optInt("width", 80);
			mHeight = variation.optInt("height", 65);
			mClosing = variation.optInt("closing", 2);
			mBackground = variation.optInt("background", 0);
			mOpacity = variation.optDouble("opacity", 0.5);
			mDuration = variation.optInt("duration", 0);
			mNativeSubType = optString(mSelectedVar, "subType");

			if (isNativeOverlay())
			{
				mOverlayParams = DYJSHandler.getInstance().sanitizeOverlayParams(variation.getJSONObject("params"));
				JSONObject image = (mOverlayParams != null) ? mOverlayParams.optJSONObject("image") : null;
				// The image is fetched only when its "hidden" flag is present and false; a missing
				// flag counts as hidden.
				if (image != null && !image.optBoolean("hidden", true))
				{
					mImage = loadImage(optString(image, "url"));
				}
				// Success rests on the sanitized params alone; a failed image fetch leaves mImage
				// null without failing.
				return mOverlayParams != null;
			}

			mHtml = optString(variation, "html");
			mImageLink = optString(variation, "imageLink");
			mImage = loadImage(optString(variation, "image"));
			// An image link alone isn't enough: either the image must load or the html must be
			// non-empty.
			return mImage != null || mHtml != null;
		}
		catch (Throwable t)
		{
			DYLogger.e(t, "Failed to read the smart action variation");
			return false;
		}
	}

	private static Bitmap loadImage(String url)
	{
		return (url != null) ? DYUIUtils.getBitmapFromImageURL(url) : null;
	}

	private static String optString(JSONObject json, String key)
	{
		// isNull catches both a missing key and a JSON null before optString can turn the null
		// into text; an empty string also becomes null.
		return (json.isNull(key) || json.optString(key).length() == 0) ? null : json.optString(key);
	}

	public int getPosition()
	{
		return mPosition;
	}

	public int getWidth()
	{
		return mWidth;
	}

	public int getHeight()
	{
		return mHeight;
	}

	public int getClosing()
	{
		return mClosing;
	}

	public int getBackground()
	{
		return mBackground;
	}

	public double getOpacity()
	{
		return mOpacity;
	}

	public int getDuration()
	{
		return mDuration;
	}

	public String getHtml()
	{
		return mHtml;
	}

	public Bitmap getImage()
	{
		return mImage;
	}

	public String getImageLink()
	{
		return mImageLink;
	}

	public boolean isNativeOverlay()
	{
		return MESSAGE_OVERLAY.equals(mNativeSubType) || MESSAGE_BAR_OVERLAY.equals(mNativeSubType);
	}

	public String getNativeSubType()
	{
		return mNativeSubType;
	}

	/**
	 * The layout named for the subtype: DYMessageOverlay is dy_message_overlay,
	 * DYMessageBarOverlay is dy_message_bar_overlay.
	 */
	public String getNativeLayoutName()
	{
		if (!isNativeOverlay())
		{
			return null;
		}
		// For "DYMessageBarOverlay", substring(2) gives "MessageBarOverlay" and the regex puts an
		// underscore before each capital ("_Message_Bar_Overlay"). Lowercasing and the "dy" prefix
		// then give "dy_message_bar_overlay". The guard above ensures the subtype starts with
		// "DY".
		return "dy" + mNativeSubType.substring(2).replaceAll("([A-Z])", "_$1").toLowerCase(Locale.US);
	}

	public JSONObject getOverlayParams()
	{
		return mOverlayParams;
	}

	public JSONObject getSelectedVar()
	{
		return mSelectedVar;
	}
}
