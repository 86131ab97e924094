/*
 * Sends every link the html overlay follows out of the WebView. Both shouldOverrideUrlLoading
 * forms pass the URL to openOutside. openOutside asks the system for a viewer, clears the overlay
 * and returns true, so the WebView itself never loads the page.
 */
package com.weldevex.mobilebridge;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.smartaction.DYSmartActionHandler;

/**
 * The html overlay's WebView client: a link followed inside the overlay opens outside the app's
 * overlay (in the browser or the app that handles it), and the overlay is closed.
 */
public class DYWebViewClient extends WebViewClient
{
	private final DYSmartActionHandler mSmartActionHandler;

	public DYWebViewClient(DYSmartActionHandler smartActionHandler)
	{
		mSmartActionHandler = smartActionHandler;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		return openOutside(view, Uri.parse(url));
	}

	/**
	 * Called from API 24 on; older systems call the String form above instead.
	 */
	@TargetApi(Build.VERSION_CODES.N)
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
	{
		return openOutside(view, request.getUrl());
	}

	private boolean openOutside(WebView view, Uri uri)
	{
		try
		{
			view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
		catch (Throwable t)
		{
			DYLogger.e(t, "Failed to open the overlay link ", uri);
		}
		// Runs even when no app could open the link, so a broken link still closes the overlay.
		mSmartActionHandler.clearSmartActionViews();
		return true;
	}
}
