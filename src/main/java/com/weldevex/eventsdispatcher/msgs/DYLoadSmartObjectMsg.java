/*
 * Immutable event payload with everything needed to load one smart object into a view: its id, the
 * target view, the fallback URL and the caller's completion callback, all fixed at construction.
 */
package com.weldevex.eventsdispatcher.msgs;

import android.view.View;

import com.weldevex.dyapi.DYApiResults.DYLoadSmartObjectResult;

/**
 * The app's request to fill a view with a smart object; the fallback URL is used when there is no
 * content for it.
 */
public class DYLoadSmartObjectMsg {

    private final String mSmartObjId;
    private final View mView;
    private final String mFallBack;
    /**
     * Stored as given; whoever handles this message reads it back through getCompletionHandler.
     */
    private final DYLoadSmartObjectResult mCompletionHandler;

    public DYLoadSmartObjectMsg(String smartObjId, View view, String fallBack,
                                DYLoadSmartObjectResult completionHandler) {
        mSmartObjId = smartObjId;
        mView = view;
        mFallBack = fallBack;
        mCompletionHandler = completionHandler;
    }

    public String getSmartObjId() {
        return mSmartObjId;
    }

    public View getView() {
        return mView;
    }

    public String getFallBack() {
        return mFallBack;
    }

    public DYLoadSmartObjectResult getCompletionHandler() {
        return mCompletionHandler;
    }
}
