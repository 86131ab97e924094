/*
 * Checks how DYCustomSettings picks the REST and connector hosts and names the notification
 * channel, before and after the engine has started. Settings passed before initialize apply at
 * start. Later calls change the hosts only for server types 0 and 1, and they rename the channel
 * only when a name is given. The hosts are read from DYSettingsHandler, and the channel is read
 * back from the platform NotificationManager by DYNotificationHandler.CHANNEL_ID.
 */
package com.weldevex.engine;

import static com.weldevex.DYTestSupport.initialize;
import static org.junit.Assert.assertEquals;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.weldevex.dyapi.DYApi;
import com.weldevex.settings.DYSettingsHandler;
import com.weldevex.state.DYExperimentsState;
import com.weldevex.ui.DYNotificationHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/** Server type 0 and 1 pick the hosts, others keep them; the channel is registered at the start and updated later. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DYCustomSettingsTest {

    @Test
    public void customSettingsChooseHostsAndNameTheChannel() throws Exception {
        // Set before initialize, so the start itself must register the channel and choose the type
        // 0 hosts.
        DYApi.getInstance().setCustomSettings(settings(0, "Offers", "Sale news"));
        assertEquals(DYExperimentsState.DY_READY_AND_UPDATED, initialize("secret-4"));
        assertHosts("rest-eu.weldevex.com", "mobile-connector-eu.weldevex.com");
        assertChannel("Offers", "Sale news");

        // Server type 5 is neither 0 nor 1, so the hosts stay as before, while the channel is
        // updated on a live engine.
        DYApi.getInstance().setCustomSettings(settings(5, "Deals", "Daily deals"));
        assertHosts("rest-eu.weldevex.com", "mobile-connector-eu.weldevex.com");
        assertChannel("Deals", "Daily deals");

        // Type 1 switches to the hosts without the -eu part. A null name leaves the channel
        // untouched: the description "unused" is not applied either, so the check still expects
        // the Deals values.
        DYApi.getInstance().setCustomSettings(settings(1, null, "unused"));
        assertHosts("rest.weldevex.com", "mobile-connector.weldevex.com");
        assertChannel("Deals", "Daily deals");
    }

    /**
     * Builds settings from the three values the test varies. Everything else is left at its
     * defaults.
     */
    private static DYCustomSettings settings(int serverType, String channelName, String channelDescription) {
        DYCustomSettings settings = new DYCustomSettings();
        settings.setServerType(serverType);
        settings.setNotifChannelName(channelName);
        settings.setNotifChannelDescription(channelDescription);
        return settings;
    }

    private static void assertHosts(String restHost, String connectorHost) {
        assertEquals(restHost, DYSettingsHandler.getSettings().getRestHost());
        assertEquals(connectorHost, DYSettingsHandler.getSettings().getMobileConnectorHost());
    }

    /**
     * getNotificationChannel returns null when the channel was never registered, and that makes
     * the name check fail with a NullPointerException.
     */
    private static void assertChannel(String name, String description) {
        NotificationChannel channel = ((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(DYNotificationHandler.CHANNEL_ID);
        assertEquals(name, channel.getName().toString());
        assertEquals(description, channel.getDescription());
    }
}
