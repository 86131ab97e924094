/*
 * Fetches the current user's audience names and shows each one as a white text row, keeping a
 * button's label in step with the count. The constructor starts the fetch at once. The network
 * callback moves to the main thread and refills the list in one batch. It then calls the
 * overridden notifyDataSetChanged, which also posts to the main thread, relabels the button and
 * refreshes the list.
 */
package com.weldevex.ui.implhelper;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.weldevex.dyapi.DYApiResults.DYStringParamHandler;
import com.weldevex.dyapi.R;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.userdata.DYUserDataHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DYAudienceAdapter extends DYImplBaseAdapter
{
	/**
	 * The list starts empty, so getCount is zero until the response arrives. The button is held
	 * weakly so the adapter does not keep it alive.
	 */
	DYAudienceAdapter(Context context, DYImplHelperNetwork networkHelper, Button viewToUpdate)
	{
		super(context, R.layout.dy_audience_adapter_row, new ArrayList<String>(), networkHelper);
		mViewToUpdate = new WeakReference<>(viewToUpdate);
		getAudiences();
	}

	void getAudiences()
	{
		final JSONObject payload = DYUserDataHandler.getInnerUserData().toJson();
		// The whole inner user data is sent as the request, and the reply is read as a JSON array
		// of strings.
		mNetworkHelper.getData(payload, DY_CALL_TYPE.AUDIENCE_CALL, new DYStringParamHandler()
		{
			@Override
			public void onEnd(final String response)
			{
				mMainHandler.post(new DYRunnable("DYAudienceAdapter"){
					@Override
					public void onRun(){
						try
						{
							// With per-change notifications off, clear and each add do not each
							// post a refresh; a single notify follows the whole batch.
							DYAudienceAdapter.this.setNotifyOnChange(false);
							clear();
							// If the response is not a JSON array, the list stays cleared and the
							// notify in the catch shows it empty.
							JSONArray audiences = new JSONArray(response);
							for (int i = 0; i < audiences.length(); i++)
							{
								DYAudienceAdapter.this.add(audiences.getString(i));
							}
							DYAudienceAdapter.this.notifyDataSetChanged();
						}
						catch (Exception ignore)
						{
							// If parsing fails partway through the array, this still refreshes and
							// shows the entries added before the failure.
							DYAudienceAdapter.this.notifyDataSetChanged();
						}
					}
				});

			}

		});
	}

	public void notifyDataSetChanged(){
		mMainHandler.post(new DYRunnable("notifyDataSetChanged"){
			@Override
			public void onRun() {
				// The label is skipped if no button was given or it has been collected; for
				// example, three entries show Audiences (3).
				if(mViewToUpdate != null && mViewToUpdate.get() != null){
					String textToShow = "Audiences (" + getCount() + ")";
					mViewToUpdate.get().setText(textToShow);
				}
				// This runs after the label update, so the button and the list show the same
				// count.
				DYAudienceAdapter.super.notifyDataSetChanged();
			}
		});
	}


	@NonNull
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Always inflates a fresh row; convertView is not reused
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View baseView = inflater.inflate(R.layout.dy_audience_adapter_row, parent, false);

		TextView audienceName = (TextView) baseView.findViewById(R.id.audience_name);

		audienceName.setText((String) getItem(position));

		audienceName.setTextColor(Color.WHITE);



		return baseView;
	}

}
