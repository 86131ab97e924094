/*
 * Immutable request carrying an evaluator's id, its values as a JSON array, whether to keep them
 * between sessions, and the callback to tell once they are set.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.dyapi.DYApiResults.DYEvaluatorSet;

import org.json.JSONArray;

/**
 * Sets an evaluator's values for the script; saved ones last between sessions.
 */
public class DYSetEvaluatorMsg {

    private final String mEvaluatorID;
    private final JSONArray mParams;
    private final boolean mSaveBetweenSessions;
    /**
     * Stored as given; the handler of this message reads it to report back.
     */
    private final DYEvaluatorSet mCompletionHandler;

    public DYSetEvaluatorMsg(String evaluatorID, JSONArray params, boolean saveBetweenSessions,
                             DYEvaluatorSet completionHandler) {
        mEvaluatorID = evaluatorID;
        mParams = params;
        mSaveBetweenSessions = saveBetweenSessions;
        mCompletionHandler = completionHandler;
    }

    public String getEvaluatorID() {
        return mEvaluatorID;
    }

    public JSONArray getParams() {
        return mParams;
    }

    public boolean getSaveBetweenSessions() {
        return mSaveBetweenSessions;
    }

    public DYEvaluatorSet getCompletionHandler() {
        return mCompletionHandler;
    }
}
