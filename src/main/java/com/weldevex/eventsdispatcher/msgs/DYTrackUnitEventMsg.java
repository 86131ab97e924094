/*
 * Bundles a JSON array of names, an action value and a result callback into an HTTP message,
 * tagged with the track-unit message type; the values are set once in the constructor and only
 * read back.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.dyapi.DYApiResults.DYTrackResult;
import com.weldevex.dyconstants.DYunitAction;
import com.weldevex.http.messages.DYHttpBaseMsg;

import org.json.JSONArray;

/**
 * Track unit event message
 */
public class DYTrackUnitEventMsg extends DYHttpBaseMsg implements DYEventBaseMsgItf {
// ------------------------------------------->> Members <<----------------------------------------------------

    private final JSONArray mNames;
    private final DYunitAction mAction;

// ------------------------------------------->> Ctors <<------------------------------------------------------

    public DYTrackUnitEventMsg(JSONArray names, DYunitAction action, DYTrackResult completionHandler) {
        mNames = names;
        mAction = action;
        // The callback field is not declared in this class, so it is inherited from the base
        // message.
        mCompletionHandler = completionHandler;
    }

// ------------------------------------------->> Getters and Setters <<---------------------------------------

    public JSONArray getNames() {
        // Returns the array that was passed in, not a copy, so later changes to it by any holder
        // are visible here.
        return mNames;
    }

    public DYunitAction getAction() {
        return mAction;
    }

    // ------------------------------------------->> Overrides <<------------------------------------------------------
    @Override
    public DYHttpMsgType getMsgType() {
        // Fixed for every instance, whatever names or action it carries.
        return DYHttpMsgType.MSG_TRACK_UNIT;
    }

    // HTTP method code used for this message
    @Override
    public int getHTTPMethod() {
        return 1;
    }
}
