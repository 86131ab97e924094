/*
 * Checks that battery level, active network and device location reach the script's audience
 * conditions. The SDK is started three times: first to receive the backend's useLocation setting,
 * then without location permission to see that the lookup threads go idle, then with it. Each
 * device change is then driven by a broadcast or a simulated fix, and the test waits for the
 * matching audience.
 */
package com.weldevex.dyjshandler;

import static com.weldevex.DYTestSupport.backend;
import static com.weldevex.DYTestSupport.inAudience;
import static com.weldevex.DYTestSupport.initialize;
import static com.weldevex.DYTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import com.weldevex.settings.DYSettingsHandler;
import com.weldevex.state.DYExperimentsState;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(shadows = DYDeviceConditionsTest.ShadowPlaceGeocoder.class)
public class DYDeviceConditionsTest {

    /** The device's geocoder service: every Geocoder the SDK makes finds the one place the test set. */
    @Implements(Geocoder.class)
    public static class ShadowPlaceGeocoder {
        /**
         * Volatile because the SDK's geocoding thread reads what the test thread set.
         */
        static volatile Address sPlace;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Ignores the coordinates and maxResults, so any fix is turned into the one Address
            // set in sPlace.
            return Collections.singletonList(sPlace);
        }
    }

    @Test
    public void batteryNetworkAndLocationReachTheScriptsUserConditions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Address paris = new Address(Locale.FRANCE);
        paris.setLocality("Paris");
        paris.setCountryName("France");
        paris.setCountryCode("FR");
        ShadowPlaceGeocoder.sPlace = paris;
        // The backend setting that turns location use on; the waitFor below confirms the SDK has
        // received it.
        backend().putSetting("useLocation", "1");

        assertEquals(DYExperimentsState.DY_READY_AND_UPDATED, initialize("secret-device-conditions"));
        waitFor("the location setting", () -> "1".equals(DYSettingsHandler.getSettings().getUseLocation()));
        // Without the permission no update is asked for, and the lookup lets its thread go.
        assertNotNull(initialize("secret-device-conditions"));
        waitFor("the lookup's thread to be free", () -> {
            List<StackTraceElement[]> lookups = Thread.getAllStackTraces().entrySet().stream()
                    .filter(e -> e.getKey().getName().startsWith("DYLocationHandler")).map(e -> e.getValue()).collect(Collectors.toList());
            // Passes once DYLocationHandler threads exist and each is parked in getTask, where an
            // idle ThreadPoolExecutor worker waits for its next task.
            return !lookups.isEmpty() && lookups.stream().allMatch(s -> Arrays.stream(s).anyMatch(f -> f.getMethodName().equals("getTask")));
        });
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Started again with fine location granted, so this start can ask for location updates.
        assertNotNull(initialize("secret-device-conditions"));
        // None of the three audiences holds before the device changes below.
        assertFalse(inAudience("aud_battery_15") || inAudience("aud_wifi") || inAudience("aud_paris"));

        // Only the level extra is put on the battery broadcast; no EXTRA_SCALE accompanies it.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 15));
        waitFor("the battery level", () -> inAudience("aud_battery_15"));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The shadow's active network is made Wi-Fi first, so whatever reads it on the broadcast
        // finds the new state.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the network change", () -> inAudience("aud_wifi"));

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8566);
        here.setLongitude(2.3522);
        waitFor("the device's location", () -> {
            // Sent again on every poll, since the location listener may register after the first
            // fix and would otherwise never see one.
            shadowOf(locations).simulateLocation(here);
            return inAudience("aud_paris");
        });
    }
}
