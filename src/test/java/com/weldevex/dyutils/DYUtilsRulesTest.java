/*
 * Covers two utility rules. A PausableExecutorService holds scheduled tasks until resume and then
 * runs them in the order they were scheduled. mergeJsonObjects keeps the keys of both objects, the
 * second object's value wins on a clash, and a null second object leaves the first's keys.
 */
package com.weldevex.dyutils;

import static org.junit.Assert.assertEquals;

import com.weldevex.dyutils.json.DYJsonHelper;
import com.weldevex.dyutils.threads.DYThreadFactory;
import com.weldevex.dyutils.threads.PausableExecutorService;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

public class DYUtilsRulesTest {

    @Test
    public void pausedTasksWaitForResumeAndRunInOrder() throws Exception {
        // One thread, with true as the last argument. The test expects this executor to hold tasks
        // until resume is called.
        PausableExecutorService executor = new PausableExecutorService(1, new DYThreadFactory("rules"), true);
        BlockingQueue<Integer> ran = new LinkedBlockingQueue<>();
        for (int i = 1; i <= 3; i++) {
            int task = i;
            executor.schedule(() -> ran.add(task));
        }
        // Waits 300 ms. Any task that ran while paused would show up here instead of null.
        assertEquals(null, ran.poll(300, TimeUnit.MILLISECONDS));
        executor.resume();
        executor.schedule(() -> ran.add(4));
        // Task 4 was scheduled after resume, yet it must still come after 1 to 3 on the single
        // thread.
        for (int i = 1; i <= 4; i++) {
            assertEquals(Integer.valueOf(i), ran.poll(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void mergeKeepsBothAndTheSecondWins() throws Exception {
        JSONObject merged = DYJsonHelper.mergeJsonObjects(new JSONObject("{\"a\":1,\"b\":1}"), new JSONObject("{\"b\":2,\"c\":2}"));
        assertEquals("{\"a\":1,\"b\":2,\"c\":2}", merged.toString());
        // A null second object gives back the first object's keys unchanged.
        assertEquals("{\"a\":1}", DYJsonHelper.mergeJsonObjects(new JSONObject("{\"a\":1}"), null).toString());
    }
}
