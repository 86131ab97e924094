/*
 * Runs an in-app developer preview session and offers small UI helpers from one eagerly built
 * singleton. A recognized preview gesture flashes a thin top line and opens a WebSocket to the
 * configured mobile connector; once the socket is open it sends the user data with a start
 * request. JSON replies, arriving over the socket or the TCP callback, start or stop an
 * implementation helper or a simulation panel and re-dispatch state-change events. Resume events
 * keep a weak reference to the latest activity, which both helpers are created with and told
 * about. Bitmap loading and tap-to-copy round it out.
 */
package com.weldevex.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.weldevex.activity.callback.DYActivityCallBackListener;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.dyutils.timer.DYTimer;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.msgs.DYActivityLifeCycleChangedMsg;
import com.weldevex.eventsdispatcher.msgs.DYGestureRecognizedMsg;
import com.weldevex.eventsdispatcher.msgs.DYStateChangedMsg;
import com.weldevex.settings.DYSettingsHandler;
import com.weldevex.state.DYStateHandler;
import com.weldevex.tcp.DYTcpListenerITF;
import com.weldevex.ui.implhelper.DYImplHelper;
import com.weldevex.userdata.DYUserDataHandler;
import com.weldevex.wsclient.DYWebSocketClient;
import com.weldevex.wsclient.DYWebSocketListener;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DYUIUtils extends DYAbstractEventsDispatcher implements DYTcpListenerITF, DYWebSocketListener
{
    /**
     * Set only on ACTIVITY_RESUMED events and held weakly, so the singleton does not keep a
     * finished activity alive. It is null until the first resume, and until then neither helper
     * can be started.
     */
    private WeakReference<Activity> mLatestActivity;
    /**
     * Built when the class loads, so the constructor's call to DYEngine.getContext() needs the
     * engine context to exist by then.
     */
    private static DYUIUtils mInstance = new DYUIUtils();
    private DYSimulationPanel mSimulationPanel;
    private DYWebSocketClient mWebSocketClient;
    private DYImplHelper mImplHelper;

    /**
     * Any "start_dy_impl_helper" local broadcast starts the implementation helper with no JSON
     * message, replacing a running one.
     */
    private DYUIUtils()
    {
        BroadcastReceiver messageReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                startImplHelper(null);
            }
        };

        LocalBroadcastManager.getInstance(DYEngine.getContext()).registerReceiver(messageReceiver, new IntentFilter("start_dy_impl_helper"));
    }

    public static DYUIUtils getInstance()
    {
        return mInstance;
    }

    /**
     * Downloads and decodes on the calling thread, so the call blocks. Any failure yields null: a
     * malformed URL, a network error (including Android's refusal of network access on the main
     * thread) or undecodable data. Once opened, the stream is closed in every case.
     */
    @Nullable
    public static Bitmap getBitmapFromImageURL(String imageUrl)
    {
        Bitmap image = null;
        InputStream inputStream = null;
        try
        {
            URLConnection connection = (new URL(imageUrl)).openConnection();
            inputStream = connection.getInputStream();
            image = BitmapFactory.decodeStream(inputStream);
        }
        catch (Throwable ignored)
        {
            // ignore
        }
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException ignored)
                {

                }
            }
        }
        return image;
    }

    /**
     * The toast's content is a bare view, light blue at 75% opacity, one pixel high and with a
     * minimum width far beyond any screen, so it appears as a thin line at the top-start corner
     * until the one-shot timer cancels it.
     */
    private void showPreviewTopLine()
    {
        DYLogger.d("sensor showing preview toast");

        DYUiThreadExecutor.post(new DYRunnable("showPreviewToast")
        {
            @Override
            public void onRun()
            {
                // The empty text does not matter because setView replaces the toast's content on
                // the next lines.
                Toast toast = Toast.makeText(DYEngine.getContext(), "", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.START | Gravity.TOP, 0, 0);
                toast.setView(new View(DYEngine.getContext()));
                View view = toast.getView();
                view.setBackgroundColor(Color.parseColor("#61D1FF"));
                view.setAlpha(.75f);
                view.setMinimumWidth(1000000);
                view.setMinimumHeight(1);
                toast.show();
                startCancelTask(toast);
            }
        });
    }

    /**
     * The cancel is posted through DYUiThreadExecutor, so it runs on the UI thread whichever
     * thread the timer task fires on.
     */
    private void startCancelTask(final Toast toast)
    {
        DYTimer timer = new DYTimer("toast Task", new TimerTask()
        {
            @Override
            public void run()
            {
                DYUiThreadExecutor.post(new DYRunnable("showPreviewToast")
                {
                    @Override
                    public void onRun()
                    {
                        toast.cancel();
                    }
                });
            }
        });
        timer.startOneTimeWithDelay(1);
    }

    /**
     * Replaces any existing click listener. A tap copies the view's current text to the clipboard
     * as plain text, fades the background from white to transparent over 500 ms and shows a short
     * confirmation toast.
     */
    public void addCopyActionToViews(final TextView view)
    {
        view.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                ClipboardManager clipboard = (ClipboardManager) DYEngine.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("DYImpl Copy", view.getText());
                clipboard.setPrimaryClip(clip);

                final ColorDrawable[] color = {new ColorDrawable(Color.WHITE), new ColorDrawable(Color.TRANSPARENT)};
                final TransitionDrawable trans = new TransitionDrawable(color);

                trans.setCrossFadeEnabled(true);
                view.setBackground(trans);
                trans.startTransition(500);
                Toast.makeText(DYEngine.getContext(), "Copied to clipboard", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * True only while a helper and a panel both exist; each start method stops only its own kind,
     * so the two can run side by side.
     */
    public boolean inPreviewMode()
    {
        return mImplHelper != null && mSimulationPanel != null;
    }

    /**
     * Reads through the class loader's resources, not from assets. Returns null when no resource
     * has that name.
     */
    public Bitmap getBitmapFromFile(String fileName)
    {
        Bitmap bmp = null;
        InputStream is = null;

        try
        {
            is = DYUIUtils.class.getClassLoader().getResourceAsStream(fileName);
            if (null != is)
            {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // set the appearance density to 160
                opts.inDensity = DisplayMetrics.DENSITY_DEFAULT;
                bmp = BitmapFactory.decodeStream(is, null, opts);
            }
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException ignored)
                {

                }
            }
        }

        return bmp;
    }

    /**
     * Stops any existing panel first, so at most one runs; with no resumed activity the old panel
     * is still stopped and nothing replaces it.
     */
    private void startSimulationPanel()
    {
        stopSimulationPanel();

        if (mLatestActivity != null)
        {
            mSimulationPanel = new DYSimulationPanel(mLatestActivity);
        }
    }

    private void stopSimulationPanel()
    {
        if (mSimulationPanel != null)
        {
            mSimulationPanel.stop();
            mSimulationPanel = null;
        }
    }

    /**
     * Stops any existing helper first, so at most one is active. msg is null when started from the
     * local broadcast.
     */
    private void startImplHelper(JSONObject msg)
    {
        stopImplHelper();

        if (mLatestActivity != null)
        {
            mImplHelper = new DYImplHelper(mLatestActivity, msg);
        }
    }

    private void stopImplHelper()
    {
        if (mImplHelper != null)
        {
            mImplHelper.stop();
            mImplHelper = null;
        }
    }

    @Override
    public String getName()
    {
        return "DYUIUtils";
    }

    /**
     * Only activity life-cycle and gesture events are handled; every other event type is ignored.
     */
    @Override
    public void onEvent(DYEventMsgHolder eventMsg)
    {
        switch (eventMsg.getEventType())
        {
            case DY_ACTIVITY_LIFE_CYCLE_CHANGED:
                handleActivity(eventMsg.getDYActivityLifeCycleChangedMsg());
                break;
            case DY_GESTURE_RECOGNIZED:
                handleGestureRecognized(eventMsg.getDYGestureRecognized());
        }
    }

    private void handleGestureRecognized(DYGestureRecognizedMsg gesture)
    {
        switch (gesture.getGesture())
        {
            case PREVIEW_EXP_GESTURE:
                onDevModeRecognized();
                break;
        }
    }

    private void onDevModeRecognized()
    {
        DYLogger.d("DevModePreview: onDevModeRecognized ");

        showPreviewTopLine();

        if (mWebSocketClient != null)
        {
            mWebSocketClient.disconnect();
        }

        mWebSocketClient = new DYWebSocketClient(this);

        final String url = "ws://" + DYSettingsHandler.getSettings().getMobileConnectorHost() + ":" + DYSettingsHandler.getSettings().getMobileConnectorWebSocketPort();
        mWebSocketClient.connectAsynchronously(url);
    }

    /**
     * Only resume events matter: the newest resumed activity replaces the stored one and is passed
     * on to whichever helper or panel currently exists.
     */
    private void handleActivity(DYActivityLifeCycleChangedMsg dyActivityLifeCycleChangedMsg)
    {
        if (dyActivityLifeCycleChangedMsg.getState() == DYActivityCallBackListener.DYActivityLifeCycle.ACTIVITY_RESUMED)
        {
            mLatestActivity = dyActivityLifeCycleChangedMsg.getActivity();
            if (mImplHelper != null)
            {
                mImplHelper.handleActivity(mLatestActivity);
            }

            if (mSimulationPanel != null)
            {
                mSimulationPanel.handleActivity(mLatestActivity);
            }
        }
    }

    /**
     * TCP replies go through the same dispatch as WebSocket text messages.
     */
    @Override
    public void callbackMessageReceiver(String message)
    {
        respondToPreviewMessage(message);
    }

    /**
     * Dispatches on the "response" field; an unknown or missing value does nothing. The connected
     * and simulation-started replies differ only in the simulation flag, and both stop replies
     * share the same teardown. Malformed JSON is logged, and the raw message is always logged.
     */
    private void respondToPreviewMessage(String message)
    {
        try
        {
            JSONObject json = new JSONObject(message);
            String response = json.optString("response");
            switch (response)
            {
                case "devModeConnected":
                    devModeConnected(json,false);
                    break;
                case "simulationModeStarted":
                    devModeConnected(json,true);
                    break;
                case "devModeUpdated":
                    handleDevModeUpdate(json);
                    break;
                case "devModeDisconnected":
                case "simulationModeStopped":
                    devModeDisconnected();
                    break;
            }
        }
        catch (JSONException e)
        {
            DYLogger.d("DevModePreview: callbackMessageReceiver err=",e.getMessage());
        }

        DYLogger.d("DevModePreview: callbackMessageReceiver message= ",message);
    }

    /**
     * The state-changed event carrying the update JSON is dispatched whether or not the toast
     * could be shown.
     */
    private void handleDevModeUpdate(final JSONObject json)
    {
        // The activity may be gone and collected by now, and then no toast is shown.
        Activity activity = (mLatestActivity != null) ? mLatestActivity.get() : null;
        if (activity != null)
        {
            activity.runOnUiThread(new DYRunnable("Toast")
            {
                @Override
                public void onRun()
                {
                    Toast.makeText(DYEngine.getContext(), "Previewing variation " + getVariationName(json), Toast.LENGTH_LONG).show();
                }
            });
        }

        mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_STATE_CHANGED, new DYStateChangedMsg(DYStateHandler.getState(), DYStateChangedMsg.DYStateEnum.DEV_MODE_UPDATED,json)));
    }

    /**
     * Picks the first non-empty value of varToPreview.variation.name, varToPreview.variationName
     * and varToPreview.objectName; for example, {"varToPreview":{"objectName":"A"}} yields "A".
     * Returns null when varToPreview is absent, and an empty string when it exists but sets none
     * of the three.
     */
    private String getVariationName(JSONObject json)
    {
        String variationName = null;
        JSONObject varToPreview = json.optJSONObject("varToPreview");
        
        if (varToPreview != null)
        {
            if (varToPreview.optJSONObject("variation")!=null)
            {
                variationName = varToPreview.optJSONObject("variation").optString("name");    
            }
            
            // optString returns an empty string for missing keys
            if (variationName == null || variationName.isEmpty())
            {
                variationName =  varToPreview.optString("variationName");
            }

            if (variationName == null || variationName.isEmpty())
            {
                variationName =  varToPreview.optString("objectName");
            }
        }
        
        return variationName;
    }

    /**
     * Forces logging to file before the helper or panel starts, then announces DEV_MODE_CONNECTED
     * with the server's JSON. getInstance() returns this same object.
     */
    private void devModeConnected(JSONObject json, boolean simulation)
    {
        enableLogsInDevMode();

        if (simulation)
        {
            DYUIUtils.getInstance().startSimulationPanel();
        }
        else
        {
            DYUIUtils.getInstance().startImplHelper(json);
        }

        mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_STATE_CHANGED, new DYStateChangedMsg(DYStateHandler.getState(), DYStateChangedMsg.DYStateEnum.DEV_MODE_CONNECTED,json)));
    }

    /**
     * Shared by the server's stop replies and by closed connections. Stops whichever of helper and
     * panel exist and announces DEV_MODE_DISCONNECTED with no payload.
     */
    private void devModeDisconnected()
    {
        DYUIUtils.getInstance().stopImplHelper();
        DYUIUtils.getInstance().stopSimulationPanel();

        mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_STATE_CHANGED, new DYStateChangedMsg(DYStateHandler.getState(), DYStateChangedMsg.DYStateEnum.DEV_MODE_DISCONNECTED,null)));
    }

    private void enableLogsInDevMode()
    {
        DYSettingsHandler.setForceWriteLogToFile();
    }
    
    @Override
    public void connectionOpened()
    {
        DYLogger.d("DevModePreview: Connection opened ");
    }

    @Override
    public void connectionClosed()
    {
        DYLogger.d("DevModePreview: Connection closed ");
        devModeDisconnected();
    }

    @Override
    public void webSocketOnTextMessage(String text)
    {
        respondToPreviewMessage(text);
    }

    /**
     * Runs when the socket opens and sends the user data as JSON with action set to
     * "startDevMode". If adding the action fails, the user data is still sent without it. Replies
     * then arrive in webSocketOnTextMessage.
     */
    @Override
    public void webSocketOnConnected()
    {
        DYLogger.d("DevModePreview: Connection opened ");
        JSONObject userMap = DYUserDataHandler.getInnerUserData().toJson();
        try
        {
            userMap.put("action", "startDevMode");
        }
        catch (JSONException ex)
        {
            //ignore this exception
        }
        String msg = userMap.toString();
        mWebSocketClient.sendMessage(msg);
        DYLogger.d("DevModePreview: onDevModeRecognized send websocket msg=",msg);
    }

    @Override
    public void webSocketOnDisconnected()
    {
        DYLogger.d("DevModePreview: Connection closed ");
        devModeDisconnected();
    }

    @Override
    public void webSocketOnConnectError()
    {
    }
}
