/*
 * Shows a slide-in debug panel over the current activity that lists SDK activity (events,
 * recommendation requests and responses, and init-state changes) and, on a second tab, audiences.
 * The constructor inflates the panel, wires the two tab buttons to their adapters and registers
 * one local broadcast receiver for four actions; each broadcast becomes a row passed to the
 * activity log adapter. updateActivity moves the panel onto a new activity, and showImplHelper
 * attaches it and sets up the list, header, email and tab buttons. The list's layout-change
 * listener refreshes the header and the error tab icon, and stop unregisters the receiver and
 * detaches the panel.
 */
package com.weldevex.ui.implhelper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldevex.dyapi.DYApiResults.DYStringParamHandler;
import com.weldevex.dyapi.R;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.str.DYStrUtils;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.dyutils.time.DYTime;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.msgs.DYGetRecommendationMsg;
import com.weldevex.eventsdispatcher.msgs.DYRCOMResponseMsg;
import com.weldevex.http.messages.DYHttpBaseMsg;
import com.weldevex.state.DYExperimentsState;
import com.weldevex.ui.DYNotificationHandler;
import com.weldevex.ui.DYUIUtils;
import com.weldevex.userdata.DYUserDataHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYImplHelper {

    /**
     * Holds the rows shown on the activity log tab; every broadcast handler below appends to it,
     * and the header and email button read back from it.
     */
    private DYActivityLogAdapter mActivityLogAdapter;
    private final Button mActivityLogButton;
    private DYAudienceAdapter mAudienceAdapter;
    private final Button mAudienceButton;
    private Context mContext;
    /**
     * Text and underline color of the selected tab; it is also used for the activity log tab when
     * the panel is first shown.
     */
    private int mSelectedColor;
    /**
     * Assigned only once showImplHelper runs, so setTabWithError before that point would have no
     * button to update.
     */
    private ImageButton mTabButton;
    /**
     * The shared list view; each tab button swaps in its own adapter rather than using a separate
     * list.
     */
    private ListView mTable;
    /**
     * The X offset of the collapsed panel, not its width; the tab button animates between 0 and
     * this value.
     */
    private float mLayoutWidth;
    /**
     * The activity currently hosting the panel; it stays null until the first updateActivity
     * runnable runs on the UI thread.
     */
    private WeakReference<Activity> mLatestActivity;
    private LinearLayout mLayout;
    private DYImplHelperNetwork mNetworkHelper;
    /**
     * A single receiver is registered under four filters, so one unregister call in stop removes
     * it for all of them.
     */
    private BroadcastReceiver mMessageReceiver;


    /**
     * weakActivity must still refer to a live activity, because its application context and UI
     * thread are used right away.
     */
    public DYImplHelper(WeakReference<Activity> weakActivity, JSONObject msg) {
        mSelectedColor = Color.parseColor("#6BE0E0");
        mNetworkHelper = new DYImplHelperNetwork();
        // The application context is kept rather than the activity, so the inflated panel can move
        // between activities through updateActivity.
        mContext = weakActivity.get().getApplicationContext();
        if (msg != null) {
            String sessionKey = msg.optString("sessionKey");
            String sessionValue = msg.optString("sessionValue");
            // optString returns an empty string for a missing key, so the session pair is stored
            // only when both values are present and non-empty.
            if (!(sessionKey.isEmpty() || sessionValue.isEmpty())) {
                mNetworkHelper.setSessionKey(sessionKey);
                mNetworkHelper.setSessionValue(sessionValue);
            }
        }
        mLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(DYNotificationHandler.getResourceID("dy_impl_helper", "layout", mContext), null);
        mActivityLogButton = (Button) mLayout.findViewById(R.id.activity_log_button);
        // The adapter receives its tab button and the network helper and shares the helper with
        // the audience adapter.
        mActivityLogAdapter = new DYActivityLogAdapter(mContext, mNetworkHelper, mActivityLogButton);
        mActivityLogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only activity log rows are clickable, and the audience tab clears the item
                // listener. Color.WHITE marks the unselected tab and underline.
                mTable.setAdapter(mActivityLogAdapter);
                mActivityLogAdapter.notifyDataSetChanged();
                mTable.setOnItemClickListener(mActivityLogAdapter);
                mActivityLogButton.setTextColor(mSelectedColor);
                mAudienceButton.setTextColor(Color.WHITE);
                mLayout.findViewById(R.id.activity_log_bottom_line).setBackgroundColor(mSelectedColor);
                mLayout.findViewById(R.id.audience_names_bottom_line).setBackgroundColor(Color.WHITE);
            }
        });
        // The activity log click listener refers to this button, which is assigned only here; that
        // is safe because no click can arrive before the constructor finishes.
        mAudienceButton = (Button) mLayout.findViewById(R.id.audience_button);
        mAudienceAdapter = new DYAudienceAdapter(mContext, mNetworkHelper, mAudienceButton);
        mAudienceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mTable.setAdapter(mAudienceAdapter);
                // Audiences are fetched again each time this tab is opened, not once at setup.
                mAudienceAdapter.getAudiences();
                mAudienceAdapter.notifyDataSetChanged();
                // Audience rows have no detail action, so the item listener is removed; the
                // activity log tab sets it again.
                mTable.setOnItemClickListener(null);
                mAudienceButton.setTextColor(mSelectedColor);
                mActivityLogButton.setTextColor(Color.WHITE);
                mLayout.findViewById(R.id.audience_names_bottom_line).setBackgroundColor(mSelectedColor);
                mLayout.findViewById(R.id.activity_log_bottom_line).setBackgroundColor(Color.WHITE);
            }
        });
        // Attaching is posted to the activity's UI thread, so the panel may appear after the
        // constructor returns.
        updateActivity(weakActivity);
        mMessageReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();
                    // Any exception from a handler, including the JSONException that
                    // processRCOMResponse declares, is caught below and only logged, so one bad
                    // broadcast cannot stop later ones.
                    if (action != null) {
                        switch (action) {
                            case "dy_impl_helper_event_notif":
                                processEvent(intent);
                                break;
                            case "dy_impl_helper_rcom_request_notif":
                                processRCOMRequest(intent);
                                break;
                            case "dy_impl_helper_rcom_response_notif":
                                processRCOMResponse(intent);
                                break;
                            case "dy_impl_helper_exps_ready_notif":
                                processExpsReady(intent);
                                break;
                            default:
                                break;
                        }
                    }
                } catch (Exception e) {
                    DYLogger.w("getAction crashed: " + e.toString());
                }
            }
        };
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mMessageReceiver, new IntentFilter("dy_impl_helper_rcom_request_notif"));
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mMessageReceiver, new IntentFilter("dy_impl_helper_rcom_response_notif"));
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mMessageReceiver, new IntentFilter("dy_impl_helper_event_notif"));
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mMessageReceiver, new IntentFilter("dy_impl_helper_exps_ready_notif"));
    }

    /**
     * Turns an init-state broadcast into a row that is always valid, with the state's text as its
     * event name.
     */
    private void processExpsReady(Intent intent) {
        DYExperimentsState state = (DYExperimentsState) intent.getSerializableExtra("state");
        JSONObject jsonParams = new JSONObject();
        JSONObject originalEvent = new JSONObject();
        try {
            originalEvent.putOpt("eventName", state.toString());
            // If the broadcast has no timestamp, the current time in milliseconds is used, stored
            // as a decimal string like the other handlers.
            originalEvent.putOpt("timestamp", Long.toString(intent.getLongExtra("timestamp", System.currentTimeMillis())));
            originalEvent.putOpt("stateDescription", intent.getStringExtra("stateDescription"));
            jsonParams.putOpt("originalEvent", originalEvent);
            jsonParams.putOpt("show", true);
            jsonParams.putOpt("type", "SDK Init State");
            jsonParams.putOpt("valid", true);
            DYRowData rowData = new DYRowData(jsonParams);
            ArrayList<DYRowData> itemToAdd = new ArrayList<>();
            itemToAdd.add(rowData);
            mActivityLogAdapter.updateListView(itemToAdd);
        } catch (JSONException e) {
        }
    }

    /**
     * Builds a response row whose event name adds the slot count, such as three slots giving a
     * name ending in " (3 items)". A null slot array counts as zero items.
     */
    private void processRCOMResponse(Intent intent) throws JSONException {
        DYRCOMResponseMsg msg = (DYRCOMResponseMsg) intent.getSerializableExtra("msg");
        DYGetRecommendationMsg requestMsg = msg.getRcomMsg();
        JSONObject jsonParams = new JSONObject();
        JSONObject originalEvent = new JSONObject();
        originalEvent.putOpt("eventName", DYStrUtils.buildStr("Widget ID: ", requestMsg.getWidgetId(), " (", msg.getSlots() != null ? msg.getSlots().length() : 0, " items)"));
        originalEvent.putOpt("timestamp", Long.toString(msg.getTimeCreated()));
        originalEvent.putOpt("context", requestMsg.getContext());
        originalEvent.putOpt("widgetData", requestMsg.getWidget());
        jsonParams.putOpt("originalEvent", originalEvent);
        jsonParams.putOpt("show", true);
        jsonParams.putOpt("type", "Recommendation Response");
        // A response with no slots, or a null slot array, is marked invalid with an error that
        // names the widget; only a valid response stores its slots in the original event.
        if (msg.getSlots() == null || msg.getSlots().length() <= 0) {
            jsonParams.putOpt("valid", false);
            jsonParams.putOpt("validationErrors", new JSONArray().put("Error in processing recommendation widget " + requestMsg.getWidgetId()));
        } else {
            jsonParams.putOpt("valid", true);
            originalEvent.putOpt("slots", msg.getSlots());
        }
        DYRowData rowData = new DYRowData(jsonParams);
        ArrayList<DYRowData> itemToAdd = new ArrayList<>();
        itemToAdd.add(rowData);
        mActivityLogAdapter.updateListView(itemToAdd);
    }

    /**
     * Builds a request row; the request counts as valid only when its widget object is non-null,
     * otherwise the widget ID is reported as not recognized.
     */
    private void processRCOMRequest(Intent intent) {
        DYGetRecommendationMsg msg = (DYGetRecommendationMsg) intent.getSerializableExtra("msg");
        JSONObject jsonParams = new JSONObject();
        JSONObject originalEvent = new JSONObject();
        try {
            originalEvent.putOpt("eventName", DYStrUtils.buildStr("Widget ID: ", msg.getWidgetId()));
            originalEvent.putOpt("timestamp", Long.toString(msg.getTimeCreated()));
            originalEvent.putOpt("context", msg.getContext());
            originalEvent.putOpt("widgetData", msg.getWidget());
            jsonParams.putOpt("originalEvent", originalEvent);
            jsonParams.putOpt("show", true);
            jsonParams.putOpt("type", "Recommendation Request");
            if (msg.getWidget() != null) {
                jsonParams.putOpt("valid", true);
            } else {
                jsonParams.putOpt("valid", false);
                jsonParams.putOpt("validationErrors", new JSONArray().put("Widget ID " + msg.getWidgetId() + " is not recognized"));
            }
            DYRowData rowData = new DYRowData(jsonParams);
            ArrayList<DYRowData> itemToAdd = new ArrayList<>();
            itemToAdd.add(rowData);
            mActivityLogAdapter.updateListView(itemToAdd);
        } catch (JSONException e) {
        }
    }

    /**
     * Only event, page view and custom event messages are handled; their JSON "params" string goes
     * to the adapter, which validates it and adds it to the log.
     */
    private void processEvent(Intent intent) {
        try {
            DYHttpBaseMsg msg = (DYHttpBaseMsg) intent.getSerializableExtra("msg");
            if (msg != null) {
                switch (msg.getMsgType()) {
                    case MSG_EVENTS:
                    case MSG_PAGE_VIEW:
                    case MSG_CUSTOM_EVENT:
                        // A missing or malformed "params" string throws here; a JSONException is
                        // dropped without a log.
                        JSONObject jsonParams = new JSONObject(intent.getStringExtra("params"));
                        mActivityLogAdapter.validateEvents(jsonParams);
                        break;
                    default:
                        break;
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Runs on the new activity's UI thread. The panel is detached from its old parent before being
     * added to the new activity, because a view can have only one parent.
     */
    private void updateActivity(final WeakReference<Activity> activity) {
        activity.get().runOnUiThread(new DYRunnable("DYImplHelper") {
            public void onRun() {
                // On the first call mLatestActivity is still null, so nothing is removed.
                if (mLatestActivity != null && mLayout.getParent() != null) {
                    ((ViewGroup) mLayout.getParent()).removeView(mLayout);
                }
                mLatestActivity = activity;
                showImplHelper();
            }
        });
    }

    /**
     * Replaces the context later used for drawables and for unregistering the receiver in stop.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Does nothing if the activity has already been collected. Otherwise it attaches the panel,
     * then sets up the list, buttons and authorization check, all on the UI thread.
     */
    private void showImplHelper() {
        if (mLatestActivity != null && mLatestActivity.get() != null) {
            new Thread(new DYRunnable("DYImplHelper") {
                public void onRun() {
                    mLatestActivity.get().runOnUiThread(new DYRunnable("DYImplHelper") {
                        public void onRun() {
                            // Both dimensions are MATCH_PARENT, so the panel covers the whole
                            // content area.
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            mLatestActivity.get().addContentView(mLayout, params);
                            // The panel's width is known only after layout, so the collapsed
                            // offset is computed in a one-time global layout listener.
                            mLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                public void onGlobalLayout() {
                                    int layoutWidth = mLayout.getWidth();
                                    int rightSideWidth = mLatestActivity.get().findViewById(R.id.left_view_impl_helper).getWidth();
                                    // The offset leaves only the strip showing. For example, a
                                    // 1080 px panel with a 120 px strip gives X = 960, so just the
                                    // 120 px strip stays on screen.
                                    mLayoutWidth = layoutWidth - rightSideWidth;
                                    mLayout.setX(mLayoutWidth);
                                    // The listener is removed after the first pass, so later
                                    // layouts do not move the panel back to the collapsed
                                    // position.
                                    mLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                            });
                            // Looked up through the activity after addContentView, since the list
                            // lives inside the panel that was just added.
                            mTable = (ListView) mLatestActivity.get().findViewById(R.id.list_layout);
                            mTable.setAdapter(mActivityLogAdapter);
                            mTable.addOnLayoutChangeListener(getOnChangeListener());
                            mTable.setOnItemClickListener(mActivityLogAdapter);
                            ((ImageButton) mLayout.findViewById(R.id.email_button)).setOnClickListener(getEmailButtonRunnable());
                            mTabButton = (ImageButton) mLayout.findViewById(R.id.tab_image);
                            mTabButton.setClickable(true);
                            mTabButton.setFocusable(false);
                            mTabButton.setOnClickListener(getTabButtonRunnable());
                            // The tab button becomes visible only when this call's callback runs,
                            // whatever jsonData it returns; until then the panel cannot be opened.
                            mNetworkHelper.getData(DYUserDataHandler.getInnerUserData().toJson(), DY_CALL_TYPE.IS_AUTHORIZED_CALL, new DYStringParamHandler() {
                                public void onEnd(String jsonData) {
                                    mLatestActivity.get().runOnUiThread(new DYRunnable("DYImplHelper") {
                                        public void onRun() {
                                            mTabButton.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            }).run();
        }
    }

    /**
     * Each layout change of the list, such as after rows are added, refreshes the header from the
     * newest page view and flags errors on the tab.
     */
    @NonNull
    private View.OnLayoutChangeListener getOnChangeListener() {
        return new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                DYRowData latestPV = mActivityLogAdapter.getLatestPV();
                if (latestPV != null) {
                    updateImplHelperHeader(latestPV);
                }
                // The tab switches to the error icon here, and no other shown code switches it
                // back.
                if (mActivityLogAdapter.getErrorFound()) {
                    setTabWithError();
                }
            }
        };
    }

    /**
     * Toggles the panel: when it is fully open at X = 0 it slides back to the collapsed offset,
     * otherwise it slides to 0, over 1000 ms.
     */
    @NonNull
    private View.OnClickListener getTabButtonRunnable() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                // This is an exact float comparison, so a panel stopped part way through a slide
                // is treated as closed and opens fully.
                if (mLayout.getX() == 0.0f) {
                    mLayout.animate().x(mLayoutWidth);
                    mLayout.animate().setDuration(1000);
                    mLayout.animate().start();
                    return;
                }
                mLayout.animate().x(0.0f);
                mLayout.animate().setDuration(1000);
                mLayout.animate().start();
            }
        };
    }

    /**
     * Shares the whole activity log as the text of an email, with the current time and date in the
     * subject.
     */
    @NonNull
    private View.OnClickListener getEmailButtonRunnable() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                // The body is the string form of everything the adapter returns; an empty string
                // shows a toast and nothing is sent.
                String emailBody = mActivityLogAdapter.getAllItems().toString();
                if (!emailBody.isEmpty()) {
                    DYLogger.d("Email button pressed, content is not empty");
                    // ACTION_SENDTO with a bare mailto URI limits the chooser to apps that handle
                    // email.
                    Intent i = new Intent(Intent.ACTION_SENDTO).setData(new Uri.Builder().scheme("mailto").build());
                    i.putExtra(Intent.EXTRA_SUBJECT, DYStrUtils.buildStr("Dynamic Yield Activity Log ", DYTime.getCurrentTimeAndDate()));
                    i.putExtra(Intent.EXTRA_TEXT, emailBody);
                    try {
                        WeakReference<Activity> activity = mLatestActivity;
                        if (activity != null && activity.get() != null) {
                            activity.get().startActivity(Intent.createChooser(i, "Send mail..."));
                        }
                    } catch (ActivityNotFoundException e) {
                        // Reached when no app can handle the mailto intent; the toast uses the
                        // engine's context rather than the activity.
                        Toast.makeText(DYEngine.getContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(DYEngine.getContext(), "Activity Log is empty", Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Fills the header with the page view's event name and its "ctx" type and data, using "---"
     * for missing values. It also shows a verified or error icon only when context data exists.
     */
    private void updateImplHelperHeader(final DYRowData rowData) {
        mLatestActivity.get().runOnUiThread(new DYRunnable("DYImplHelper") {
            public void onRun() {
                try {
                    String eventName = rowData.getOriginalEvent().optString("eventName");
                    // The validity icon is hidden first, so a page view without context data never
                    // shows the icon left over from an earlier one.
                    mLatestActivity.get().findViewById(R.id.dy_ctx_data_valid).setVisibility(View.INVISIBLE);
                    TextView pageNameTextView = (TextView) mLatestActivity.get().findViewById(R.id.dy_page_name);
                    pageNameTextView.setText(eventName);
                    DYUIUtils.getInstance().addCopyActionToViews(pageNameTextView);
                    StringBuilder ctxData = new StringBuilder();
                    String ctxType = "";
                    // Without a "ctx" object, both the type and the data stay empty and fall back
                    // to "---" below.
                    if (rowData.getOriginalEvent().optJSONObject("ctx") != null) {
                        ctxType = rowData.getOriginalEvent().optJSONObject("ctx").optString("type");
                        JSONArray ctxDataArray = rowData.getOriginalEvent().optJSONObject("ctx").optJSONArray("data");
                        if (ctxDataArray != null && ctxDataArray.length() > 0) {
                            for (int i = 0; i < ctxDataArray.length(); i++) {
                                ctxData.append(ctxDataArray.optString(i)).append(", ");
                            }
                            // Each entry was appended with ", ", so the comma before the final
                            // space is removed. For example, "a, b, " has length 6, so commaIndex = 4 and
                            // the result is "a, b ".
                            int commaIndex = ctxData.length() - 2;
                            ctxData.delete(commaIndex, commaIndex + 1);
                            mLatestActivity.get().findViewById(R.id.dy_ctx_data_valid).setVisibility(View.VISIBLE);
                            int validImageID;
                            // The icon reflects the row's own verification flag, not just whether
                            // context data exists.
                            if (rowData.getIsVerified()) {
                                validImageID = R.drawable.verified;
                            } else {
                                validImageID = R.drawable.error;
                            }
                            // Context.getDrawable exists from API 21; older versions use the
                            // Resources method instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                ((ImageView) mLatestActivity.get().findViewById(R.id.dy_ctx_data_valid)).setImageDrawable(mContext.getDrawable(validImageID));
                            } else {
                                ((ImageView) mLatestActivity.get().findViewById(R.id.dy_ctx_data_valid)).setImageDrawable(mContext.getResources().getDrawable(validImageID));
                            }
                        }
                    }
                    TextView pageContextDataTextView = (TextView) mLatestActivity.get().findViewById(R.id.dy_page_context_data);
                    pageContextDataTextView.setText(ctxData.length() > 0 ? ctxData.toString() : "---");
                    DYUIUtils.getInstance().addCopyActionToViews(pageContextDataTextView);
                    TextView pageContextTypeTextView = (TextView) mLatestActivity.get().findViewById(R.id.dy_page_context_type);
                    if (ctxType.length() <= 0) {
                        ctxType = "---";
                    }
                    pageContextTypeTextView.setText(ctxType);
                    DYUIUtils.getInstance().addCopyActionToViews(pageContextTypeTextView);
                } catch (Exception e) {
                    // Any failure while filling the header, such as a missing view, is only logged
                    // at debug level.
                    DYLogger.d(e.toString());
                }
            }
        });
    }

    /**
     * Switches the tab icon to its error drawable, choosing the API 21 or older lookup in the same
     * way as the header.
     */
    private void setTabWithError() {
        int tabWithError = R.drawable.tab_with_error;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mTabButton.setImageDrawable(mContext.getDrawable(tabWithError));
        } else {
            mTabButton.setImageDrawable(mContext.getResources().getDrawable(tabWithError));
        }
    }

    /**
     * Moves the panel onto another activity through the same path the constructor uses.
     */
    public void handleActivity(WeakReference<Activity> latestActivity) {
        updateActivity(latestActivity);
    }

    /**
     * mLatestActivity must still refer to a live activity, and the panel must still have a parent,
     * when the posted removal runs.
     */
    public void stop() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
        mLatestActivity.get().runOnUiThread(new DYRunnable("DYImplHelper") {
            public void onRun() {
                ((ViewGroup) mLayout.getParent()).removeView(mLayout);
            }
        });
    }
}
