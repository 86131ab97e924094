/*
 * Fills the implementation helper's activity log with validated events and shows a detail panel
 * for a tapped row. validateEvents asks the network helper for results, keeps the rows marked to
 * be shown and posts them to mMainHandler. Each change notification there re-sorts the rows newest
 * first and refreshes the counter button before the list redraws. getView inflates every row anew,
 * sizes it from the list height and its error count, and flags any unverified row. onItemClick
 * slides an expanded panel in from the right, then rebuilds the row as its header and shows a
 * per-type JSON description.
 */
package com.weldevex.ui.implhelper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.dyapi.DYApiResults.DYStringParamHandler;
import com.weldevex.dyapi.R;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.ui.DYUIUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYActivityLogAdapter extends DYImplBaseAdapter implements AdapterView.OnItemClickListener
{
    /**
     * Becomes true the first time getView renders an unverified row and is never reset here.
     */
    private boolean mErrorFound;

    /**
     * The counter button is held weakly; notifyDataSetChanged skips the label once the button has
     * been collected.
     */
    DYActivityLogAdapter(Context context, DYImplHelperNetwork networkHelper, Button viewToUpdate)
    {
        super(context, R.layout.dy_activity_log_row, new ArrayList<DYRowData>(), networkHelper);
        mViewToUpdate = new WeakReference<>(viewToUpdate);
    }

    /**
     * The response is read as a JSON array of event objects. A response that fails to parse, or
     * any error while building rows, is logged as a warning and adds nothing.
     */
    void validateEvents(JSONObject data)
    {
        mNetworkHelper.getData(data, DY_CALL_TYPE.VALIDATE_EVENTS_CALL, new DYStringParamHandler()
        {
            @Override
            public void onEnd(String response)
            {
                try
                {
                    JSONArray data = new JSONArray(response);
                    processValidateEventsCall(data);
                }
                catch (Exception e)
                {
                    DYLogger.w("validateEvents crashed: " + e.toString());
                }
            }
        });
    }

    /**
     * Rows whose getShow is false are dropped. A JSONException from any element aborts the whole
     * batch, so nothing from that response is added.
     */
    private void processValidateEventsCall(JSONArray data) throws JSONException
    {
        ArrayList<DYRowData> itemsToAdd = new ArrayList<DYRowData>();
        for (int i = 0; i < data.length(); i++)
        {
            DYRowData rowData = new DYRowData(data.getJSONObject(i));
            if (rowData.getShow())
            {
                itemsToAdd.add(rowData);
            }
        }

        updateListView(itemsToAdd);
    }

    /**
     * A null list is ignored. The addition is posted to mMainHandler, the same handler that runs
     * the sorting in notifyDataSetChanged.
     */
    void updateListView(final ArrayList<DYRowData> itemsToAdd)
    {
        if (itemsToAdd != null)
        {
            mMainHandler.post(new DYRunnable("updateListView")
            {
                @Override
                public void onRun()
                {
                    addAll(itemsToAdd);
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Slides the view horizontally to x over 500 ms. The end action, when given, runs after the
     * animation, which lets the back button remove the panel only once it is off screen.
     */
    private void animateExpandedView(final LinearLayout newView, final int x, @Nullable Runnable endAction)
    {
        newView.animate().x(x);

        newView.animate().setDuration(500);

        if (endAction != null)
        {
            newView.animate().
                    withEndAction((endAction));
        }
        newView.animate().start();
    }


    /**
     * Returns the first row typed "Page View Event", or null. Once notifyDataSetChanged has sorted
     * newest first, this is the most recent page view.
     */
    DYRowData getLatestPV()
    {
        for (int i = 0; i < getCount(); i++)
        {
            DYRowData data = (DYRowData) getItem(i);
            if (data != null && data.getType().equals("Page View Event"))
            {
                return data;
            }
        }
        return null;
    }

    @Override
    public void notifyDataSetChanged()
    {
        mMainHandler.post(new DYRunnable("DYActivityLogAdapter")
        {
            @Override
            public void onRun()
            {
                // Turned off so that sort does not fire its own change notification, which would
                // re-enter this override and post another pass; the super call at the end sends
                // the single notification.
                setNotifyOnChange(false);
                sort(new Comparator<DYRowData>()
                {
                    @Override
                    public int compare(DYRowData lhs, DYRowData rhs)
                    {
                        return Long.valueOf(rhs.getTimeStamp()).compareTo(Long.valueOf(lhs.getTimeStamp()));
                    }
                });

                if (mViewToUpdate != null && mViewToUpdate.get() != null)
                {
                    String textToShow = "ACTIVITY LOG (" + getCount() + ")";
                    mViewToUpdate.get().setText(textToShow);
                }

                DYActivityLogAdapter.super.notifyDataSetChanged();
            }
        });
    }

    boolean getErrorFound()
    {
        return mErrorFound;
    }

    /**
     * convertView is ignored, so each call inflates a new row.
     */
    @NonNull
    @Override
    public View getView(int position, View convertView, final ViewGroup parent)
    {
        return getView(position, parent, false);
    }

    /**
     * Shared by the list rows and the expanded header. With a 1000-pixel parent and two errors,
     * addedHeight is 150 + 150 = 300. A collapsed row is then 1000 × 0.3 + 300 = 600 pixels. As a
     * header it is 1000 × 0.1 + 300 / 2 = 250 with weight 0, copy-on-tap text and hidden icons.
     */
    @SuppressWarnings("RedundantCast")
    private View getView(int position, final ViewGroup parent, boolean expanded)
    {
        final DYRowData dyRowData = (DYRowData) getItem(position);
        DYLogger.d("getting item: " + position + ", name: " + ((dyRowData != null) ? dyRowData.getName() : "null"));

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View baseView = inflater.inflate(R.layout.dy_activity_log_row, parent, false);

        TextView textViewName = (TextView) baseView.findViewById(R.id.event_name);
        textViewName.setText((dyRowData != null) ? dyRowData.getName() : "");

        TextView textViewType = (TextView) baseView.findViewById(R.id.event_type);
        if (dyRowData != null)
        {
            textViewType.setText(dyRowData.getType());
        }

        TextView textTimestamp = (TextView) baseView.findViewById(R.id.timestamp);
        // The stored string is parsed as epoch milliseconds and shown as hours and minutes in the
        // device's locale and time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
        if (dyRowData != null)
        {
            String dateString = formatter.format(new Date(Long.parseLong(dyRowData.getTimeStamp())));
            textTimestamp.setText((dateString));
        }

        ImageView imageView = (ImageView) baseView.findViewById(R.id.verifiedImage);
        final int verifiedImageID;
        if (dyRowData.getIsVerified())
        {
            verifiedImageID = R.drawable.verified;
        }
        else
        {
            verifiedImageID = R.drawable.error;
            mErrorFound = true;
        }
        final Drawable verifiedImageToSet;

        // Context.getDrawable exists from API 21; older versions use the deprecated Resources
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            verifiedImageToSet = mContext.getDrawable(verifiedImageID);
        }
        else
        {
            //noinspection deprecation
            verifiedImageToSet = mContext.getResources().getDrawable(verifiedImageID);
        }

        imageView.setImageDrawable(verifiedImageToSet);

        JSONArray errors = dyRowData.getValidationErrors();

        int addedHeight = 0;

        // Read once here so that each error adds 15% of it; a parent not yet laid out reports 0,
        // and then errors add no height.
        final int parentHeight = parent.getHeight();
        if (errors != null && errors.length() > 0)
        {
            LinearLayout errorsLayoutList = (LinearLayout) baseView.findViewById(R.id.dy_errors_layout_list);
            if (errorsLayoutList != null)
            {
                // The weight grows with the error count, so more errors claim a larger share of
                // the row.
                errorsLayoutList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1 * errors.length()));
                StringBuilder errorsText;
                errorsText = new StringBuilder();

                for (int i = 0; i < errors.length(); i++)
                {
                    errorsText.append(errors.optString(i)).append("\n");
                    addedHeight = (int) (addedHeight + parentHeight * 0.15d);
                }

                TextView errorsTextView = new TextView(mContext);
                errorsTextView.setTextColor(Color.parseColor("#ED6161"));
                errorsTextView.setTextSize(12);
                errorsTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                errorsTextView.setText(errorsText.toString());

                if (expanded)
                {
                    DYUIUtils.getInstance().addCopyActionToViews(errorsTextView);
                }
                errorsLayoutList.addView(errorsTextView);

                // Adds a small weighted spacer below the error text.
                View view = new View(mContext);
                view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.05f));
                errorsLayoutList.addView(view);
            }
        }

        // The tag carries the row's data to onItemClick, which reads it back from the clicked
        // view.
        baseView.setTag(dyRowData);

        if (!expanded)
        {
            AbsListView.LayoutParams params = (AbsListView.LayoutParams) baseView.getLayoutParams();
            params.height = (int) (parentHeight * 0.3d + addedHeight);
            baseView.setLayoutParams(params);
        }
        else
        {
            DYUIUtils.getInstance().addCopyActionToViews(textViewName);
            DYUIUtils.getInstance().addCopyActionToViews(textViewType);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) baseView.getLayoutParams();
            params.height = (int) (parentHeight * 0.1d + addedHeight / 2);
            params.weight = 0;
            baseView.setLayoutParams(params);

            baseView.findViewById(R.id.dy_verified_image).setVisibility(View.INVISIBLE);
            baseView.findViewById(R.id.dy_right_arrow_image).setVisibility(View.INVISIBLE);
            textViewName.setTextSize(16);
        }
        return baseView;
    }

    /**
     * The panel is added to the root view's visible tab, placed just past its right edge and
     * animated to x 0. The back button animates it back out and then removes it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, final long id)
    {
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        final DYRowData data = (DYRowData) view.getTag();

        final LinearLayout visibleTab = (LinearLayout) view.getRootView().findViewById(R.id.dy_impl_visible_tab);
        final LinearLayout expandedEventLayout = (LinearLayout) inflater.inflate(R.layout.dy_expanded_event_layout, visibleTab, false);

        ImageView back = (ImageView) expandedEventLayout.findViewById(R.id.dy_back_button);

        back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                animateExpandedView(expandedEventLayout, visibleTab.getWidth(), new DYRunnable("animateExpandedView")
                {
                    @Override
                    public void onRun()
                    {
                        expandedEventLayout.setVisibility(View.GONE);
                        visibleTab.removeView(expandedEventLayout);
                    }
                });
            }
        });
        expandedEventLayout.setX(visibleTab.getWidth());
        visibleTab.addView(expandedEventLayout);

        animateExpandedView(expandedEventLayout, 0, null);

        final LinearLayout topPartExpanded = (LinearLayout) expandedEventLayout.findViewById(R.id.dy_top_part_expanded);

        // The header and description are built on the first layout pass, when topPartExpanded has
        // a real height for getView to size from. The listener removes itself so this runs once.
        topPartExpanded.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                topPartExpanded.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                View header;

                header = getView(position, topPartExpanded, true);

                LinearLayout addHere = (LinearLayout) expandedEventLayout.findViewById(R.id.dy_expanded_layout);
                addHere.addView(header, 0);

                final TextView descriptionView = (TextView) expandedEventLayout.findViewById(R.id.dy_expanded_description_text_view);
                try
                {
                    JSONObject descriptionJSON;
                    switch (data.getType())
                    {
                        // "Valid" is true only when the row has no validation-error array at all.
                        case "Page View Event":
                            JSONObject params = new JSONObject();
                            params.putOpt("Unique ID", data.getOriginalEvent().optString("eventName"));
                            JSONObject ctxData = data.getOriginalEvent().optJSONObject("ctx");
                            if (ctxData != null && ctxData.length() > 0)
                            {
                                params.putOpt("Context Type", ctxData.optString("type"));
                                params.putOpt("Context Data", ctxData.optJSONArray("data"));
                            }
                            params.putOpt("Valid", data.getValidationErrors() == null);
                            descriptionJSON = params;
                            break;
                        case "SDK Init State":
                            descriptionJSON = new JSONObject();
                            descriptionJSON.putOpt("Description", (data.getOriginalEvent()).optString("stateDescription"));
                            break;
                        case "Recommendation Request":
                        case "Recommendation Response":
                            //duplicate the JSON object instead of editing the original one
                            JSONObject originalRecommendationJSONObject = new JSONObject((data.getOriginalEvent()).toString());
                            //remove redundant data
                            originalRecommendationJSONObject.remove("eventName");
                            originalRecommendationJSONObject.remove("timestamp");
                            descriptionJSON = originalRecommendationJSONObject;
                            break;
                        // Any other type shows its event properties; if those are null, the
                        // description is empty.
                        default:
                            descriptionJSON = data.getEventProps();
                            break;
                    }

                    // toString(2) indents with two spaces. A JSONException leaves the description
                    // unset while the header stays in place.
                    descriptionView.setMovementMethod(new ScrollingMovementMethod());
                    descriptionView.setText((descriptionJSON != null) ? descriptionJSON.toString(2) : "");

                    DYUIUtils.getInstance().addCopyActionToViews(descriptionView);
                }
                catch (JSONException ignored)
                {

                }
            }
        });
    }

    /**
     * Returns a new list of the rows in their current adapter order; changing the list leaves the
     * adapter unchanged.
     */
    ArrayList<DYRowData> getAllItems()
    {
        ArrayList<DYRowData> items = new ArrayList<>();
        for (int i = 0; i < getCount(); i++)
        {
            items.add((DYRowData) getItem(i));
        }
        return items;
    }
}
