package com.weldevex;

import static org.junit.Assert.fail;

import android.view.View;
import android.os.Handler;
import android.os.Looper;

import com.weldevex.dyapi.DYApi;
import com.weldevex.listener.itf.DYListenerItf;
import com.weldevex.state.DYExperimentsState;
import com.weldevex.stubs.StandInBackend;
import com.weldevex.userdata.DYUserDataHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared by the tests: the stand-in backend, started once per test JVM (each test class runs in a JVM of its
 * own, so the SDK's static engine starts fresh in each), the SDK's start, and waiting for what its threads do.
 */
public final class DYTestSupport {

    private DYTestSupport() {
    }

    public static StandInBackend backend() {
        return StandInBackend.start();
    }

    /** Starts the SDK from DYApi with the secret and returns the experiments state it reports. */
    public static DYExperimentsState initialize(String secret) throws InterruptedException {
        backend();
        BlockingQueue<DYExperimentsState> states = new LinkedBlockingQueue<>();
        DYApi.getInstance().setContextAndInitialize(RuntimeEnvironment.getApplication(), secret, states::add);
        return states.poll(60, TimeUnit.SECONDS);
    }

    public static String userId() {
        return DYUserDataHandler.getInnerUserData().getUserID();
    }

    /** The events of every events batch the stand-in kept from this user, oldest first. */
    public static List<JSONObject> keptEvents() {
        List<JSONObject> res = new ArrayList<>();
        for (JSONObject body : backend().getKept("/services/events", userId())) {
            JSONArray events = body.optJSONArray("events");
            for (int i = 0; events != null && i < events.length(); i++) {
                res.add(events.optJSONObject(i));
            }
        }
        return res;
    }

    /** Waits up to 30 seconds for the condition. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Sets a listener on DYApi and returns the experiments states it is told, in order. */
    public static BlockingQueue<DYExperimentsState> statesHeard() {
        BlockingQueue<DYExperimentsState> heard = new LinkedBlockingQueue<>();
        listenForStates(heard::add);
        return heard;
    }

    /** Sets a listener on DYApi that hands each experiments state it is told to the consumer. */
    public static void listenForStates(Consumer<DYExperimentsState> consumer) {
        DYApi.getInstance().setListener(new DYListenerItf() {
            @Override
            public void experimentsReadyWithState(DYExperimentsState state) {
                consumer.accept(state);
            }

            @Override
            public void onSmartObjectLoadResult(String smartObjId, String data, View originalView) {
            }

            @Override
            public void onSmartActionReturned(String smartActionId, JSONObject data) {
            }
        });
    }

    /** Whether the script counts the user in the audience (DYApi.getUserAudiences). */
    public static boolean inAudience(String audienceId) {
        JSONArray audiences = DYApi.getInstance().getUserAudiences();
        return audiences != null && audiences.toString().contains('"' + audienceId + '"');
    }

    /** The smart object and smart action events (impressions, clicks, ...) the user's batches brought the stand-in. */
    public static List<JSONObject> smartEvents() {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject batch : backend().getKept("/services/logVariation", userId())) {
            JSONArray array = batch.optJSONArray("events");
            for (int i = 0; array != null && i < array.length(); i++) {
                events.add(array.optJSONObject(i));
            }
        }
        return events;
    }

    /** Runs the task on the main looper's thread (views are made and touched there) and waits for it. */
    public static void onMain(Runnable task) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        });
        if (!done.await(30, TimeUnit.SECONDS)) {
            fail("the main looper did not run the task");
        }
    }
}
