package com.weldevex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.weldevex.dyapi.DYApi;
import com.weldevex.state.DYExperimentsState;
import com.weldevex.stubs.StandInBackend;
import com.weldevex.userdata.DYUserDataHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSensor;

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

    /** Gives the device an accelerometer; call it before initialize, since the SDK listens from its start. */
    public static void addAccelerometer() {
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /** Shakes the device as a person does to start dev mode: three strong moves, 400 ms apart. */
    public static void shake() throws InterruptedException {
        Sensor accelerometer = sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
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

    /** Runs the code on the main looper, where views are touched, and returns what it gives. */
    public static <T> T onMain(Supplier<T> code) {
        AtomicReference<T> result = new AtomicReference<>();
        ShadowInstrumentation.getInstrumentation().runOnMainSync(() -> result.set(code.get()));
        return result.get();
    }

    /** Every view the activity's window holds now, read on the main looper. */
    public static List<View> views(Activity activity) {
        return onMain(() -> {
            List<View> views = new ArrayList<>(List.of(activity.getWindow().getDecorView()));
            for (int i = 0; i < views.size(); i++) {
                for (int c = 0; views.get(i) instanceof ViewGroup && c < ((ViewGroup) views.get(i)).getChildCount(); c++) {
                    views.add(((ViewGroup) views.get(i)).getChildAt(c));
                }
            }
            return views;
        });
    }
}
