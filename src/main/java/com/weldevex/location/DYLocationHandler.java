/*
 * Gets a single device location fix in the background and turns locations into address data. When
 * init is dispatched and the location setting is "1", a task on the dispatcher's executor prepares
 * a Looper on its own thread. It then requests one update for this listener and blocks in
 * Looper.loop. onLocationChanged sends the fix to the events dispatcher as a new-location event
 * and quits that looper, which ends the task. Static helpers reverse-geocode a Location into a map
 * or a JSONObject of address parts.
 */
package com.weldevex.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.permission.DYPermissionHelper;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.msgs.DYOnNewLocationEventMsg;
import com.weldevex.settings.DYSettingsHandler;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Handle all SDK location needs.
 */
public class DYLocationHandler extends DYAbstractEventsDispatcher implements LocationListener {
	private LocationManager mLocationMgr;
	/**
	 * Held weakly so this handler does not keep the context alive; get() may return null once it
	 * is collected.
	 */
	private WeakReference<Context> mContext;
	
	public DYLocationHandler(Context application) {
		mContext = new WeakReference<Context>(application);
	}

	/**
	 * Uses only the first geocoder match. Returns null for a null location, an IOException or no
	 * match; otherwise each key appears only when its part is non-null.
	 */
	public static HashMap<String, String>  getMapAddressFromLocation(final Location location) {
		HashMap<String, String> dyAddress = null;
		if (location!=null) {
			List<Address> addresses = null;
			try {
				final Geocoder geoCoder = new Geocoder(DYEngine.getContext(), Locale.getDefault());
				addresses = geoCoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			} catch (IOException e) { // geocoder service unavailable or network failure
				DYLogger.w("geocoder failed, " + e);
			}
			if (addresses != null && addresses.size() > 0) {
				DYLogger.d(addresses);
				dyAddress = new HashMap<String,String>();
				Address addressLevels = addresses.get(0);
				final String street = addressLevels.getThoroughfare();
				if (street!=null) {
					dyAddress.put("Street",street);
				}
				final String city = addressLevels.getLocality();
				if (city!=null) {
					dyAddress.put("City",city);
				}
				final String state = addressLevels.getAdminArea();
				if (state!=null) {
					dyAddress.put("State",state);
				}
				final String country = addressLevels.getCountryName();
				if (country!=null) {
					dyAddress.put("Country",country);
				}
				final String countryCode = addressLevels.getCountryCode();
				if (countryCode!=null) {
					dyAddress.put("CountryCode",countryCode);
				}
				// The lookup runs even when countryCode is null; the Continent key is added only
				// if a name comes back.
				final String continent = new DYCountryToContinent().getContinentName(countryCode); 
				if (continent!=null) {
					dyAddress.put("Continent",continent);
				}
				DYLogger.d("Address found: ",dyAddress);
			}
		}
		return dyAddress;
		
	}
	
	/**
	 * A null map from the lookup passes through as a null JSONObject.
	 */
	public static JSONObject  getJsonAddressFromLocation(final Location location) {
		HashMap<String, String> address = getMapAddressFromLocation(location);
		JSONObject addressJsonObject = null;
		if (address!=null) {
			addressJsonObject  = new JSONObject(address);
		} 
		return addressJsonObject;
		
	}
	
	private void startFindingLocation(final Context context) {
		final DYRunnable findLoc = new DYRunnable("locationHandlerInit") {
			@Override
			public void onRun() {
				// requestSingleUpdate is given a null looper, so its callback is delivered on this
				// thread's looper, which must exist first.
				Looper.prepare(); // setting up Looper for this background-thread, so runnable & handler will work.
				findLocation(context);
			}
		};

		getExecutor().execute(findLoc);
	}

	@SuppressLint("MissingPermission")
	private void findLocation(Context context) {
		// The catch-all means any failure is only logged and the task ends; for example, a
		// collected context makes getSystemService throw on null.
		try{
			mContext = new WeakReference<Context>(context);
			mLocationMgr =
					(LocationManager) mContext.get().getSystemService(Context.LOCATION_SERVICE);

			final Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);

			// GPS is tried first when fine permission exists and GPS is enabled, then network when
			// coarse permission exists and network is enabled.
			if ((DYPermissionHelper.permissionExist(Manifest.permission.ACCESS_FINE_LOCATION)) &&
					(mLocationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
				mLocationMgr.requestSingleUpdate(criteria, this, null);
				DYLogger.d("Location: GPS_PROVIDER found");	      
			}
			else if ((DYPermissionHelper.permissionExist(Manifest.permission.ACCESS_COARSE_LOCATION)) &&
					(mLocationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
				mLocationMgr.requestSingleUpdate(criteria, this, null);
				DYLogger.d("Location: NETWORK_PROVIDER found");
			} else {
				DYLogger.d("Location: No location found");
				// No update will come to quit the loop, so it is quit now and returns at once.
				Looper.myLooper().quit();
			}
			Looper.loop();//start looper thread, will be stop on location found.
		}
		catch ( Throwable t){
			DYLogger.e(t,"Location: Exception in DYLocationHandler: ", t);

		}
	}

	/** Getter for the Name
	 */
	@Override
	public String getName() {
		return "DYLocationHandler";
	}

	@Override
	public void onLocationChanged(final Location location) {
		// A null location is ignored and the looper keeps waiting.
		if (location != null) {
			DYLogger.d("Location: ", location);
			mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_ON_NEW_LOCATION, new  DYOnNewLocationEventMsg(location)));
			// This runs on the looper thread that findLocation blocked in, so quitting lets
			// Looper.loop return.
			Looper.myLooper().quit(); // quit the current internal thread's looper
		}
	}

	/**
	 * Provider and status changes are ignored; only a delivered location ends the wait.
	 */
	@Override
	public void onProviderDisabled(final String provider) {
	}

	@Override
	public void onProviderEnabled(final String provider) {
	}

	@Override
	public void onStatusChanged(final String provider, final int status, final Bundle extras) {
	}

	@Override
	public void onEvent(DYEventMsgHolder eventMsg) {
		switch (eventMsg.getEventType()) {
		case DY_INIT_CALLED:
			// The setting is compared as the string "1"; any other value skips location lookup
			// entirely.
			if (DYSettingsHandler.getSettings().getUseLocation().equals("1")) {
				startFindingLocation(mContext.get());
			}
			break;

		default:
			break;
		}
	}
}
