/*
 * Shows smart action overlays on top of the current activity, and reports their impressions,
 * clicks and loads back through the events dispatcher. onEvent routes incoming events. Page views
 * set the current page and clear old overlays, and activity resumes supply the activity and the
 * screen size. Smart action messages whose screenId matches the current page are built into html,
 * image or native template overlays. Views are added with addContentView on the UI thread through
 * DYUiThreadExecutor, while image and web view clicks are logged through getExecutor(). The
 * background, html frame and native layout are shared through weak references, so the close
 * buttons, background taps, timed removal and clearSmartActionViews can all find and remove them.
 */
package com.weldevex.smartaction;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.dyjshandler.DYJSHandler;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.str.DYStrUtils;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.msgs.DYActivityLifeCycleChangedMsg;
import com.weldevex.eventsdispatcher.msgs.DYMobileBridgeMsg;
import com.weldevex.eventsdispatcher.msgs.DYPageViewEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYSmartActionLoadedMsg;
import com.weldevex.eventsdispatcher.msgs.DYStateChangedMsg;
import com.weldevex.eventsdispatcher.msgs.DYTrackSmartTypeMsg;
import com.weldevex.http.messages.DYHttpBaseMsg;
import com.weldevex.mobilebridge.DYSmartActionDataHolder;
import com.weldevex.mobilebridge.DYWebViewClient;
import com.weldevex.ui.DYNotificationHandler;
import com.weldevex.ui.DYUIUtils;
import com.weldevex.ui.DYUiThreadExecutor;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class DYSmartActionHandler extends DYAbstractEventsDispatcher {

    /**
     * Markup for the html close button: a small round, semi-transparent badge holding a white ×,
     * placed near the top right of its own web view. addCloseButtonToSmartAction loads it into a
     * square of mCloseButtonSize.
     */
    private static final String BUTTON_HTML = "<!DOCTYPE html><html xmlns=\"http://www.w3.org/1999/xhtml\"> <head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"></head>   <body><div style=\"position:absolute; top: 4%; right: 10%; border-radius: 50%; height: 20px; width: 20px; background: rgba(0,0,0, 0.3); text-align: center; padding: 0; margin: 0;\"><span style=\"color:white; font-size: 20px; position:relative; top: -2px; font-weight: 600;\">&times;</span></div></body> </html>";
    /**
     * One client is shared by every html overlay web view, and it is built with this handler.
     */
    private final DYWebViewClient mDYWebClient = new DYWebViewClient(this);
    /**
     * Dimmed background behind a centred overlay, set by setBackgroundAndGetParams and nulled when
     * the overlay is closed, tapped away or cleared. It is weak, like the other view fields, so a
     * removed view or a finished activity is not held here.
     */
    private WeakReference<LinearLayout> mBackgroundLayout;
    /**
     * Frame of the latest html or image overlay. While it is set and alive, handleSmartAction
     * skips html actions without a subType, so only subtype actions can stack on it.
     */
    private WeakReference<FrameLayout> mFrameWebView;
    /**
     * Root of the latest native template overlay, kept so clearSmartActionViews can remove it.
     */
    private WeakReference<FrameLayout> mNativeLayout;
    /**
     * The last resumed activity. Overlays are added to it, and nothing shows while it is null or
     * collected.
     */
    private WeakReference<Activity> mActivityReference;
    /**
     * Screen size in px with x as the shorter side, filled once by handleActiveActivity. Every
     * percent-to-pixel conversion reads it.
     */
    private Point mPoint;
    /**
     * Side of the square close button in px, a tenth of mPoint.x; for example, 1080 gives 108.
     */
    private int mCloseButtonSize;
    /**
     * Unique ID of the current page from the last page view. A smart action shows only when its
     * screenId equals it.
     */
    private String mPageName;

    @Override
    public String getName() {
        return "DYSmartActionHandler";
    }

    @Override
    public void onEvent(DYEventMsgHolder eventMsg) {
        // Only these four event types are handled, and any other is ignored.
        switch (eventMsg.getEventType()) {
            case DY_SMART_ACTION:
                handleSmartAction(eventMsg.getDYMobileBridgeMsg());
                break;

            case DY_PAGE_VIEW_CALLED:
                handlePageView(eventMsg.getDYPageViewEventMsg());
                break;

            case DY_ACTIVITY_LIFE_CYCLE_CHANGED:
                handleActivityChange(eventMsg.getDYActivityLifeCycleChangedMsg());
                break;
            case DY_STATE_CHANGED:
                handleStateChange(eventMsg.getDYStateChanged());
                break;
        }
    }

    private void handlePageView(DYPageViewEventMsg msg) {
        mPageName = msg.getUniqueID();
        DYLogger.d("page view received page=", mPageName);
        // Overlays belong to the page they were shown on, so a new page view removes all of them.
        clearSmartActionViews();
    }

    private void handleSmartAction(DYMobileBridgeMsg msg) {
        try {
            // Any missing key or bad JSON throws and lands in the catch below, so a malformed
            // message shows and reports nothing.
            JSONObject json = new JSONObject(msg.getJsonDataStr());
            String screenId = json.getString("screenId");
            // A null current page matches nothing, so actions arriving before the first page view,
            // or after all activities were removed, are dropped.
            if (mPageName != null && mPageName.equals(screenId)) {
                JSONObject selectedVar = json.getJSONObject("selectedVar");
                String renderType = selectedVar.getString("renderType");
                String smartActionId = json.getString("smartTagId");
                String smartActionName = json.getString("objectName");

                // Result sent with the loaded event; reportOverlayLoaded adds the variation data
                // to it.
                JSONObject smartActionRes = new JSONObject();
                smartActionRes.put("variationType", renderType);

                // Decides whether to send the impression and the loaded event. It stays false for
                // an html action that could not show, and for render types other than html and
                // json.
                boolean report = false;
                if (renderType.equalsIgnoreCase("html")) {
                    // An html action whose variation is the string null but whose varId is not -1
                    // is reported without showing anything. Otherwise it shows if it has a subType
                    // or no html frame is up, and it is reported only when it actually showed.
                    // With varId -1, a null variation goes down that second path.
                    if (selectedVar.getString("variation").equalsIgnoreCase("null") && selectedVar.getInt("varId") != -1) {
                        report = true;
                    } else if (selectedVar.has("subType") || isFrameWebViewNull()) {
                        //prevent of double show action
                        if (showSmartAction(selectedVar, smartActionId)) {
                            report = true;
                        }
                    }

                } else if (renderType.equalsIgnoreCase("json")) {
                    //do nothing we only report and send impression
                    report = true;
                }

                // Reporting sends both the impression and the loaded event, and the loaded event
                // carries objectName, not smartTagId.
                if (report)
                    reportOverlayLoaded(smartActionRes, selectedVar, smartActionId, smartActionName, renderType);

            } else {
                DYLogger.v("Not showing smart action, pages doesn't match screenId=", screenId, ", currentPage=", mPageName);
            }
        } catch (Throwable t) {
            // Any failure is logged locally and also sent on as an error log.
            String err = "Failed to handle SmartAction";
            DYLogger.e(t, err);
            DYLogger.sendErrorLogMsg(t, err);
        }
    }

    private boolean showSmartAction(JSONObject selectedVar, String smartActionId) {
        boolean showed = false;

        // A resumed activity is needed; without one the action is dropped, and handleSmartAction
        // reports nothing for it.
        if (mActivityReference == null) {
            DYLogger.d("ActivityWeakReference is null, cant show smart smart action");
            return false;
        }

        Activity act = mActivityReference.get();
        if (act == null) {
            DYLogger.d("Activity is null, cant show smart action");
            return false;
        }

        // extractData decides whether the variation can be shown. When it fails, nothing is built
        // and false is returned.
        DYSmartActionDataHolder smartHolder = new DYSmartActionDataHolder(selectedVar);

        if (smartHolder.extractData()) {
            // Native subtypes are inflated from layout resources, and everything else goes to the
            // html or image frame path.
            if (smartHolder.isNativeOverlay()) {
                loadNativeOverlay(act, smartHolder, smartActionId);
            } else { //html
                loadHtmlOverlay(act, smartHolder, smartActionId);
            }
            // True means the build was started, not finished. Views are added later on the UI
            // thread, and a failure inside that posted work does not change this result.
            showed = true;
        }

        return showed;
    }

    private void loadHtmlOverlay(Activity act, DYSmartActionDataHolder smartHolder, String smartActionId) {
        Context ctx = act.getApplicationContext();
        boolean isLandscape = isLandscape(act);

        // Width and height come as percent of the screen. For example, on a 1080x1920 portrait
        // reading, width 80 and height 50 give 864x960 px, while the same action in landscape gets
        // 1536x540.
        int height = smartHolder.getHeight();
        int heightLayout = getHeightSizeFromPercent(height, isLandscape);
        int widthLayout = getWidthSizeFromPercent(smartHolder.getWidth(), isLandscape);
        // A height of 100 pins the frame to the top; otherwise the position picks the gravity.
        int gravity = getGravityForSmartAction(smartHolder.getPosition(), height);

        FrameLayout frameLayout = new FrameLayout(ctx);
        LayoutParams params = new LayoutParams(widthLayout, heightLayout, gravity);

        // Recorded before the UI post, so a second subtype-less html action arriving meanwhile
        // already sees a frame and is skipped.
        mFrameWebView = new WeakReference<>(frameLayout);

        // Builds a background only for a centred action that asks for one, and then stores it in
        // mBackgroundLayout. Null params mean none was built.
        LinearLayout.LayoutParams backgroundsParams = setBackgroundAndGetParams(smartHolder, act, frameLayout);

        LinearLayout backgroundLayout = null;
        // Read from the field only when one was just built, so an earlier action's background is
        // not added again.
        if (backgroundsParams != null) {
            backgroundLayout = mBackgroundLayout.get();
        }
        postSmartActionOnUiThread(smartHolder, act, mFrameWebView.get(), params, smartActionId, backgroundLayout, backgroundsParams);
    }

    private void loadNativeOverlay(final Activity act, final DYSmartActionDataHolder smartHolder, final String smartActionId) {

        // Everything except inflation is resolved on the calling thread; the views are inflated
        // and filled on the UI thread.
        final Context ctx = act.getApplicationContext();
        final JSONObject data = smartHolder.getOverlayParams();
        final String layoutName = smartHolder.getNativeLayoutName();
        // The layout is looked up by name at run time, so the app must ship a layout resource with
        // that name.
        final int layoutId = DYNotificationHandler.getResourceID(layoutName, "layout", ctx);
        // Inflating from the activity gives the views the activity's context, which the click
        // handlers use to start link intents.
        final LayoutInflater inflater = LayoutInflater.from(act);

        DYUiThreadExecutor.post(new DYRunnable("nativeOverlay") {

            @Override
            public void onRun() {
                // The subtype picks the template. Any other subtype inflates a layout that is
                // never added to the activity.
                String type = smartHolder.getNativeSubType();
                // Inflated without a parent, so the root's layout params come from
                // setTemplateLayoutParams or loadMessageBarOverlay.
                FrameLayout layout = (FrameLayout) inflater.inflate(layoutId, null);
                // Recorded before the template is filled, so clearSmartActionViews can find it
                // even if loading fails.
                mNativeLayout = new WeakReference<>(layout);
                LinearLayout backgroundLayout = null;
                switch (type) {
                    case "DYMessageOverlay":
                        // The background is added before the overlay, so the overlay draws on top
                        // of it.
                        backgroundLayout = setBackgroundLayout(smartHolder, act, layout);
                        loadMessageOverlay(layout, data, ctx, act, smartHolder, smartActionId);
                        // An overlay that failed to load can't close its background, so it goes.
                        if (layout.getParent() == null && backgroundLayout != null) {
                            ((ViewGroup) backgroundLayout.getParent()).removeView(backgroundLayout);
                        }
                        break;

                    // The bar gets no background, so backgroundLayout stays null for the timed
                    // removal.
                    case "DYMessageBarOverlay":
                        loadMessageBarOverlay(layout, ctx, data, act, smartHolder, smartActionId);
                        break;
                }

                // A positive duration removes the overlay and its background later; otherwise they
                // stay until closed or cleared.
                scheduleDuration(smartHolder.getDuration(), layout, backgroundLayout);
            }
        });
    }

    /**
     * Builds the background, stores it in mBackgroundLayout and adds it to the activity. Returns
     * null when this overlay has none.
     */
    private LinearLayout setBackgroundLayout(DYSmartActionDataHolder smartHolder, Activity act, FrameLayout layout) {
        LinearLayout.LayoutParams backgroundsParams = setBackgroundAndGetParams(smartHolder, act, layout);
        LinearLayout backgroundLayout = null;
        // Only a background built just now is this overlay's; an older one stays with its action.
        if (mBackgroundLayout != null && backgroundsParams != null) {
            backgroundLayout = mBackgroundLayout.get();
        }
        if (backgroundLayout != null && backgroundsParams != null) {
            act.addContentView(backgroundLayout, backgroundsParams);
        }
        return backgroundLayout;
    }

    private void loadMessageOverlay(FrameLayout layout, JSONObject data,
                                    Context ctx, Activity act, DYSmartActionDataHolder smartHolder,
                                    String smartActionId) {
        try {
            // Sizes and colours the root first. Each of the following steps throws on a missing
            // key or a bad colour, and because addContentView comes last, a failure leaves the
            // overlay unattached.
            LayoutParams params = setTemplateLayoutParams(smartHolder, data, layout, act);
            // Clickable, so taps inside the card are taken by it and do not reach the background
            // below, whose touch listener would close both.
            layout.setClickable(true);
            setCloseButton(ctx, layout, smartHolder);
            setTemplateTitle(data, layout, ctx, "title", "dy_overlay_title");
            setTemplateTitle(data, layout, ctx, "subtitle", "dy_overlay_subtitle");
            setTemplateImage(data, layout, ctx, smartHolder);
            setTemplateButton(data, layout, ctx, "button1", "dy_overlay_button1", smartHolder, smartActionId);
            setTemplateButton(data, layout, ctx, "button2", "dy_overlay_button2", smartHolder, smartActionId);

            act.addContentView(layout, params);
        } catch (Throwable t) {
            DYLogger.sendErrorLogMsg(t, "Error loading native MessageOverlay");
        }
    }

    private void loadMessageBarOverlay(FrameLayout layout,
                                       final Context ctx, final JSONObject data,
                                       final Activity act, final DYSmartActionDataHolder holder,
                                       final String smartActionId) {

        // The bar layout must contain a text view named dy_tv_overlay_bar, driven by the title
        // entry and its link.
        int tvId = DYNotificationHandler.getResourceID("dy_tv_overlay_bar", "id", ctx);
        TextView textView = (TextView) layout.findViewById(tvId);

        try {
            // Both settings and title are required. A missing key or bad colour ends in the catch,
            // which only logs and leaves the bar unattached.
            JSONObject settings = data.getJSONObject("settings");
            JSONObject title = data.getJSONObject("title");

            int size = title.getInt("size");
            String content = title.getString("content");
            String color = title.getString("color");
            final String link = title.getString("link");

            textView.setText(content);
            textView.setTextSize(size);
            textView.setTextColor(Color.parseColor(color));
            // Tapping the text opens a non-empty link in a view intent, then removes the text
            // view's parent from its own parent. A click is logged either way.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (link != null && link.length() > 0) {
                        Uri uri = Uri.parse(link);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        v.getContext().startActivity(intent);
                        ViewGroup vg = (ViewGroup)v.getParent();
                        if (vg != null){
                            ViewGroup vgParent = (ViewGroup)vg.getParent();
                            vgParent.removeView(vg);
                        }
                    }

                    // A null result from logVariation sends no click event.
                    JSONObject expsData = DYJSHandler.getInstance().logVariation(holder.getSelectedVar(), "c");
                    if (expsData != null) {
                        mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_TRACK_SMART_ACTION, new DYTrackSmartTypeMsg(smartActionId, expsData, "c", DYHttpBaseMsg.DYHttpMsgType.MSG_TRACK_SMART_ACTION)));
                    }
                }
            });

            setCloseButton(ctx, layout, holder);

            String backgroundColor = settings.getString("background");
            layout.setBackgroundColor(Color.parseColor(backgroundColor));

            boolean isLandscape = isLandscape(act);
            // The bar is always 10 percent of the screen height and full width. For example,
            // 1080x1920 gives 192 px in portrait and 108 px in landscape.
            int heightLayout = getHeightSizeFromPercent(10, isLandscape);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, heightLayout);

            // Height -1 keeps the full-height rule out, so only the position picks top, centre or
            // bottom.
            params.gravity = getGravityForSmartAction(holder.getPosition(), -1);

            act.addContentView(layout, params);


        } catch (Throwable t) {
            DYLogger.e(t, "loadMessageBarOverlay crashed");
        }

    }

    private void setCloseButton(Context ctx, FrameLayout layout, DYSmartActionDataHolder holder) {
        // closing 0 or 2 shows this close icon, and any other value hides it. 1 and 2 let a
        // background tap close the overlay instead (see setBackgroundAndGetParams).
        int closing = holder.getClosing();
        int closeId = DYNotificationHandler.getResourceID("dy_overlay_close", "id", ctx);
        ImageView close = (ImageView) layout.findViewById(closeId);

        if (closing == 0 || closing == 2) {
            // The icon is read from a file bundled under that path, not from app resources.
            close.setImageBitmap(DYUIUtils.getInstance().getBitmapFromFile("com/weldevex/ui/close_overlay.png"));

            // Removes the icon's parent from its own parent, which takes the whole overlay away
            // only when the icon sits directly in its root. Any background is then removed as
            // well.
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewGroup vg = (ViewGroup)v.getParent();
                    if (vg != null){
                        ViewGroup vgParent = (ViewGroup)vg.getParent();
                        vgParent.removeView(vg);
                    }

                    //in case the background is there
                    if(mBackgroundLayout != null){
                        LinearLayout back = mBackgroundLayout.get();
                        if (back != null) {
                            ViewGroup vgP = (ViewGroup) back.getParent();
                            if (vgP != null) {
                                vgP.removeView(back);
                            }
                        }
                        // Cleared whether or not the background view was still alive.
                        mBackgroundLayout = null;
                    }

                }
            });
        } else {
            close.setVisibility(View.GONE);
        }
    }

    private LayoutParams setTemplateLayoutParams(DYSmartActionDataHolder smartHolder, JSONObject data, FrameLayout layout, Activity act) throws Exception {
        // settings.background and settings.fullScreen are required, as are the hidden flags of
        // image, button1 and button2. Any missing one throws to loadMessageOverlay.
        String backgroundColor = data.getJSONObject("settings").getString("background");
        boolean fullScreen = data.getJSONObject("settings").getBoolean("fullScreen");

        // Defaults in percent of the screen. Only the height shrinks, and only for a card that is
        // not full screen and has its image hidden.
        int width = 80;
        int height = 65;

        boolean imageHidden = data.getJSONObject("image").getBoolean("hidden");
        boolean buttonHidden1 = data.getJSONObject("button1").getBoolean("hidden");
        boolean buttonHidden2 = data.getJSONObject("button2").getBoolean("hidden");

        // Full screen without an image: the content wrapper spans the width and sits at the top,
        // instead of where the layout file puts it.
        if (imageHidden && fullScreen) {
            int id = DYNotificationHandler.getResourceID("dy_overlay_linearwraper", "id", act.getBaseContext());
            LinearLayout linearWrapper = (LinearLayout) layout.findViewById(id);
            LayoutParams paramsL = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            paramsL.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            linearWrapper.setLayoutParams(paramsL);

        } else if (!fullScreen) {

            // Fewer parts give a shorter card: no image and no buttons gives 18, no image and one
            // button gives 27, and no image with both buttons gives 35. For example, 1080x1920
            // portrait with one button shown gives 864x518 px.
            if (imageHidden && buttonHidden1 && buttonHidden2) {
                height = 18;
            } else if (imageHidden && (buttonHidden1 || buttonHidden2)) {
                height = 27;
            } else if (imageHidden) {
                height = 35;
            }
        }

        LayoutParams params;
        if (!fullScreen) {
            boolean isLandscape = isLandscape(act);
            int heightLayout = getHeightSizeFromPercent(height, isLandscape);
            int widthLayout = getWidthSizeFromPercent(width, isLandscape);
            // -1 keeps the full-height rule out, so the card is centred, at the top or at the
            // bottom by position.
            int gravity = getGravityForSmartAction(smartHolder.getPosition(), -1);

            params = new LayoutParams(widthLayout, heightLayout);
            params.width = widthLayout;
            params.height = heightLayout;
            params.gravity = gravity;
            // The image gets a 0.35 weight with zero height, so its height comes from its weight
            // share instead of the bitmap's size.
            int imageId = DYNotificationHandler.getResourceID("dy_overlay_image", "id", act.getBaseContext());
            ImageView imageView = (ImageView) layout.findViewById(imageId);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, (float) 0.35));

        } else {
            // Full screen fills the whole content area.
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }

        layout.setLayoutParams(params);

        if (backgroundColor != null) {
            layout.setBackgroundColor(Color.parseColor(backgroundColor));
        }

        return params;
    }

    private void setTemplateButton(JSONObject data, FrameLayout layout, Context ctx, String dataKey, String viewKey, final DYSmartActionDataHolder smartHolder, final String smartActionId) throws Exception {
        // Each button needs hidden and, when shown, content, color, background and link. A missing
        // key or bad colour throws to loadMessageOverlay.
        JSONObject button = data.getJSONObject(dataKey);
        int buttonId = DYNotificationHandler.getResourceID(viewKey, "id", ctx);

        Button buttonView = (Button) layout.findViewById(buttonId);
        boolean hidden = button.getBoolean("hidden");
        if (hidden) {
            buttonView.setVisibility(View.GONE);
        } else {
            String text = button.getString("content");
            String textColor = button.getString("color");
            String backgroundColor = button.getString("background");
            final String link = button.getString("link");
            // A non-empty link opens in a view intent and removes the button's grandparent, which
            // is the whole card only when the button sits two levels below its root. A click is
            // then logged either way, on the UI thread.
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (link != null && link.length() > 0) {
                        Uri uri = Uri.parse(link);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        v.getContext().startActivity(intent);
                        ViewGroup vg = (ViewGroup)v.getParent();
                        if (vg != null){
                            ViewGroup overlay = (ViewGroup)vg.getParent();
                            ViewGroup vgParent = (ViewGroup)overlay.getParent();
                            vgParent.removeView(overlay);
                        }
                    }
                    JSONObject expsData = DYJSHandler.getInstance().logVariation(smartHolder.getSelectedVar(), "c");
                    if (expsData != null) {
                        mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_TRACK_SMART_ACTION, new DYTrackSmartTypeMsg(smartActionId, expsData, "c", DYHttpBaseMsg.DYHttpMsgType.MSG_TRACK_SMART_ACTION)));
                    }
                }
            });

            buttonView.setText(text);
            buttonView.setTextColor(Color.parseColor(textColor));
            // A filled rectangle in the button colour with rounded corners replaces the layout's
            // background.
            Drawable buttonShape = getRoundRect(Color.parseColor(backgroundColor));
            buttonView.setBackground(buttonShape);
        }
    }

    private Drawable getRoundRect(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(color);
        // The radius is in pixels, not dp.
        shape.setCornerRadius(8);
        return shape;
    }

    private void setTemplateImage(JSONObject data, FrameLayout layout, Context ctx, DYSmartActionDataHolder smartHolder) throws Exception {
        JSONObject image = data.getJSONObject("image");
        int imageId = DYNotificationHandler.getResourceID("dy_overlay_image", "id", ctx);
        ImageView imageView = (ImageView) layout.findViewById(imageId);
        boolean hidden = image.getBoolean("hidden");
        if (hidden) {
            imageView.setVisibility(View.GONE);
        } else {
            // placement maps cover to crop-fill, contain to fit-inside and auto to unscaled
            // centre. Any other value keeps the scale type from the layout.
            String scale = image.getString("placement");
            if (scale.equalsIgnoreCase("cover")) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else if (scale.equalsIgnoreCase("contain")) {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else if (scale.equalsIgnoreCase("auto")) {
                imageView.setScaleType(ImageView.ScaleType.CENTER);
            }

            // The bitmap comes from the data holder; this method does not load it.
            imageView.setImageBitmap(smartHolder.getImage());
        }
    }

    private void setTemplateTitle(JSONObject data, FrameLayout layout, Context ctx, String dataKey, String viewKey) throws Exception {
        JSONObject title = data.getJSONObject(dataKey);
        boolean hidden = title.getBoolean("hidden");

        int titleId = DYNotificationHandler.getResourceID(viewKey, "id", ctx);
        TextView textView = (TextView) layout.findViewById(titleId);

        // Hidden titles are GONE, so they take no space in the card.
        if (hidden) {
            textView.setVisibility(View.GONE);
        } else {
            String content = title.getString("content");
            String color = title.getString("color");

            textView.setText(content);
            textView.setTextColor(Color.parseColor(color));
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private LinearLayout.LayoutParams setBackgroundAndGetParams(final DYSmartActionDataHolder holder, final Activity act, final FrameLayout frameLayout) {
        LinearLayout.LayoutParams backgroundsParams = null;
        // Only a centred action (position 0) whose background value is not 2 gets a background
        // view.
        if (holder.getPosition() == 0 && holder.getBackground() != 2) {

            int backgroundColor = getBackgroundColor(holder.getBackground());

            LinearLayout linearLayout = new LinearLayout(act);
            backgroundsParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            linearLayout.setBackgroundColor(backgroundColor);
            // Opacity applies to the whole view, so the colour shows at that alpha.
            linearLayout.setAlpha((float) holder.getOpacity());
            int closing = holder.getClosing();
            // Clickable, so touches on the dimmed area never reach the app below, even when
            // background taps do not close.
            linearLayout.setClickable(true);
            // closing 1 or 2 lets a background touch close the overlay. The first touch hides the
            // overlay frame and the background with GONE rather than removing them.
            if (closing == 1 || closing == 2) {
                linearLayout.setOnTouchListener(new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (frameLayout != null) {
                            frameLayout.setVisibility(View.GONE);
                        }
                        // A hidden html frame no longer blocks the next plain html action.
                        if (mFrameWebView != null && mFrameWebView.get() == frameLayout) {
                            mFrameWebView = null;
                        }
                        v.setVisibility(View.GONE);
                        // Nulled so the close button and clearSmartActionViews skip this hidden
                        // background.
                        mBackgroundLayout = null;
                        return false;
                    }
                });
            }
            // Replaces any earlier background reference, so from here only this one can be reached
            // through the field.
            mBackgroundLayout = new WeakReference<>(linearLayout);
        }
        return backgroundsParams;
    }

    private int getBackgroundColor(int background) {

        // Zero is the fully transparent colour, used for any value other than 0 and 1.
        int color = 0;

        switch (background) {
            case 0:
                color = Color.BLACK;
                break;
            case 1:
                color = Color.WHITE;
                break;
        }

        return color;
    }

    private int getGravityForSmartAction(int position, int height) {
        // A full-height overlay is pinned to the top whatever its position; callers pass -1 to
        // skip this rule.
        if (height == 100) {
            return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        }

        int pos;
        // 0 centres, 1 is top centre and 2 is bottom centre. Any other value is bottom with no
        // horizontal centring.
        switch (position) {
            case 0:
                pos = Gravity.CENTER;
                break;
            case 1:
                pos = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                break;
            case 2:
                pos = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                break;
            default:
                pos = Gravity.BOTTOM;
                break;
        }
        return pos;
    }

    private void postSmartActionOnUiThread(final DYSmartActionDataHolder holder, final Activity act, final FrameLayout frameLayout, final LayoutParams frameParams, final String smartActionId, final LinearLayout backgroundLayout, final LinearLayout.LayoutParams backgroundsParams) {
        // Runs on the UI thread, and the order sets the stacking: background first, then the frame
        // with its content, and the close button above the content.
        DYUiThreadExecutor.post(new DYRunnable("smartAction") {

            @Override
            public void onRun() {
                if (backgroundLayout != null && backgroundsParams != null) {
                    act.addContentView(backgroundLayout, backgroundsParams);
                }
                // An image variation wins over html; the web view is used only when there is no
                // bitmap.
                Bitmap img = holder.getImage();
                if (img != null) {
                    // frameParams is the frame's own size and gravity, so the image or web view is
                    // laid out the same inside the frame.
                    addImageViewToSmartAction(act, frameLayout, frameParams, smartActionId, holder);
                } else {
                    addWebViewToSmartAction(holder.getHtml(), act, frameLayout, frameParams, smartActionId, holder.getSelectedVar());
                }

                // Added after the content, so the button lies on top of it.
                addCloseButtonToSmartAction(act, frameLayout, holder.getClosing());
                act.addContentView(frameLayout, frameParams);

                // The same timed removal as for native overlays, taking the frame and any
                // background.
                scheduleDuration(holder.getDuration(), frameLayout, backgroundLayout);
            }
        });
    }

    @SuppressLint({"RtlHardcoded", "ClickableViewAccessibility"})
    private void addCloseButtonToSmartAction(Activity act, FrameLayout frameLayout, int closing) {
        // Only closing 0 or 2 gets a button; closing 1 relies on the background touch alone.
        if (closing == 0 || closing == 2) {
            WebView webViewButton = new WebView(act);
            webViewButton.setBackgroundColor(Color.TRANSPARENT);
            // A null base URL is used, since the markup needs nothing from outside.
            webViewButton.loadDataWithBaseURL(null, BUTTON_HTML, "text/html", "utf-8", null);
            webViewButton.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Acts on the press itself rather than the release. It removes the button's
                    // parent frame from the content view and then any background.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                        ViewGroup vg = (ViewGroup) view.getParent().getParent();
                        if (vg != null) {
                            vg.removeView((ViewGroup) view.getParent());
                        }

                        if (mBackgroundLayout != null) {
                            LinearLayout linearLayout = mBackgroundLayout.get();
                            if (linearLayout != null) {
                                ViewGroup vgroup = (ViewGroup) linearLayout.getParent();
                                if (vgroup != null) {
                                    vgroup.removeView(linearLayout);
                                }
                            }
                            mBackgroundLayout = null;
                        }
                    }
                    // Returning false keeps the touch flowing to the web view.
                    return false;
                }
            });

            // A square of mCloseButtonSize at the frame's top right corner, since RIGHT alone
            // leaves the vertical placement at the top.
            FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(mCloseButtonSize, mCloseButtonSize, (Gravity.RIGHT));
            frameLayout.addView(webViewButton, btnParams);
        }
    }

    private void addImageViewToSmartAction(Activity act, FrameLayout frameLayout, FrameLayout.LayoutParams frameParams, final String smartActionId, final DYSmartActionDataHolder holder) {
        ImageView imageView = new ImageView(act);

        // Opens a non-empty image link, then logs the click on getExecutor(), so the tracking call
        // stays off the UI thread.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String imgLink = holder.getImageLink();
                if (!DYStrUtils.isEmpty(imgLink)) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(imgLink));
                    v.getContext().startActivity(browserIntent);
                }

                getExecutor().execute(new DYRunnable("smartActionClick") {
                    @Override
                    public void onRun() {
                        JSONObject expsData = DYJSHandler.getInstance().logVariation(holder.getSelectedVar(), "c");
                        if (expsData != null) {
                            mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_TRACK_SMART_ACTION, new DYTrackSmartTypeMsg(smartActionId, expsData, "c", DYHttpBaseMsg.DYHttpMsgType.MSG_TRACK_SMART_ACTION)));
                        }
                    }
                });
            }
        });
        imageView.setImageBitmap(holder.getImage());
        frameLayout.addView(imageView, frameParams);
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi", "InlinedApi", "ClickableViewAccessibility"})
    private void addWebViewToSmartAction(String html, Activity act, FrameLayout frameLayout, LayoutParams frameParams, final String smartActionId, final JSONObject smartActionData) {

        // Web view
        WebView webView = new WebView(act, null);
        // Transparent, so only the page's own content covers the app.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(mDYWebClient);
        // Drags are swallowed so the page cannot scroll. A press logs a click on getExecutor() and
        // a release calls performClick. Returning false for these lets the web view still handle
        // taps and links.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    getExecutor().execute(new DYRunnable("smartActionClick") {
                        @Override
                        public void onRun() {
                            JSONObject expsData = DYJSHandler.getInstance().logVariation(smartActionData, "c");
                            if (expsData != null) {
                                mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_TRACK_SMART_ACTION, new DYTrackSmartTypeMsg(smartActionId, expsData, "c", DYHttpBaseMsg.DYHttpMsgType.MSG_TRACK_SMART_ACTION)));
                            }
                        }
                    });

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return false;
            }
        });

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed content is never allowed, so http resources don't load inside the page,
            // whose base URL is https. The setting only exists from Lollipop on.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadDataWithBaseURL("https://a", html, "text/html", "utf-8", null);

        // Reuses the frame's params, so the page has the frame's size.
        frameLayout.addView(webView, frameParams);
    }

    private void scheduleDuration(int duration, View view, View backgroundView) {
        // Zero or negative means no timed removal; the value goes straight to postDelayed.
        if (duration > 0) {
            DYScheduleDurationRunnable task = new DYScheduleDurationRunnable("smartActionRemove", view, backgroundView);
            DYUiThreadExecutor.postDelayed(task, duration);
        }
    }

    /**
     * Removes an overlay and its background when its duration is up. Views that were already
     * removed are skipped, because removeView only acts on a view that still has a parent.
     */
    private class DYScheduleDurationRunnable extends DYRunnable {

        private View mView;
        private View mBackgroundView;

        DYScheduleDurationRunnable(String task, View view, View backgroundView) {
            super(task);
            this.mView = view;
            this.mBackgroundView = backgroundView;
        }

        @Override
        public void onRun() {
            // Removes the background first, then the overlay. The references are dropped
            // afterwards so the posted task holds no views.
            removeView(mBackgroundView);
            removeView(mView);

            mView = null;
            mBackgroundView = null;
        }

        private void removeView(View view) {
            if (view != null) {
                ViewGroup vg = (ViewGroup) view.getParent();
                if (vg != null) {
                    vg.removeView(view);
                }
            }
        }
    }

    /**
     * Public entry point that can be called from any thread. Each removal is posted to its view's
     * own queue, while the fields are cleared at once, so the next action is not blocked by views
     * still waiting to be removed.
     */
    public void clearSmartActionViews() {
        if (mBackgroundLayout != null) {

            final LinearLayout linear = mBackgroundLayout.get();
            if (linear != null) {
                linear.post(new DYRunnable("removeSaBackground") {
                    @Override
                    public void onRun() {
                        ViewGroup vgroup = (ViewGroup) linear.getParent();
                        if (vgroup != null) {
                            vgroup.removeView(linear);
                        }
                    }
                });
            }
        }
        mBackgroundLayout = null;

        if (mFrameWebView != null) {
            final FrameLayout frame = mFrameWebView.get();
            if (frame != null) {
                frame.post(new DYRunnable("removeSaWebView") {
                    @Override
                    public void onRun() {
                        ViewGroup vgroup = (ViewGroup) frame.getParent();
                        if (vgroup != null) {
                            vgroup.removeView(frame);
                        }
                    }
                });
            }
        }
        mFrameWebView = null;

        if (mNativeLayout != null) {
            final FrameLayout nativeLayout = mNativeLayout.get();
            if (nativeLayout != null) {
                nativeLayout.post(new DYRunnable("removeSaNative") {
                    @Override
                    public void onRun() {
                        ViewGroup vgroup = (ViewGroup) nativeLayout.getParent();
                        if (vgroup != null) {
                            vgroup.removeView(nativeLayout);
                        }
                    }
                });
            }
        }
        mNativeLayout = null;
    }

    private void handleActiveActivity(Activity act) {
        // Every resume updates the activity, but the screen size is read only on the first resume
        // that succeeds.
        mActivityReference = new WeakReference<>(act);
        if (mPoint == null) {
            try {
                mPoint = new Point();
                setScreenSize(act);
                setCloseButtonSize();
            } catch (Throwable t) {
                mPoint = null;
            }
        }
    }

    private int getHeightSizeFromPercent(double percent, boolean isLandscape) {
        double calcPercent = percent / 100;
        if (isLandscape) {
            // Landscape swaps the axes because mPoint is read once, at the first resume, and kept
            // as the portrait reading. With mPoint at 1080x1920 and 65 percent, portrait gives 1248
            // px and landscape gives 702 px. mPoint must be set before any size is asked for.
            return (int) (mPoint.x * calcPercent);
        } else {
            return (int) (mPoint.y * calcPercent);
        }
    }

    /**
     * Mirror of getHeightSizeFromPercent. Portrait width uses the short side mPoint.x, and
     * landscape width uses the long side mPoint.y.
     */
    private int getWidthSizeFromPercent(double percent, boolean isLandscape) {
        double calcPercent = percent / 100;
        if (isLandscape) {
            return (int) (mPoint.y * calcPercent);
        } else {
            return (int) (mPoint.x * calcPercent);
        }
    }

    private void setScreenSize(Activity act) {
        Display display = ((WindowManager) act.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getSize fills mPoint in place with the display size in px.
        display.getSize(mPoint);
        // Kept as the portrait reading, the axis swap below relies on it.
        if (mPoint.x > mPoint.y) {
            mPoint.set(mPoint.y, mPoint.x);
        }
    }

    private void setCloseButtonSize() {
        mCloseButtonSize = (int) (0.1 * mPoint.x);
    }

    private void handleActivityChange(DYActivityLifeCycleChangedMsg msg) {
        // Messages whose activity is already collected are ignored.
        if (msg.getActivity() != null && msg.getActivity().get() != null) {
            switch (msg.getState()) {
                case ACTIVITY_RESUMED:
                    handleActiveActivity(msg.getActivity().get());
                    break;
                // With no activities left, page and activity are forgotten, so smart actions are
                // dropped until a new page view and resume arrive; mPoint is kept.
                case ALL_ACTIVITIES_REMOVED:
                    mPageName = null;
                    mActivityReference = null;
                    break;
            }
        }
    }

    /**
     * True when no frame was recorded, the field was cleared, or the frame was collected.
     */
    private boolean isFrameWebViewNull() {
        return mFrameWebView == null || mFrameWebView.get() == null;
    }

    private void reportOverlayLoaded(JSONObject smartActionRes, JSONObject selectedVar, String smartActionId, String smartActionName, String renderType) {
        // html keeps the variation as its raw string. json parses it into an object unless it is
        // the string null, in which case variationData is left out.
        try {
            if (renderType.equalsIgnoreCase("html")) {
                smartActionRes.put("variationData", selectedVar.getString("variation"));
            } else {
                String variation = selectedVar.getString("variation");
                if (variation != null && !variation.equalsIgnoreCase("null")) {
                    JSONObject variationData = new JSONObject(variation);
                    smartActionRes.put("variationData", variationData);
                }
            }
        } catch (JSONException e) {
            // A parse failure is only logged; the impression and the loaded event are still sent.
            DYLogger.e(e);
        }

        // The impression goes first, then the loaded event.
        sendImpression(selectedVar, smartActionId);
        reportAction(smartActionRes, smartActionName);
    }

    private void sendImpression(JSONObject jsonProps, String smartActionId) {
        // A null result from logVariation means no impression event is sent.
        JSONObject expsData = DYJSHandler.getInstance().logVariation(jsonProps, "imp");
        if (expsData != null) {
            mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_TRACK_SMART_ACTION, new DYTrackSmartTypeMsg(smartActionId, expsData, "imp", DYHttpBaseMsg.DYHttpMsgType.MSG_TRACK_SMART_ACTION)));
        }
    }

    private void reportAction(JSONObject smartActionRes, String smartActionId) {
        mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_SMART_ACTION_LOADED, new DYSmartActionLoadedMsg(smartActionId, smartActionRes)));
    }

    private boolean isLandscape(Activity activity) {
        int orientation = activity.getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private void handleStateChange(DYStateChangedMsg msg) {
        // Only dev mode updates and disconnects matter here, and a disconnect clears every
        // overlay.
        switch (msg.getStateEnum()) {

            case DEV_MODE_UPDATED:
                handleDevModeUpdated(msg);
                break;
            case DEV_MODE_DISCONNECTED:
                handleDevModeDisconnected();
                break;
        }
    }

    private void handleDevModeDisconnected() {
        clearSmartActionViews();
    }

    private void handleDevModeUpdated(DYStateChangedMsg msg) {
        try {

            // The preview needs varToPreview with objectType. A missing key lands in the catch and
            // is only logged.
            JSONObject devData = msg.getChangeData();
            JSONObject varToPreview = devData.getJSONObject("varToPreview");
            String objType = varToPreview.getString("objectType");
            if (objType == null) {
                DYLogger.e(null, "Got preview update but objectType is null");
                return;
            }

            // Previews of other object types are ignored.
            if ("smartAction".equals(objType)) {
                handleSmartActionPreview(varToPreview);
            }

        } catch (Throwable t) {
            DYLogger.e(t, "handleDevModeUpdated crashed");
        }
    }

    private void handleSmartActionPreview(JSONObject data) {
        // A preview always replaces what is on screen. This also clears mFrameWebView, so an html
        // preview is never skipped.
        clearSmartActionViews();
        try {
            String smartActionId = data.getString("objectName");
            JSONObject selectedVar = data.getJSONObject("variation");
            String renderType = selectedVar.getString("renderType");
            switch (renderType) {
                case "html":
                    // Unlike the live path, a preview ignores screenId and sends no impression or
                    // loaded event for html.
                    showSmartAction(selectedVar, smartActionId);
                    break;
                case "json":
                    handleJsonPreview(renderType, selectedVar, smartActionId);
                    break;
            }

        } catch (Throwable t) {
            DYLogger.e(t, "faild to display preview");
        }
    }

    /**
     * The preview result carries the render type under renderType and the variation as its raw,
     * unparsed string, and then the loaded event is sent.
     */
    private void handleJsonPreview(String renderType, JSONObject selectedVar, String smartActionId) throws JSONException {
        JSONObject smartActionRes = new JSONObject();
        smartActionRes.put("renderType", renderType);
        smartActionRes.put("variationData", selectedVar.getString("variation"));
        reportAction(smartActionRes, smartActionId);
    }

}
