/*
 * Both public channel methods go through createChannel. createChannel does nothing below API 26 or
 * without a context, always uses the one CHANNEL_ID, and differs between the two only in whether
 * the channel must already exist. getResourceID is a separate lookup in the app's own package,
 * resolved by name at run time.
 */
package com.weldevex.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.weldevex.dylogger.DYLogger;

/**
 * The SDK's notification channel (API 26 and up) and lookup of resources by name.
 */
public class DYNotificationHandler {

    public static final String CHANNEL_ID = "dy_notification_channel";

    public static void registerNotificationChannel(String name, String description, Context ctx) {
        createChannel(name, description, ctx, false);
    }

    /**
     * Renames an already registered channel; creating a channel under an existing id updates its
     * name and description.
     */
    public static void updateNotificationChannelVars(String name, String description, Context ctx) {
        createChannel(name, description, ctx, true);
    }

    private static void createChannel(String name, String description, Context ctx, boolean onlyIfExists) {
        if (ctx == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // With onlyIfExists, a channel not yet registered is not created, so renaming never makes
        // a new channel.
        if (manager == null || (onlyIfExists && manager.getNotificationChannel(CHANNEL_ID) == null)) {
            return;
        }
        // Importance is set when the channel is first made. Creating it again under the same id
        // changes the name and description, but the system keeps the existing importance.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(description);
        manager.createNotificationChannel(channel);
        DYLogger.d("notification channel set: ", name);
    }

    /**
     * The id of the resource of the given name and type ("layout", "id", "drawable") in the app's
     * package, or 0 when there is none.
     */
    public static int getResourceID(String name, String type, Context ctx) {
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }
}
