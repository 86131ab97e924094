/*
 * Test helpers built on Robolectric: they start the SDK, read back from StandInBackend what it
 * sent, and wait for results that its threads produce later. Waiting takes two forms: waitFor
 * polls a condition, while onMain posts work to the main looper and blocks until it has run.
 * Listener helpers turn the SDK's callbacks into queues or maps the test can read from its own
 * thread. Sensor, activity and view helpers drive the Robolectric device.
 */
package com.weldevex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.weldevex.dyapi.DYApi;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.msgs.DYServerResponseEventMsg;
import com.weldevex.http.DYHttpResponse;
import com.weldevex.http.messages.DYHttpBaseMsg;
import com.weldevex.http.volley.NetworkResponse;
import com.weldevex.listener.itf.DYListenerItf;
import com.weldevex.state.DYExperimentsState;
import com.weldevex.stubs.StandInBackend;
import com.weldevex.userdata.DYUserDataHandler;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared by the tests: the stand-in backend, started once per test JVM (each test class runs in a JVM of its
 * own, so the SDK's static engine starts fresh in each), the SDK's start, and waiting for what its threads do.
 */
public final class DYTestSupport {

    private DYTestSupport() {
    }

    /**
     * Every helper that talks to the backend calls this first, so a test need not start it itself.
     */
    public static StandInBackend backend() {
        return StandInBackend.start();
    }

    /** Starts the SDK from DYApi with the secret and returns the experiments state it reports. */
    public static DYExperimentsState initialize(String secret) throws InterruptedException {
        backend();
        // An unbounded queue, so the start handler's add never blocks the SDK's thread.
        BlockingQueue<DYExperimentsState> states = new LinkedBlockingQueue<>();
        DYApi.getInstance().setContextAndInitialize(RuntimeEnvironment.getApplication(), secret, states::add);
        // Returns null if no state comes within 60 seconds, which callers then catch with
        // assertEquals or assertNotNull.
        return states.poll(60, TimeUnit.SECONDS);
    }

    public static String userId() {
        // Needs a DYUserDataHandler to exist; before the SDK's start getInnerUserData is null and
        // this throws NullPointerException.
        return DYUserDataHandler.getInnerUserData().getUserID();
    }

    /** Waits up to 30 seconds for the condition. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // A wall-clock deadline checked between polls every 50 ms; fail throws AssertionError,
        // which ends the loop, so a condition that turns true after 1.2 s is polled about 25
        // times.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** The events the SDK sent to the stand-in's path for this user, oldest first. */
    public static List<JSONObject> keptEvents(String path) {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject body : backend().getKept(path, userId())) {
            // Bodies without an "events" array add nothing; batches are flattened in order, so
            // bodies of 2 and 3 events give 5.
            JSONArray batch = body.optJSONArray("events");
            for (int i = 0; batch != null && i < batch.length(); i++) {
                events.add(batch.optJSONObject(i));
            }
        }
        return events;
    }

    /** How many smart object / action events of this type ("imp", "c") for this experiment the SDK sent. */
    public static long tracked(String type, String expId) {
        // Counts across every batch sent to /services/logVariation, matching both the event's
        // "type" and its "exp" fields.
        return keptEvents("/services/logVariation").stream()
                .filter(e -> type.equals(e.optString("type")) && expId.equals(e.optString("exp"))).count();
    }

    /** Whether the script counts the user in the audience (DYApi.getUserAudiences). */
    public static boolean inAudience(String audienceId) {
        JSONArray audiences = DYApi.getInstance().getUserAudiences();
        // Searches the JSON text for the quoted id, so "aud_1" does not match "aud_10"; a null
        // list before the script answers gives false.
        return audiences != null && audiences.toString().contains('"' + audienceId + '"');
    }

    /** Sets a listener on DYApi and returns the experiments states it is told, in order. */
    public static BlockingQueue<DYExperimentsState> statesHeard() {
        BlockingQueue<DYExperimentsState> heard = new LinkedBlockingQueue<>();
        listenForStates(heard::add);
        return heard;
    }

    /** Sets a listener on DYApi that hands each experiments state it is told to the consumer. */
    public static void listenForStates(Consumer<DYExperimentsState> consumer) {
        // The two other callbacks are left empty; only experiment states are passed on.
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

    /** Sets a listener on DYApi that keeps the data of each smart action returned, by its id. */
    public static Map<String, JSONObject> smartActionsReturned() {
        // A concurrent map because the SDK's thread writes while the test thread reads; a second
        // result for the same id replaces the first.
        Map<String, JSONObject> returned = new ConcurrentHashMap<>();
        DYApi.getInstance().setListener(new DYListenerItf() {
            @Override
            public void experimentsReadyWithState(DYExperimentsState state) {
            }

            @Override
            public void onSmartObjectLoadResult(String smartObjId, String data, View originalView) {
            }

            @Override
            public void onSmartActionReturned(String smartActionId, JSONObject data) {
                returned.put(smartActionId, data);
            }
        });
        return returned;
    }

    /** Runs the call on the main looper's thread and returns its result. */
    public static <T> T onMain(Callable<T> call) {
        // Holds either the call's value or the Throwable it raised, which the waiting thread tells
        // apart with instanceof.
        AtomicReference<Object> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // Must not be called from the main thread itself: the posted call could only run after
        // this method returned, so it would time out.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                result.set(call.call());
            } catch (Throwable t) {
                result.set(t);
            }
            done.countDown();
        });
        try {
            // A timeout leaves result null, so the AssertionError then has no cause; a thrown
            // Throwable becomes its cause.
            if (!done.await(30, TimeUnit.SECONDS) || result.get() instanceof Throwable) {
                throw new AssertionError("failed on the main thread", (Throwable) result.get());
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        @SuppressWarnings("unchecked") T res = (T) result.get();
        return res;
    }

    /** Runs the task on the main looper's thread and waits for it. */
    public static void onMain(Runnable task) {
        onMain(() -> {
            task.run();
            return null;
        });
    }

    /** The children of the group that are visible now, read on the main thread. */
    public static List<View> shownViews(ViewGroup group) {
        // Read on the main thread, the thread that owns and changes the views.
        return onMain(() -> {
            List<View> shown = new ArrayList<>();
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
                    shown.add(group.getChildAt(i));
                }
            }
            return shown;
        });
    }

    /** Gives the device an accelerometer; call it before initialize, since the SDK listens from its start. */
    public static void addAccelerometer() {
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /** Shakes the device as a person does to start dev mode: three strong moves, 400 ms apart. */
    public static void shake() throws InterruptedException {
        Sensor accelerometer = sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Sleeping before each event lets the elapsedRealtimeNanos timestamps move apart, so the
        // three readings carry distinct times, about 1.2 s of waiting in all.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(400);
            shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setTimestamp(SystemClock.elapsedRealtimeNanos()).setValues(new float[]{30, 0, 9.8f}).build());
        }
    }

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** Brings a new activity to the front (created, started, resumed) on the main looper. */
    public static Activity resumeActivity() {
        return onMain(() -> Robolectric.buildActivity(Activity.class).setup().get());
    }

    /** Every view the activity's window holds now, read on the main looper. */
    public static List<View> views(Activity activity) {
        return onMain(() -> {
            List<View> views = new ArrayList<>(List.of(activity.getWindow().getDecorView()));
            // The list grows while the index walks it, giving a breadth-first walk: a decor view
            // with two children, each with one child, yields 5 views.
            for (int i = 0; i < views.size(); i++) {
                for (int c = 0; views.get(i) instanceof ViewGroup && c < ((ViewGroup) views.get(i)).getChildCount(); c++) {
                    views.add(((ViewGroup) views.get(i)).getChildAt(c));
                }
            }
            return views;
        });
    }

    /** For a handler made without the SDK's start: the context the engine would hold. */
    public static void engineContext() {
        // Writes DYEngine's private static sContext by reflection, as a WeakReference to the
        // application; the field name must match DYEngine's.
        ReflectionHelpers.setStaticField(DYEngine.class, "sContext", new WeakReference<>(RuntimeEnvironment.getApplication()));
    }

    public static DYHttpResponse response(DYHttpBaseMsg msg, int status, String body, Map<String, String> headers) {
        // The body is encoded as UTF-8 bytes; the other arguments are fixed for every response
        // these helpers make.
        return new DYHttpResponse(new NetworkResponse(status, body.getBytes(StandardCharsets.UTF_8), headers, false, 5), msg, 10);
    }

    /** What DYMsgProcessor hands the dispatcher when the answer comes back. */
    public static DYEventMsgHolder responseEvent(DYHttpBaseMsg msg, int status, String body, Map<String, String> headers) {
        // Carries the response as a DY_ON_SERVER_RESPONSE event, the shape
        // DYUserDataHandler.onEvent reads through getDYServerResponseEventMsg.
        return new DYEventMsgHolder(DYEvents.DY_ON_SERVER_RESPONSE, new DYServerResponseEventMsg(response(msg, status, body, headers)));
    }
}
