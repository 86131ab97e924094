/*
 * Serves smart-object requests that arrive as dispatcher events and renders the results into
 * Android views. A load request fetches the object's data from DYJSHandler under this object's
 * lock and wraps it in a holder. The holder is cached by id in mSmartObjectData and an impression
 * is tracked when HTML is present. The content is then drawn on the UI thread as a bitmap or
 * WebView HTML, or the fallback URL is used, and a finish-loading event is sent. Clicks go through
 * tracking and, for image views, can open a link. Developer-mode preview variations are stored in
 * mSmartObjectPreviewData, and createReqProperties adds them to every later request for that id
 * until the developer-mode connection closes.
 */
package com.weldevex.smartobject;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.weldevex.dyjshandler.DYJSHandler;
import com.weldevex.dyjshandler.DYSmartObjDataHolder;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.str.DYStrUtils;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.msgs.DYLoadSmartObjectMsg;
import com.weldevex.eventsdispatcher.msgs.DYSmartObjFinishLoadingMsg;
import com.weldevex.eventsdispatcher.msgs.DYStateChangedMsg;
import com.weldevex.eventsdispatcher.msgs.DYTrackSmartTypeMsg;
import com.weldevex.http.messages.DYHttpBaseMsg;
import com.weldevex.ui.DYUIUtils;
import com.weldevex.ui.DYUiThreadExecutor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYSmartObjectHandler extends DYAbstractEventsDispatcher{

    /**
     * Latest holder for each smart object id. Every fetch through createDySmartObjDataHolder
     * replaces the entry, and tracking and preview updates read the view and props from it. Access
     * goes through synchronized(this).
     */
    private HashMap<String, DYSmartObjDataHolder> mSmartObjectData = new HashMap<String, DYSmartObjDataHolder>();
    private HashMap<String, ArrayList<DYSmartObjDataHolder>> mSmartObjectDataLists;
    /**
     * Holder HTML that exactly equals this markup counts as no content, so handleUiForSmartObject
     * shows the fallback instead of loading a blank page.
     */
    private final String mEmptyHTML = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><style type=\"text/css\"></style></head><body style=\"margin: 0; padding: 0;\"></body></html>";
    /**
     * Preview variations keyed by the object name from developer mode. createReqProperties looks
     * them up by smart object id, so names and ids share one key space. The map is created on the
     * first preview and set to null on disconnect.
     */
    private HashMap<String, JSONObject> mSmartObjectPreviewData;

    @Override
    public String getName() {
        return "DYSmartObjectHandler";
    }

    @Override
    public void onEvent(DYEventMsgHolder eventMsg) {
        // Event types other than these three are ignored.
        switch (eventMsg.getEventType()) {
            case DY_LOAD_SMART_OBJECT:
                handleLoadSmartObject(eventMsg.getDYLoadSmartObject());
                break;
            case DY_TRACK_SMART_OBJECT:
                clickOnSmartObject(eventMsg);
                break;
            case DY_STATE_CHANGED:
                handleStateChange(eventMsg.getDYStateChanged());
                break;
        }
    }

    @SuppressLint("NewApi")
    private void handleLoadSmartObject(DYLoadSmartObjectMsg msg){
        String smartObjId = msg.getSmartObjId();
        View view = msg.getView();
        String fallbackUrl = msg.getFallBack();

        setWebViewSettings(view);

        DYSmartObjDataHolder holder = getSmartObject(smartObjId, view, fallbackUrl);
        handleUiForSmartObject(holder);
        // HTML takes priority. When the holder has no HTML, the fallback URL is reported instead,
        // and it may also be null.
        String data = (holder.getHTMLCode() != null)? holder.getHTMLCode() : holder.getFallbackURL();
        String emptySmartObject = "<!DOCTYPE html><html><head><style type=\\\"text/css\\\"></style></head><body></body></html>";

        // Data equal to this exact markup string is reported as null, so the finish message
        // carries no content for it.
        if (data != null && data.equals(emptySmartObject)){
            data = null;
        }

        DYSmartObjFinishLoadingMsg finishLoadingMsg = new DYSmartObjFinishLoadingMsg(smartObjId, data, view, msg.getCompletionHandler());
        mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_SMART_OBJECT_FINISH_LOADING, finishLoadingMsg));
    }

    private ArrayList<DYSmartObjDataHolder> getSmartObjectList(String smartObjId, ArrayList<WeakReference<View>> views, ArrayList<String> fallbackUrls){
        ArrayList<DYSmartObjDataHolder> holders;
        synchronized (this) {
            holders = mSmartObjectDataLists.get(smartObjId);
            if (holders == null){
                holders = new ArrayList<DYSmartObjDataHolder>();
                for (int i = 0; i < views.size(); i++) {
                    View view = views.get(i).get();
                    setWebViewSettings(view);

                    if (view != null) {
                        String fallbackUrl = fallbackUrls.get(i);
                        DYSmartObjDataHolder holder = new DYSmartObjDataHolder(view);
                        holder.setFallbackURL(fallbackUrl);
                        holder.setSmartObjID(smartObjId);
                        holders.add(holder);
                    }
                }
            } else if (holders != null) {
                for (int i = 0; i < holders.size(); i++) {
                    DYSmartObjDataHolder holder = holders.get(i);
                    View view = views.get(i).get();
                    holder.setView(view);
                }
            }

            JSONObject jsonProperty = createReqProperties(smartObjId);
            JSONObject smartRes = DYJSHandler.getInstance().getSmartObjectRes(smartObjId, jsonProperty);
            extractDataFromSoList(smartRes, holders);
            mSmartObjectDataLists.put(smartObjId, holders);
        }

        // Track the impression only once for each list
        for (DYSmartObjDataHolder holder: holders){
            if (holder.getHTMLCode() != null) {
                mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_TRACK_SMART_OBJECT, new DYTrackSmartTypeMsg(smartObjId, holder, "imp", DYHttpBaseMsg.DYHttpMsgType.MSG_TRACK_SMART_OBJECT)));
                break;
            }
        }

        return holders;
    }

    private DYSmartObjDataHolder getSmartObject(String smartObjId, View view, String fallbackUrl){
        DYSmartObjDataHolder retVal = null;
        synchronized (this) {
            // Both the request properties and the cache write run under the same lock. The nested
            // synchronized in createDySmartObjDataHolder re-enters the monitor this thread already
            // holds, because Java monitors are reentrant.
            JSONObject jsonProperty = createReqProperties(smartObjId);
            JSONObject smartRes = DYJSHandler.getInstance().getSmartObjectData(smartObjId, jsonProperty);
            retVal = createDySmartObjDataHolder(smartObjId, view, fallbackUrl, smartRes);
        }
        return retVal;
    }

    /**
     * Returns the "params" and "selectedVar" parts of the raw smart object data.
     *
     * @param smartObjId -  Smart Object ID
     *
     * @return JSON object holding the params and the selected variation, where present
     */
    public JSONObject getRawSmartObjectData(String smartObjId){
        JSONObject retValue = new JSONObject();
        synchronized (this) {
            JSONObject jsonProperty = createReqProperties(smartObjId);
            JSONObject smartRes = DYJSHandler.getInstance().getSmartObjectData(smartObjId, jsonProperty);
            // The holder built here has no view and no fallback, and it still replaces the cached
            // entry for this id. If the object has HTML, this call also sends an impression, just
            // as a real load does.
            createDySmartObjDataHolder(smartObjId, null, null, smartRes);

            // With no soProps the result stays an empty object. A JSONException partway through
            // leaves whatever keys were already copied.
            if (smartRes.has("soProps")) {
                // append params and selected variation
                try {
                    if (smartRes.getJSONObject("soProps").has("params")) {
                        retValue.put("params",smartRes.getJSONObject("soProps").get("params"));
                    }
                    if (smartRes.getJSONObject("soProps").has("selectedVar")) {
                        retValue.put("selectedVar",smartRes.getJSONObject("soProps").get("selectedVar"));
                    }
                } catch (JSONException jsonException) {
                }
            }
        }

        return retValue;
    }

    private void handleUiForSmartObjectList(ArrayList<DYSmartObjDataHolder> holders) {
        if (holders == null) {
            return;
        }

        for (DYSmartObjDataHolder holder : holders){
            handleUiForSmartObject(holder);
        }
    }

    private void handleUiForSmartObject(final DYSmartObjDataHolder holder) {
        // A holder built without a view, as getRawSmartObjectData builds it, is skipped here with
        // only a debug log.
        if (holder.getView() == null){
            DYLogger.d("handleUiForSmartObject - not loading content, view is null");
            return;
        }

        Bitmap image = null;

        // A null preview link makes every click on the view go to trackSmartObject with type "c"
        // instead of opening a link. Preview updates later reinstall the listener with a real
        // link.
        setClickOnView(holder,null);

        String htmlCode = holder.getHTMLCode();
        boolean htmlIsEmpty = false;
        if (htmlCode != null){
            htmlIsEmpty = htmlCode.equals(mEmptyHTML);
        }

        // A bitmap is fetched only for an ImageView that has an image URL. For a WebView, image
        // stays null and the HTML is loaded instead.
        if (holder.getHTMLCode() != null && !htmlIsEmpty) {
            final String html = holder.getHTMLCode();
            if (holder.getImageURL() != null) {
                if (holder.getView() instanceof ImageView) {
                    image = DYUIUtils.getBitmapFromImageURL(holder.getImageURL());
                }
            }


            boolean created = loadViewWithData(image, html, holder);
            // Failure here means the view was neither a WebView nor an ImageView with a fetched
            // bitmap, for example an ImageView whose image URL returned no bitmap. In that case
            // the fallback is tried.
            if (!created){
                loadFallback(holder, image);
            }
        } else {
            loadFallback(holder, image);
        }
    }

    private void setClickOnView(final DYSmartObjDataHolder holder, final String previewLink) {

        //Because WebView physically handles clicks on itself it is causing view touch forwarding problems
        //We prevent the propagation of touch events from the WebView by setting a Touch Listener on the View
        //We recognize click by measuring the time between the ACTION_DOWN/ACTION_UP and the distance between pointers
        if (holder.getView() instanceof WebView){
            // The anonymous listener keeps per-press state in its own fields, so each WebView gets
            // its own tracker. Thresholds are 200 ms and 15 dp.
            holder.getView().setOnTouchListener(new View.OnTouchListener() {

                private final int MAX_CLICK_DURATION = 200;
                private final int MAX_CLICK_DISTANCE = 15;
                private long pressStartTime = 0;
                private float pressedX = 0;
                private float pressedY = 0;
                private boolean stayedWithinClickDistance = false;

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    try {
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                pressStartTime = System.currentTimeMillis();
                                pressedX = motionEvent.getX();
                                pressedY = motionEvent.getY();
                                stayedWithinClickDistance = true;
                                // Returning false on DOWN lets the WebView see the press start.
                                return false;
                            case MotionEvent.ACTION_MOVE:
                                if (stayedWithinClickDistance && distance(pressedX, pressedY, motionEvent.getX(), motionEvent.getY()) > MAX_CLICK_DISTANCE) {
                                    stayedWithinClickDistance = false;
                                }
                                // Breaking out returns true, so MOVE events are consumed and never
                                // reach the WebView.
                                break;
                            case MotionEvent.ACTION_UP:
                                long pressDuration = System.currentTimeMillis() - pressStartTime;
                                // Example: a 120 ms tap that drifts 30 px on a density-2 screen is
                                // 15 dp, which is not more than 15, so it counts as a click. At 32
                                // px it is 16 dp and is not a click, and a 250 ms press is never a
                                // click.
                                if (pressDuration < MAX_CLICK_DURATION && stayedWithinClickDistance) {
                                    webViewClicked(view, previewLink, holder);
                                }
                            // UP falls through into default, so it always returns false and the
                            // WebView still receives the release.
                            default:
                                return false;
                        }
                    } catch (Throwable e){
                        DYLogger.e(e, "DYSmartObjectHandler.setOnTouchListener.onTouch crashed");
                        return false;
                    }
                    return true;
                }

                // Converts the pixel distance between the press point and the current point into
                // dp using the display density. If that fails it returns 0, which keeps the
                // gesture counted as within click distance.
                private float distance(float x1, float y1, float x2, float y2) {
                    float distance = 0;
                    try {

                        double dx = x1 - x2;
                        double dy = y1 - y2;
                        double distanceInPx = Math.sqrt(dx * dx + dy * dy);
                        double distanceInDp = distanceInPx / holder.getView().getContext().getResources().getDisplayMetrics().density;
                        distance = (float) distanceInDp;
                    } catch (Throwable e){
                        DYLogger.e(e, "DYSmartObjectHandler.setOnTouchListener.distance crashed");
                    }
                    return distance;
                }
            });
        }
        else {
            holder.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickMethod(previewLink, holder);
                }
            });
        }
    }

    /**
     * Runs the tracking or link handling first. performClick then fires any click listener and
     * accessibility click handling on the view, which the touch listener otherwise bypasses.
     */
    private void webViewClicked(View v, String previewLink, DYSmartObjDataHolder holder) {
        onClickMethod(previewLink, holder);
        v.performClick();
    }

    /**
     * Only one task is posted. If the view is a WebView, its HTML task replaces any bitmap task.
     * The method returns true when either case applied, even though the rendering itself runs
     * later on the UI thread.
     */
    private boolean loadViewWithData(final Bitmap finalImage, final String html, final DYSmartObjDataHolder holder) {
        boolean retVal = false;
        DYRunnable task = null;
        if (holder.getView() != null) {
            if (finalImage != null) {
                task = new DYRunnable("handleLoadSmartObject") {
                    @Override
                    public void onRun() {
                        ((ImageView) holder.getView()).setImageBitmap(finalImage);
                    }
                };
                retVal = true;
            }
            if (holder.getView() instanceof WebView) {
                task = new DYRunnable("handleLoadSmartObject") {
                    @Override
                    public void onRun() {
                        ((WebView) holder.getView()).loadDataWithBaseURL("https://a", html, "text/html", "utf-8", null);
                    }
                };
                retVal = true;
            }
        }
        if (task != null){
            DYUiThreadExecutor.post(task);
        }
        return  retVal;
    }

    private ArrayList<String> getDataFromHolders(ArrayList<DYSmartObjDataHolder> holders) {
        ArrayList<String> dataList = new ArrayList<>();
        for (DYSmartObjDataHolder holder : holders){
            String data = (holder.getHTMLCode() != null)? holder.getHTMLCode() : holder.getFallbackURL();
            dataList.add(data);
        }

        return dataList;
    }

    private void extractDataFromSoList(JSONObject soData, ArrayList<DYSmartObjDataHolder> holders){
        try {
            JSONArray soList = soData.getJSONArray("multiSOProps");
            for (int i = 0; i < soList.length(); i++) {
                DYSmartObjDataHolder holder = holders.get(i);
                JSONObject soProps = soList.getJSONObject(i);
                extractDataFromSo(soProps, holder);
            }
        } catch (Throwable e) {

        }
    }

    /**
     * Props are stored only when soProps is a non-empty JSON object. A missing, non-object or
     * empty value leaves the holder without props, and any exception is logged rather than thrown.
     */
    private void extractDataFromSo(JSONObject smartRes, DYSmartObjDataHolder holder) {
        if (smartRes != null){
            try {
                JSONObject jsonHtmlData = smartRes.optJSONObject("soProps");
                if (jsonHtmlData != null && jsonHtmlData.length() > 0){
                    holder.setSoProps(jsonHtmlData);
                }
            } catch (Throwable t) {
                DYLogger.e(t, DYStrUtils.buildStr("Failed to extract data from smart object err=", t.getMessage()));
            }
        }
    }

    /**
     * A non-null preview link means a developer-mode preview, and the link is opened. Otherwise
     * the click is tracked as "c".
     */
    private void onClickMethod(String previewLink, DYSmartObjDataHolder holder) {
        if (previewLink != null){
            smartObjectClicked(holder, previewLink);
        } else{
            // trackSmartObject sends a DY_TRACK_SMART_OBJECT event of type "c". If the dispatcher
            // delivers that event back here, clickOnSmartObject opens the holder's image link.
            trackSmartObject(holder.getSmartObjID(), "c");
        }
    }

    private void smartObjectClicked(final DYSmartObjDataHolder holder, final String link){
        DYLogger.developer("Dynamic content click id:", holder.getSmartObjID(), " ,link: ", link);
        // Only an ImageView with a non-empty link opens anything. For a WebView, the click is only
        // logged. The ACTION_VIEW intent is started from the view's own context on the UI thread.
        if (holder.getView() instanceof ImageView && !TextUtils.isEmpty(link)) {
            DYUiThreadExecutor.post(new DYRunnable("SOImageLinkRunnable") {
                @Override
                public void onRun() {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    holder.getView().getContext().startActivity(browserIntent);
                }
            });
        }
    }

    /**
     * For an ImageView with a fallback URL, the fallback bitmap replaces the image passed in. That
     * fetch happens on the calling thread, and only the view changes are posted to the UI thread.
     */
    private void loadFallback(final DYSmartObjDataHolder holder, final Bitmap image) {
        Bitmap shownImage = image;
        if (holder.getFallbackURL() != null) {
            if (holder.getView() instanceof ImageView) {
                shownImage = DYUIUtils.getBitmapFromImageURL(holder.getFallbackURL());
            }
        }
        final Bitmap finalImage = shownImage;
        DYUiThreadExecutor.post(new DYRunnable("handleLoadSmartObjectFallback") {
            @Override
            public void onRun() {
                // The view is checked again inside the task because the holder's view can change
                // between posting and running.
                if (holder.getView() != null) {
                    if (finalImage != null && holder.getView() instanceof ImageView) {
                        ((ImageView) holder.getView()).setImageBitmap(finalImage);
                    } else if (holder.getFallbackURL() != null && holder.getView() instanceof WebView) {
                        ((WebView)holder.getView()).setWebViewClient(new WebViewClient());
                        ((WebView)holder.getView()).loadUrl(holder.getFallbackURL());
                    }
                }
            }
        });
    }

    @NonNull
    private DYSmartObjDataHolder createDySmartObjDataHolder(String smartObjId, View view, String fallbackUrl, JSONObject smartRes) {
        DYSmartObjDataHolder holder = new DYSmartObjDataHolder(view);
        holder.setFallbackURL(fallbackUrl);
        holder.setSmartObjID(smartObjId);

        DYLogger.d("getSmartObject called: jsEngine is ready");
        if (smartRes != null) {
            extractDataFromSo(smartRes, holder);
            DYLogger.d(DYStrUtils.buildStr("getSmartObject for ", smartObjId, ", returned=", holder.getHTMLCode()));
        }
        synchronized (this) {
            mSmartObjectData.put(smartObjId, holder);
        }

        // An impression is tracked for every holder built with HTML, including holders built only
        // to read raw data.
        if (holder.getHTMLCode() != null) {
            trackSmartObject(smartObjId, "imp");
        }
        return holder;
    }

    /**
     * Nothing is sent unless a holder is cached for the id. The message carries the cached holder
     * together with the logVariation result built from that holder's props and the given type,
     * such as "imp" or "c".
     */
    public void trackSmartObject(String smartObjId, String type){
        DYLogger.d("trackSmartObject, type: ", type);
        DYSmartObjDataHolder holder = null;
        synchronized (this) {
            if (smartObjId != null) {
                holder = mSmartObjectData.get(smartObjId);
            }
        }
        if (holder != null) {
            JSONObject data = getSmartObjectLogVariation(smartObjId, type);
            DYTrackSmartTypeMsg msg = new DYTrackSmartTypeMsg(smartObjId, holder, type, DYHttpBaseMsg.DYHttpMsgType.MSG_TRACK_SMART_OBJECT);
            msg.setSmartTypeData(data);
            mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_TRACK_SMART_OBJECT, msg));
        }
    }

    private void clickOnSmartObject(DYEventMsgHolder eventMsg){

        // Only click-type tracking messages lead to opening the holder's image link. Other types
        // are left for other listeners.
        if (eventMsg.getDYTrackSmartTypeMsg().getType().equals("c")){

            DYSmartObjDataHolder holder = eventMsg.getDYTrackSmartTypeMsg().getSmartObjDataHolder();

            if (holder != null) {
                smartObjectClicked(holder, holder.getImageLink());
            }
        }
    }

    /**
     * If no holder is cached for the id, null props are passed on to logVariation.
     */
    private JSONObject getSmartObjectLogVariation(String smartObjId, String type){
        DYSmartObjDataHolder holder;
        synchronized (this) {
            holder = mSmartObjectData.get(smartObjId);
        }
        JSONObject jsonProps = null;
        if (holder != null) {
            jsonProps = holder.getSoProps();
        }

        return DYJSHandler.getInstance().logVariation(jsonProps, type);
    }

    private void setWebViewSettings(final View view){
        // Mixed-content mode exists only on Lollipop and later. It lets an https page load http
        // subresources in compatibility mode. The change is posted because WebView settings must
        // be changed on the UI thread.
        if (view != null && view instanceof WebView && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            DYUiThreadExecutor.post(new DYRunnable("handleLoadSmartObject") {
                @Override
                @SuppressLint("NewApi")
                public void onRun() {
                    ((WebView)view).getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                }
            });
        }
    }

    /**
     * Stores the variation before rendering, so the createReqProperties call below already carries
     * it as previewVar. If no holder is cached under the object name, only the stored variation
     * changes and nothing is redrawn.
     */
    private void smartObjectPreviewUpdate(JSONObject varToPreview){
        try{
            String soName = varToPreview.getString("objectName");
            if (soName != null) {

                final JSONObject variation = varToPreview.getJSONObject("variation");

                DYSmartObjDataHolder holder;
                synchronized (this) {
                    if (mSmartObjectPreviewData == null) {
                        mSmartObjectPreviewData = new HashMap<>();
                    }
                    mSmartObjectPreviewData.put(soName, variation);
                    holder = mSmartObjectData.get(soName);
                }
                if (holder != null) {
                    String data = null;
                    DYRunnable task = null;
                    final View view = holder.getView();

                    JSONObject jsonProperty = createReqProperties(holder.getSmartObjID());

                    if (jsonProperty != null) {
                        JSONObject smartRes = DYJSHandler.getInstance().getSmartObjectRes(holder.getSmartObjID(), jsonProperty);
                        data = holder.getPreviewData(smartRes.getJSONObject("soProps"));
                    }

                    if (data != null) {
                        // The bitmap is fetched from the preview data whatever the view type is.
                        // Only an ImageView uses it, while a WebView loads the same data as HTML.
                        final Bitmap image = DYUIUtils.getBitmapFromImageURL(data);
                        final String finalData = data;
                        final DYSmartObjDataHolder finalHolder = holder;
                        task = new DYRunnable("handleDevModeUpdate") {
                            @Override
                            public void onRun() {
                                if (view != null) {
                                    if (view instanceof ImageView) {
                                        ((ImageView) view).setImageBitmap(image);
                                    } else if (view instanceof WebView) {
                                        ((WebView) view).loadDataWithBaseURL("https://a", finalData, "text/html", "utf-8", null);
                                    }
                                    // Reinstalling the listener with the variation's preview link
                                    // makes later clicks open that link instead of tracking a
                                    // click.
                                    setClickOnView(finalHolder, finalHolder.getPreviewImageLink(variation));
                                }
                            }
                        };
                    }
                    if (task != null){
                        DYUiThreadExecutor.post(task);
                    }
                }
            }
        } catch (JSONException e){

            DYLogger.e(e, "JSON Error setting variation for smart object preview");
        } catch (Throwable t){

            DYLogger.e(t, "Error setting variation for smart object preview");
        }
    }

    /**
     * Example: after a preview for id "banner" with a non-empty variation, the request is
     * {"returnVar":true,"inline":false,"target":"","previewVar":{...}}. An empty variation, or no
     * preview at all, leaves previewVar out.
     */
    private JSONObject createReqProperties(String smartObjId) {
        JSONObject jsonProperty = null;
        try {
            jsonProperty = new JSONObject();
            jsonProperty.put("returnVar", true);
            jsonProperty.put("inline", false);
            jsonProperty.put("target", "");

            if (mSmartObjectPreviewData != null) {
                JSONObject variation = mSmartObjectPreviewData.get(smartObjId);
                if (variation != null && variation.length() != 0) {
                    jsonProperty.put("previewVar", variation);
                }
            }
        } catch (JSONException e) {
        }
        return jsonProperty;
    }

    private void handleStateChange(final DYStateChangedMsg msg){
        switch(msg.getStateEnum()){
            case DEV_MODE_UPDATED:
                handleDevModeUpdate(msg);
                break;
            case DEV_MODE_DISCONNECTED:
                handleDevModeDisconnected(msg);
                break;
        }
    }

    private void handleDevModeDisconnected(final DYStateChangedMsg msg) {
        synchronized (this) {
            // Later requests no longer include previewVar. Views already showing a preview keep
            // that content until they are loaded again.
            mSmartObjectPreviewData = null;
        }
    }

    private void handleDevModeUpdate(final DYStateChangedMsg msg){

        JSONObject changeData = msg.getChangeData();

        try {
            JSONObject varToPreview = changeData.getJSONObject("varToPreview");
            String objType = varToPreview.getString("objectType");

            // Only the "smartObject" type is handled, and other types are ignored. A missing key
            // makes getString throw, which the catch below logs instead of reaching this branch.
            if (objType == null){
                DYLogger.e(null, "Got preview update but objectType is null");
                return;
            }

            switch(objType){
                case "smartObject":
                    smartObjectPreviewUpdate(varToPreview);
                    break;
            }
        } catch (Throwable e) {
            DYLogger.e(e, "Failed to handle preview update: ", e.getMessage());
        } 
    }
}
