/*
 * Carries an activity lifecycle change: the new state and a weak reference to the activity, so a
 * queued event does not keep a finished activity from being collected.
 */
package com.weldevex.eventsdispatcher.msgs;

import android.app.Activity;

import com.weldevex.activity.callback.DYActivityCallBackListener.DYActivityLifeCycle;

import java.lang.ref.WeakReference;

public class DYActivityLifeCycleChangedMsg {

    /**
     * get() can return null once the activity has been collected.
     */
    private final WeakReference<Activity> mActivity;
    private final DYActivityLifeCycle mState;

    public DYActivityLifeCycleChangedMsg(WeakReference<Activity> activity, DYActivityLifeCycle state) {
        mActivity = activity;
        mState = state;
    }

    public WeakReference<Activity> getActivity() {
        return mActivity;
    }

    public DYActivityLifeCycle getState() {
        return mState;
    }
}
