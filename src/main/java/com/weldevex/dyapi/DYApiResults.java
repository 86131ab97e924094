/*
 * Callback interfaces an app hands to DYApi. The four result callbacks extend the empty marker
 * DYCompletionHandler, while DYStringParamHandler does not.
 */
package com.weldevex.dyapi;

import android.view.View;

import com.weldevex.state.DYExperimentsState;

import org.json.JSONArray;

/**
 * The callbacks an app hands to the API.
 */
public class DYApiResults {

    /** Base of the result callbacks a queued message carries. */
    public interface DYCompletionHandler {
    }

    /** The experiments' state once the SDK has started with the secret. */
    public interface DYSetSecretResult extends DYCompletionHandler {
        void sendResult(DYExperimentsState state);
    }

    /** The event name or page id once it has been tracked. */
    public interface DYTrackResult extends DYCompletionHandler {
        void sendResult(String name);
    }

    public interface DYLoadSmartObjectResult extends DYCompletionHandler {
        /**
         * Gets the smart object id, its data as a string and the view it was loaded into.
         */
        void sendResult(String smartObjectId, String data, View view);
    }

    public interface DYEvaluatorSet extends DYCompletionHandler {
        /**
         * Gets back the evaluator id, its parameters and whether they carry over to the next
         * session, in the order DYApi.setEvaluator takes them.
         */
        void sendResult(String evaluatorId, JSONArray params, boolean saveBetweenSessions);
    }

    public interface DYStringParamHandler {
        void onEnd(String result);
    }
}
