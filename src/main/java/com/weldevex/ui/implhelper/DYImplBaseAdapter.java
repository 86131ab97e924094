/*
 * Base ArrayAdapter holding shared state: a main-looper handler for posting UI work, the network
 * helper, the context and an optional weak button.
 */
package com.weldevex.ui.implhelper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.Button;

import java.lang.ref.WeakReference;
import java.util.List;

public class DYImplBaseAdapter extends ArrayAdapter {
    Handler mMainHandler = new Handler(Looper.getMainLooper());
    DYImplHelperNetwork mNetworkHelper;
    protected Context mContext;
    /**
     * Left null here; readers must check both the reference and its target before use.
     */
    WeakReference<Button> mViewToUpdate;

    DYImplBaseAdapter(Context context, int uiId, List objects, DYImplHelperNetwork networkHelper) {
        super(context, uiId, objects);
        this.mNetworkHelper = networkHelper;
        this.mContext = context;
    }
}
