/*
 * Demo activity that drives the SDK end to end and records each step as one line. onCreate
 * initializes the SDK. Only when the completion handler reports the experiments state does it
 * track a page view and a purchase event. The event's own handler then reads a smart variable and
 * the audiences, so those reads come after the event was tracked. Every line goes through print,
 * which writes it to logcat, to the mOutput buffer that getOutput exposes, and to the on-screen
 * TextView. The activity also registers itself as the SDK listener and prints each listener
 * callback.
 */
package com.weldevex.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.weldevex.dyapi.DYApi;
import com.weldevex.engine.DYPageContext;
import com.weldevex.listener.itf.DYListenerItf;
import com.weldevex.state.DYExperimentsState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The example app: it initializes the SDK with a secret, sets a listener, tracks a page view and an event,
 * reads a smart variable and the audiences, and prints what came back.
 */
public class ExampleActivity extends Activity implements DYListenerItf {

    private static final String TAG = "DYExample";
    /**
     * print can run on whichever thread delivers an SDK callback, while getOutput is read from
     * another thread. StringBuffer's methods are synchronized, so appends and reads don't
     * interleave.
     */
    private final StringBuffer mOutput = new StringBuffer();
    private TextView mText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mText = new TextView(this);
        setContentView(mText);

        final DYApi api = DYApi.getInstance();
        api.setContextAndInitialize(this, "example-secret", state -> {
            print("experiments state: " + state);
            api.trackPageView("HomeScreen", new DYPageContext("HOMEPAGE", new JSONArray()),
                    id -> print("page view tracked: " + id));
            api.trackEvent("Purchase", purchase(), name -> {
                print("event tracked: " + name);
                print("promo_text: " + api.getSmartVariableValue("promo_text", "none"));
                print("audiences: " + api.getUserAudiences());
            });
        });
        // setListener hands the listener to the engine that setContextAndInitialize has just
        // built, so it is called after initialization.
        api.setListener(this);
    }

    private static JSONObject purchase() {
        try {
            return new JSONObject().put("dyType", "purchase-v1").put("value", 42.5)
                    .put("cart", new JSONArray().put(new JSONObject().put("productId", "sku-1")));
        } catch (JSONException e) {
            // JSONObject.put throws only for a null key or a non-finite number, and neither occurs
            // here. Wrapping the exception spares purchase() from declaring JSONException.
            throw new IllegalStateException(e);
        }
    }

    /** What the example printed so far. */
    public String getOutput() {
        return mOutput.toString();
    }

    private void print(String line) {
        Log.i(TAG, line);
        mOutput.append(line).append('\n');
        // A TextView may only be changed on the UI thread, and callbacks can arrive on other
        // threads, so the append is posted there.
        runOnUiThread(() -> mText.append(line + "\n"));
    }

    @Override
    public void experimentsReadyWithState(DYExperimentsState state) {
        print("listener: experiments ready with " + state);
    }

    @Override
    public void onSmartObjectLoadResult(String smartObjId, String data, View originalView) {
        print("listener: smart object " + smartObjId);
    }

    @Override
    public void onSmartActionReturned(String smartActionId, JSONObject data) {
        print("listener: smart action " + smartActionId + " " + data);
    }
}
