/*
 * Result of loading one smart object, fixed at construction: the id, the loaded content, the view
 * it belongs to and the callback from the original load request.
 */
package com.weldevex.eventsdispatcher.msgs;

import android.view.View;

import com.weldevex.dyapi.DYApiResults.DYLoadSmartObjectResult;

/**
 * A smart object that finished loading: its HTML or fallback URL (null when empty) and its view.
 */
public class DYSmartObjFinishLoadingMsg {

    private final String mSmartObjId;
    /**
     * This one field holds either HTML or a fallback URL, and nothing here marks which.
     */
    private final String mData;
    private final View mView;
    private final DYLoadSmartObjectResult mCompletionHandler;

    public DYSmartObjFinishLoadingMsg(String smartObjId, String data, View view,
                                      DYLoadSmartObjectResult completionHandler) {
        mSmartObjId = smartObjId;
        mData = data;
        mView = view;
        mCompletionHandler = completionHandler;
    }

    public String getSmartObjId() {
        return mSmartObjId;
    }

    public String getData() {
        return mData;
    }

    public View getView() {
        return mView;
    }

    public DYLoadSmartObjectResult getCompletionHandler() {
        return mCompletionHandler;
    }
}
