/*
 * Builds a sliding overlay panel on the current activity that shows simulated user data and lets
 * the developer email the recorded log. The panel is a horizontal row: a tab button takes 0.15 of
 * the width and a content area takes 0.85. The panel starts shifted right so that only the tab
 * shows. Once the panel is attached, a timer polls a URL through a one-thread request queue. Each
 * JSON response is split into four string lists, which are posted as text to row views held by
 * weak references. handleActivity rebuilds the panel on a new activity, and stop ends the polling
 * and detaches the panel.
 */
package com.weldevex.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.weldevex.dyapi.R;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.str.DYStrUtils;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.dyutils.time.DYTime;
import com.weldevex.dyutils.timer.DYTimer;
import com.weldevex.engine.DYEngine;
import com.weldevex.http.volley.Network;
import com.weldevex.http.volley.Request;
import com.weldevex.http.volley.RequestQueue;
import com.weldevex.http.volley.Response;
import com.weldevex.http.volley.VolleyError;
import com.weldevex.http.volley.toolbox.BasicNetwork;
import com.weldevex.http.volley.toolbox.HurlStack;
import com.weldevex.http.volley.toolbox.NoCache;
import com.weldevex.http.volley.toolbox.StringRequest;
import com.weldevex.userdata.DYUserDataHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYSimulationPanel {

	/**
	 * Email button image, loaded by path through DYUIUtils in initPreviewData.
	 */
	private Bitmap mEmailLogImg;
	private final String PREVIEW_NOTIFICATION_EMAIL_LOG = "com/weldevex/ui/email_log.png";

	/**
	 * Headline texts; the pending one is matched by equals in getSimulationRowHeadLine to skip the
	 * item count.
	 */
	private String mSimHeadLineLastCategoriesText = "Last categories viewed";
	private String mSimHeadLineProductsViewedText = "Products viewed";
	private String mSimHeadLineProductsCartText = "Products in cart";
	private String mSimHeadLinePendingNotifText = "Pending Notification";

	/**
	 * Held weakly so the panel does not keep a finished activity alive; it is replaced by
	 * handleActivity.
	 */
	private WeakReference<Activity> mWeakActivity;
	private final Context mContext;
	private WeakReference<RelativeLayout> mContentView;
	/**
	 * The panel now shown; each showSimulationPanel replaces it after posting removal of the
	 * previous one.
	 */
	private LinearLayout mCurrentNotifView;
	private Bitmap mTabImg;
	/**
	 * Sizes are set once in initPreviewData from the screen size and are not recomputed when the
	 * activity changes.
	 */
	private int mHeight;
	private int mPstartWidth;
	private int mPtotalHeight;
	private int mColor;
	private int mWhiteColorWithAlpha;
	private int mEmailWidth;
	private int mEmailHeight;
	private int mBaseTextMargin;

	// Simulation row text views
	private WeakReference<TextView> mSimulationWRheadLineCategory;
	/**
	 * Row text views registered by setSimulationWeakRef; updates are skipped when a reference is
	 * cleared.
	 */
	private WeakReference<TextView> mSimulationWRContentCat;

	private WeakReference<TextView> mSimulationWRheadLineProdView;
	private WeakReference<TextView> mSimulationWRContentProdView;

	private WeakReference<TextView> mSimulationWRheadLineProdCart;
	private WeakReference<TextView> mSimulationWRContentProdCart;

	private WeakReference<TextView> mSimulationWRContentPendingNotif;

	// Simulation network timer
	private DYTimer mSimulationTimer;
	private RequestQueue mSimulationQueue;
	/**
	 * The two placeholders are replaced by getSimulationUrl; the values are inserted as they are,
	 * without encoding.
	 */
	private String SIMULATION_URL = "https://adm.example/public/triggers/userdata?sectionId=%sectionIdVal&dyid=%dyidVal";

	/**
	 * initPreviewData must run before showSimulationPanel, because the panel layout reads the
	 * sizes and images it sets.
	 */
	DYSimulationPanel(WeakReference<Activity> latestActivity) {
		mContext = latestActivity.get().getApplicationContext();
		mWeakActivity = latestActivity;

		if (null != mWeakActivity.get()) {
			initPreviewData();
			showSimulationPanel();
		}
	}

	// Simulation part
	private void showSimulationPanel() {
		removeCurrentPanel();

		// mPtotalHeight is 20% of the screen height, so the panel is 40% of it. For example, a
		// 2000 px screen gives 400 and then 800.
		int panelHeight = mPtotalHeight * 2;
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, panelHeight);
		createPanelView(params);

		DYLogger.d("Created new preview notif");
		DYUiThreadExecutor.post(new DYRunnable("DYPreview") {
			@Override
			public void onRun() {
				// Attaching the panel and starting the timer run together on the UI thread, so
				// polling starts only after the panel is in the activity.
				mWeakActivity.get().addContentView(mCurrentNotifView, params);
				startSimulationTimer();
			}
		});

	}

	/**
	 * The wrap must be created first, because both helpers add into mCurrentNotifView. The tab is
	 * added before the content, so it sits to the left.
	 */
	private void createPanelView(LinearLayout.LayoutParams params) {
		// General wrap for the preview popup
		mCurrentNotifView = createWrapLayout(params);

		addMenuButton();

		addSimulationContentLayout();
	}

	private void addMenuButton() {

		ImageButton btn = new ImageButton(mContext);
		btn.setBackgroundColor(mColor);
		btn.setAlpha((float) 0.9);
		btn.setImageBitmap(mTabImg);

		btn.setBackgroundColor(Color.TRANSPARENT);
		btn.setScaleType(ScaleType.FIT_END);
		btn.setPadding(0, 0, -8, 0);

		// The tab gets a 0.15 weight share of the width and 40% of mPtotalHeight in height. For
		// example, 400 gives 160 px.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, (int) (mPtotalHeight * 0.4), 0.15f);

		params.gravity = Gravity.CENTER;
		mCurrentNotifView.addView(btn, params);

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				animateTab(mCurrentNotifView);
			}
		});

	}

	/**
	 * Toggles the panel between x = 0 (fully open) and 85% of its width (only the tab visible).
	 * For example, a 1000 px wide wrap moves between 0 and 850. The test is exact: a click during
	 * the slide, while x is neither value, always sends the panel to the hidden position.
	 */
	private void animateTab(LinearLayout wrap) {
		if (wrap.getX() != 0) {
			wrap.animate().x(0);
		} else {
			int width = (int) (wrap.getWidth() * 0.85);
			wrap.animate().x(width);
		}

		// The duration and the start apply to the same pending animation built by the x call
		// above.
		wrap.animate().setDuration(1000);
		wrap.animate().start();
	}

	private void addContentButtons(Context ctx, RelativeLayout rlContent) {

		// mBaseTextMargin is 8% of the screen height. For example, 2000 px gives 160, so this
		// bottom margin is 20 px.
		int buttonMargin = mBaseTextMargin / 8;

		ImageButton btEmail = new ImageButton(ctx);
		btEmail.setImageBitmap(mEmailLogImg);
		btEmail.setBackgroundColor(Color.TRANSPARENT);
		btEmail.setScaleType(ScaleType.CENTER_INSIDE);

		LayoutParams emailParams = new LayoutParams(mEmailWidth, mEmailHeight);
		emailParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		emailParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		emailParams.bottomMargin = buttonMargin;

		btEmail.setLayoutParams(emailParams);
		btEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty or null log only shows a toast and opens no mail app.
				String emailBody = DYLogger.getDevLog();
				if (null == emailBody || emailBody.isEmpty()) {
					Toast.makeText(DYEngine.getContext(), "No developer logs recorded", Toast.LENGTH_SHORT).show();
				} else {
					DYLogger.d("Email button pressed, contnet is not empty");

					// ACTION_SENDTO with a bare mailto URI limits the chooser to email apps. The
					// subject carries the current time and date.
					Intent i = new Intent(Intent.ACTION_SENDTO).setData(new Uri.Builder().scheme("mailto").build())
							.putExtra(Intent.EXTRA_SUBJECT, DYStrUtils.buildStr("Dynamic Yield Log ", DYTime.getCurrentTimeAndDate()))
							.putExtra(Intent.EXTRA_TEXT, emailBody);
					try {
						// If the activity has already been collected, the click does nothing.
						Activity activity = mWeakActivity.get();
						if(null != activity) {
							activity.startActivity(Intent.createChooser(i, "Send mail..."));
						}
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(DYEngine.getContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		rlContent.addView(btEmail, emailParams);
	}

	/**
	 * Builds the text column: a title, then four headline/content pairs. The last argument of each
	 * row picks which weak-reference field setSimulationWeakRef fills.
	 */
	private void addSimulationText(Context ctx, RelativeLayout rlContent) {
		LinearLayout linearLayout = new LinearLayout(ctx);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		linearLayout.setLayoutParams(params);

		// 2 dp in pixels. For example, at 480 dpi this is 2 × 3 = 6 px.
		int marginBetweenHeadToText = convertDpToPixel(2f);

		// head line 1
		addHeadLine(ctx, linearLayout);

		// catogorey
		addSimulationRow(ctx, linearLayout, getSimulationRowHeadLine(mSimHeadLineLastCategoriesText, null), 12, mWhiteColorWithAlpha, mBaseTextMargin / 6, 1);
		addSimulationRow(ctx, linearLayout, "", 14, Color.WHITE, marginBetweenHeadToText, 2);

		// Prod view
		addSimulationRow(ctx, linearLayout, getSimulationRowHeadLine(mSimHeadLineProductsViewedText, null), 12, mWhiteColorWithAlpha, mBaseTextMargin / 6, 3);
		addSimulationRow(ctx, linearLayout, "", 14, Color.WHITE, marginBetweenHeadToText, 4);

		// prod cart
		addSimulationRow(ctx, linearLayout, getSimulationRowHeadLine(mSimHeadLineProductsCartText, null), 12, mWhiteColorWithAlpha, mBaseTextMargin / 6, 5);
		addSimulationRow(ctx, linearLayout, "", 14, Color.WHITE, marginBetweenHeadToText, 6);

		// Pending notification
		addSimulationRow(ctx, linearLayout, mSimHeadLinePendingNotifText, 12, mWhiteColorWithAlpha, mBaseTextMargin / 6, -1);
		addSimulationRow(ctx, linearLayout, "", 14, Color.WHITE, marginBetweenHeadToText, 8);

		// The column is attached to rlContent on the UI thread. Its own children are added by
		// tasks posted from the helpers above.
		DYUiThreadExecutor.post(new DYRunnable("DYChangePreviewContent") {
			@Override
			public void onRun() {
				rlContent.addView(linearLayout, params);

			}
		});

	}

	/**
	 * Appends the list size in parentheses. For example, "Products viewed" with three entries
	 * gives "Products viewed (3)", and a null list counts as 0. A null line gives null, and the
	 * pending headline is returned unchanged.
	 */
	private String getSimulationRowHeadLine(String line, ArrayList<String> list) {
		if (null == line) {
			return null;
		}
		if (line.equals(mSimHeadLinePendingNotifText)) {
			return line;
		}

		StringBuilder sb = new StringBuilder(line);
		int size = 0;
		if (null != list) {
			size = list.size();
		}

		sb.append(" (").append(size).append(")");

		return sb.toString();
	}

	private void addHeadLine(Context ctx, LinearLayout linearLayout) {
		TextView tv = new TextView(ctx);

		tv.setText("Simulation");

		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tv.setTextColor(Color.WHITE);

		final LinearLayout.LayoutParams pageParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// For example, a base margin of 160 gives a left margin of 40 and a top margin of 20.
		int margin = mBaseTextMargin / 4;
		pageParams.topMargin = margin / 2;
		pageParams.leftMargin = margin;
		tv.setLayoutParams(pageParams);

		DYUiThreadExecutor.post(new DYRunnable("DYChangePreviewContent") {
			@Override
			public void onRun() {
				linearLayout.addView(tv, pageParams);
			}
		});

	}

	/**
	 * Uses the system display metrics rather than the activity's. DENSITY_DEFAULT is 160, so 2 dp
	 * at 320 dpi becomes Math.round(4.0) = 4 px.
	 */
	private int convertDpToPixel(float dp) {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		float px = dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
		return Math.round(px);
	}

	private void addSimulationRow(Context ctx, LinearLayout linearLayout, String text, int textSize, int color, int topmargin, int index) {
		final TextView textView = new TextView(ctx);

		textView.setText(text);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		textView.setTextColor(color);
		// Single line with an end ellipsis, so a long comma-joined list is cut off instead of
		// growing the panel.
		textView.setSingleLine(true);
		textView.setEllipsize(TextUtils.TruncateAt.END);

		LinearLayout.LayoutParams headParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int margin = mBaseTextMargin / 4;

		headParams.topMargin = topmargin;
		headParams.leftMargin = margin;
		textView.setLayoutParams(headParams);
		// The reference is registered at once, before the posted add runs, so a timer update can
		// already find the view.
		setSimulationWeakRef(textView, index);
		DYUiThreadExecutor.post(new DYRunnable("DYChangePreviewContent") {
			@Override
			public void onRun() {
				linearLayout.addView(textView, headParams);
			}
		});

	}

	/**
	 * Only indices 1–6 and 8 keep a reference; any other value, such as -1, is ignored.
	 */
	private void setSimulationWeakRef(TextView view, int rowIndex) {
		switch (rowIndex) {
		case 1:
			mSimulationWRheadLineCategory = new WeakReference<TextView>(view);
			break;
		case 2:
			mSimulationWRContentCat = new WeakReference<TextView>(view);
			break;
		case 3:
			mSimulationWRheadLineProdView = new WeakReference<TextView>(view);
			break;
		case 4:
			mSimulationWRContentProdView = new WeakReference<TextView>(view);
			break;
		case 5:
			mSimulationWRheadLineProdCart = new WeakReference<TextView>(view);
			break;
		case 6:
			mSimulationWRContentProdCart = new WeakReference<TextView>(view);
			break;
		case 8:
			mSimulationWRContentPendingNotif = new WeakReference<TextView>(view);
			break;
		default:
			break;
		}

	}

	private void addSimulationContentLayout() {
		RelativeLayout rlContent = new RelativeLayout(mContext);
		rlContent.setBackgroundColor(mColor);
		// The content area takes a 0.85 weight share beside the tab's 0.15, and its height matches
		// the panel at mPtotalHeight × 2.
		RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		rlContent.setAlpha((float) 0.9);
		LinearLayout.LayoutParams lrContentParams = new LinearLayout.LayoutParams(0, mPtotalHeight * 2, 0.85f);

		addContentButtons(mContext, rlContent);

		addSimulationText(mContext, rlContent);

		rlContent.setLayoutParams(contentParams);
		mCurrentNotifView.addView(rlContent, lrContentParams);

		// updateSimulationPanel uses this reference to decide whether the content still exists
		// before pushing text.
		mContentView = new WeakReference<RelativeLayout>(rlContent);

	}

	/**
	 * Places the wrap at 85% of the screen width and a quarter of the screen height. For example,
	 * on 1080×1920 this is x = 918 and y = 480.
	 */
	private LinearLayout createWrapLayout(LinearLayout.LayoutParams wrapParams) {
		double heightPercent = 0.25;
		LinearLayout wrap = new LinearLayout(mContext);
		wrap.setX(mPstartWidth);
		wrap.setY((int) (mHeight * heightPercent));
		wrap.setLayoutParams(wrapParams);
		return wrap;
	}

	/**
	 * All sizes are fractions of the default display size. For example, 1080×1920 gives
	 * mPtotalHeight 384, mEmailHeight 96, mEmailWidth 302 (302.4 truncated) and mBaseTextMargin
	 * 153.
	 */
	private void initPreviewData() {
		Display display = mWeakActivity.get().getWindowManager().getDefaultDisplay();
		Point size = new Point();

		display.getSize(size);
		int width = size.x;

		mHeight = size.y;
		mPstartWidth = (int) (width * 0.85);
		mPtotalHeight = (int) (mHeight * 0.2);
		mColor = Color.parseColor("#05193A");
		// An ARGB value: white with partial alpha, used for the smaller headline text.
		mWhiteColorWithAlpha = Color.parseColor("#90ffffff");
		mEmailHeight = (int) (mHeight * 0.05);
		mEmailWidth = (int) (width * 0.28);
		mBaseTextMargin = (int) (mHeight * 0.08);

		mEmailLogImg = DYUIUtils.getInstance().getBitmapFromFile(PREVIEW_NOTIFICATION_EMAIL_LOG);

		mTabImg = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.tab);

		DYLogger.d("Notification preview data initialized");

	}

	/**
	 * The parent and the panel are read now but the removal is posted. A panel that was never
	 * attached is left alone.
	 */
	private void removeCurrentPanel() {
		if (null != mCurrentNotifView) {
			final ViewGroup vgroup = (ViewGroup) mCurrentNotifView.getParent();
			// The panel is taken now, since a new one may be assigned before the removal runs.
			final LinearLayout panel = mCurrentNotifView;

			if (null != vgroup) {
				DYLogger.d("Removing current preview notif");
				DYUiThreadExecutor.post(new DYRunnable("removeDYNotif") {
					@Override
					public void onRun() {
						vgroup.removeView(panel);
					}
				});
			}
		}
	}

	/**
	 * Returns null unless both the user ID and the section ID are non-empty. Otherwise both
	 * placeholders are filled in.
	 */
	private String getSimulationUrl() {
		String userId = DYUserDataHandler.getInnerUserData().getUserID();
		String section = DYUserDataHandler.getInnerUserData().getSectionID();
		String res = null;
		if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(section)) {
			res = SIMULATION_URL.replace("%sectionIdVal", section);
			res = res.replace("%dyidVal", userId);
		}
		return res;
	}

	/**
	 * Cancels any earlier timer and queue first, so only one poller exists. The queue has no cache
	 * and one network thread. The URL is computed once here, so a later change of user or section
	 * takes effect only on the next start.
	 */
	private void startSimulationTimer() {
		cancelSimulationTimer();
		Network network = new BasicNetwork(new HurlStack());
		mSimulationQueue = new RequestQueue(new NoCache(), network, 1);
		// The task captures this local queue, so it keeps using the queue it was built with even
		// after the field is replaced.
		final RequestQueue simulationQueue = mSimulationQueue;
		final String url = getSimulationUrl();

		mSimulationTimer = new DYTimer("simulationTimer", new TimerTask() {

			@Override
			public void run() {
				Response.Listener<String> resListener = new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						extractDataForSimulation(response);
					}
				};
				Response.ErrorListener errorListener = new Response.ErrorListener() {
					// Failures are ignored; the next tick sends a fresh request.
					@Override
					public void onErrorResponse(VolleyError error) {

					}
				};
				StringRequest stringRequest = new StringRequest(Request.Method.GET, url, resListener, errorListener);
				simulationQueue.add(stringRequest);
			}
		});

		// The queue is started before the timer, so the first queued request has a running
		// dispatcher.
		mSimulationQueue.start();
		mSimulationTimer.startFixRateTimer(5);

	}

	/**
	 * An empty object or unparsable text leaves the panel showing its previous text.
	 */
	private void extractDataForSimulation(String data) {
		JSONObject json;
		try {
			json = new JSONObject(data);

			if (json.length() == 0) {
				return;
			}
			// cart
			ArrayList<String> cart = getSLCartDataChange(json);

			// Categories
			ArrayList<String> categories = getSLCategoriesChange(json);

			// Products
			ArrayList<String> products = getSLProductsChange(json);

			// Triggers
			ArrayList<String> triggers = getSLTriggersChange(json);

			updateSimulationPanel(cart, categories, products, triggers);

		} catch (JSONException e) {

		}
	}

	/**
	 * Nothing is pushed once the content layout has been collected. Text changes are posted per
	 * view by addTextOnMainHandler.
	 */
	private void updateSimulationPanel(ArrayList<String> cart, ArrayList<String> categories, ArrayList<String> products, ArrayList<String> triggers) {
		if (null != mContentView) {
			RelativeLayout content = mContentView.get();
			if (null != content) {
				prepareTextForSimulation(cart, categories, products, triggers);

				// called from the timer thread, so post the invalidation
				content.postInvalidate();
			}

		}
	}

	private void prepareTextForSimulation(ArrayList<String> cart, ArrayList<String> categories, ArrayList<String> products, ArrayList<String> triggers) {

		updateSimulationRow(categories, mSimHeadLineLastCategoriesText, "No categories viewed", mSimulationWRheadLineCategory, mSimulationWRContentCat);

		updateSimulationRow(products, mSimHeadLineProductsViewedText, "No products viewed", mSimulationWRheadLineProdView, mSimulationWRContentProdView);

		updateSimulationRow(cart, mSimHeadLineProductsCartText, "No products in cart", mSimulationWRheadLineProdCart, mSimulationWRContentProdCart);

		// No head reference is passed, so the pending headline is never rewritten.
		updateSimulationRow(triggers, mSimHeadLinePendingNotifText, "No triggers activated", null, mSimulationWRContentPendingNotif);

	}

	/**
	 * Both texts are computed first. Each one is posted only if its view reference was registered
	 * and its view is still reachable.
	 */
	private void updateSimulationRow(ArrayList<String> list, String headLineText, String contentFallback, WeakReference<TextView> weakRefHead,
			WeakReference<TextView> weakRefContent) {
		String headLine = getSimulationRowHeadLine(headLineText, list);
		String row = getTextForSimulationRow(list, contentFallback);

		if (null != weakRefHead) {
			TextView head = weakRefHead.get();
			addTextOnMainHandler(headLine, head);
		}
		if (null != weakRefContent) {
			TextView content = weakRefContent.get();
			addTextOnMainHandler(row, content);

		}

	}

	/**
	 * Posts to the UI thread because updates come from the polling path, not from view code.
	 */
	private void addTextOnMainHandler(final String text, final TextView tv) {
		if (null != tv) {
			DYUiThreadExecutor.post(new DYRunnable("DYUpdatePreviewText") {
				@Override
				public void onRun() {
					tv.setText(text);
				}
			});

		}
	}

	/**
	 * Joins the entries with ", ". For example, ["a", "b"] gives "a, b", and an empty list gives
	 * the fallback. Null entries are skipped. Missing IDs arrive from optString as empty strings,
	 * so they appear as blanks.
	 */
	private String getTextForSimulationRow(ArrayList<String> list, String fallback) {

		int size = list.size();
		if (0 == size) {
			return fallback;
		} else {
			StringBuilder stringBuilder = new StringBuilder();
			for (int i = 0; i < size; i++) {
				String val = list.get(i);
				if (null != val) {
					if (0 == i) {
						stringBuilder.append(val);
					} else {
						stringBuilder.append(", ").append(val);
					}
				}
			}
			return stringBuilder.toString();
		}
	}

	// Simulation mode
	private ArrayList<String> getSLTriggersChange(JSONObject data) {
		// Expects {"triggers":[{"name":...}]}. A bad element is logged and skipped, and the rest
		// are still read.
		ArrayList<String> res = new ArrayList<String>(0);
		JSONArray triggers = data.optJSONArray("triggers");
		if (null != triggers) {

			for (int i = 0; i < triggers.length(); i++) {
				try {
					JSONObject item = triggers.getJSONObject(i);
					String name = item.optString("name");
					res.add(name);
				} catch (Throwable t) {
					DYLogger.sendErrorLogMsg(t, "Simulation mode, Failed to extract data from triggers");
				}
			}
		}

		return res;
	}

	/**
	 * Reads cart.value.items[].productId. A missing level at any step yields an empty list.
	 */
	private ArrayList<String> getSLCartDataChange(JSONObject data) {
		ArrayList<String> res = new ArrayList<String>(0);
		JSONObject cart = data.optJSONObject("cart");
		if (null != cart) {
			JSONObject value = cart.optJSONObject("value");
			if (null != value) {
				JSONArray itemsArray = value.optJSONArray("items");
				if (null != itemsArray) {
					for (int i = 0; i < itemsArray.length(); i++) {
						try {
							JSONObject item = itemsArray.getJSONObject(i);
							String id = item.optString("productId");
							res.add(id);
						} catch (Throwable t) {
							DYLogger.sendErrorLogMsg(t, "Simulation mode, Failed to extract data from cart");
						}
					}
				}
			}
		}
		return res;
	}

	/**
	 * Flattens recentCategories.value.catContextes[].categories[] into one list. One try covers
	 * both loops, so the first exception stops extraction but keeps the names collected so far.
	 */
	private ArrayList<String> getSLCategoriesChange(JSONObject data) {
		JSONObject recentCategories = data.optJSONObject("recentCategories");
		ArrayList<String> res = new ArrayList<String>(0);
		JSONObject value;
		JSONArray catContextes;
		int i = 0;
		if (null != recentCategories) {
			value = recentCategories.optJSONObject("value");
			if (null != value) {
				catContextes = value.optJSONArray("catContextes");
				try {
					if (null != catContextes) {
						if (catContextes.length() > 0) {
							for (int j = 0; j < catContextes.length(); j++) {
								JSONObject catHolder = catContextes.optJSONObject(j);
								if (null != catHolder) {
									JSONArray categories = catHolder.optJSONArray("categories");
									if (null != categories) {
										for (i = 0; i < categories.length(); i++) {
											String name = categories.getString(i);
											res.add(name);
										}
									}
								}
							}
						}
					}
				} catch (Throwable t) {
					DYLogger.sendErrorLogMsg(t, "Simulation mode, Failed to extract data from Categories");
				}
			}
		}

		return res;
	}

	/**
	 * Reads recentProducts.value.items[].productId, the same way the cart items are read.
	 */
	private ArrayList<String> getSLProductsChange(JSONObject data) {
		ArrayList<String> res = new ArrayList<String>(0);
		JSONObject recentProducts = data.optJSONObject("recentProducts");
		if (null != recentProducts) {
			JSONObject value = recentProducts.optJSONObject("value");
			if (null != value) {
				JSONArray itemsArray = value.optJSONArray("items");
				if (null != itemsArray) {
					for (int i = 0; i < itemsArray.length(); i++) {
						try {
							JSONObject item = itemsArray.getJSONObject(i);
							String id = item.optString("productId");
							res.add(id);
						} catch (Throwable t) {
							DYLogger.sendErrorLogMsg(t, "Simulation mode, Failed to extract data from Products");
						}
					}
				}
			}
		}

		return res;
	}

	/**
	 * Clears both fields, so repeated calls are no-ops and a later start builds a fresh timer and
	 * queue.
	 */
	private void cancelSimulationTimer() {
		if (null != mSimulationTimer) {
			mSimulationTimer.cancelTimer();
			mSimulationTimer = null;
		}
		if (null != mSimulationQueue) {
			mSimulationQueue.stop();
			mSimulationQueue = null;
		}
	}

	/**
	 * Polling stops before the panel removal is posted, so no new update targets the panel being
	 * removed.
	 */
	public void stop() {
		cancelSimulationTimer();
		removeCurrentPanel();
	}

	/**
	 * The panel is rebuilt on the new activity, and the timer restarts with a freshly computed
	 * URL. The sizes still come from the activity used in the constructor.
	 */
	public void handleActivity(WeakReference<Activity> latestActivity) {
		mWeakActivity = latestActivity;
		showSimulationPanel();
	}
}
