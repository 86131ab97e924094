/*
 * Recommendation response for one widget, paired with the request it answers. mTimeCreated is
 * stamped with the wall-clock time when the object is built, so its age can later be measured
 * against System.currentTimeMillis.
 */
package com.weldevex.eventsdispatcher.msgs;

import java.io.Serializable;

import org.json.JSONArray;

/**
 * The recommended slots of one widget (null when there are none) and the request they answer.
 */
public class DYRCOMResponseMsg implements Serializable {

    private final JSONArray mSlots;
    private final DYGetRecommendationMsg mRcomMsg;
    private final long mTimeCreated = System.currentTimeMillis();

    public DYRCOMResponseMsg(JSONArray slots, DYGetRecommendationMsg rcomMsg) {
        mSlots = slots;
        mRcomMsg = rcomMsg;
    }

    public JSONArray getSlots() {
        return mSlots;
    }

    public DYGetRecommendationMsg getRcomMsg() {
        return mRcomMsg;
    }

    public long getTimeCreated() {
        return mTimeCreated;
    }
}
