/*
 * Application-wide lifecycle callback that turns activity events into
 * DY_ACTIVITY_LIFE_CYCLE_CHANGED messages on the engine's dispatcher. It keeps a set of the
 * identity hashes of live activities: creation and resume add one, and destruction removes it. The
 * last-removed message fires only when a removal empties the set. Activities travel in weak
 * references, so a queued message does not keep an activity alive.
 */
package com.weldevex.activity.callback;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.msgs.DYActivityLifeCycleChangedMsg;

import java.lang.ref.WeakReference;
import java.util.HashSet;

/**
 * Tells the handlers which activity is in front (ACTIVITY_RESUMED) and when the app's last
 * activity is destroyed (ALL_ACTIVITIES_REMOVED, carrying that activity). Callbacks come on the
 * main thread.
 */
public class DYActivityCallBackListener implements Application.ActivityLifecycleCallbacks {

    public enum DYActivityLifeCycle {
        ACTIVITY_RESUMED,
        ALL_ACTIVITIES_REMOVED
    }

    /**
     * Identities of the live activities. An activity created before this listener was
     * registered is counted from its first resume.
     */
    private final HashSet<Integer> mActivities = new HashSet<>();

    /**
     * Each message wraps the activity in a fresh WeakReference and goes straight to DYEngine's
     * dispatcher, with no filtering here.
     */
    private void send(Activity activity, DYActivityLifeCycle state) {
        DYEngine.getDispatcher().onEvent(new DYEventMsgHolder(DYEvents.DY_ACTIVITY_LIFE_CYCLE_CHANGED,
                new DYActivityLifeCycleChangedMsg(new WeakReference<>(activity), state)));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mActivities.add(System.identityHashCode(activity));
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Adding on resume counts activities created before registration. A repeat add for an
        // activity already counted changes nothing, since the set ignores duplicates.
        mActivities.add(System.identityHashCode(activity));
        send(activity, DYActivityLifeCycle.ACTIVITY_RESUMED);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // remove returns false for an activity that was never counted, so such an activity cannot
        // trigger the message. For example, with two live activities, destroying one leaves one in
        // the set and sends nothing; destroying the second empties the set and sends
        // ALL_ACTIVITIES_REMOVED.
        if (mActivities.remove(System.identityHashCode(activity)) && mActivities.isEmpty()) {
            send(activity, DYActivityLifeCycle.ALL_ACTIVITIES_REMOVED);
        }
    }

    // Starting, pausing, stopping and saving change nothing the handlers follow.
    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
