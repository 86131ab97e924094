/*
 * Creates named threads for executors, numbering them in creation order with a counter per
 * factory. newThread is synchronized, so two threads never get the same number.
 */
package com.weldevex.dyutils.threads;

import android.os.Build;

import com.weldevex.dylogger.DYLogger;

import java.util.concurrent.ThreadFactory;

public class DYThreadFactory implements ThreadFactory {
    private int mCounter = 0;
    private String mName = "";

    public DYThreadFactory(String name)
    {
        mName = name;
    }

    @Override
    public synchronized Thread newThread(Runnable r) {

        Thread thread = null;

        // Only "DYJSHandler" threads below API 21 get an explicit stack size; all others keep the
        // platform default.
        if (mName.equals("DYJSHandler") && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            // 64 * 1024 = 65536 bytes. The Thread constructor treats the requested stack size only
            // as a hint to the VM.
            long stackSize = 64*1024;  //set stack size to 64 kb

            DYLogger.d("Setting stack size to ", stackSize, "bytes");

            // Each such thread gets its own new group, made as a child of the calling thread's
            // group.
            ThreadGroup group = new ThreadGroup("threadGroup");
            // Both branches share mCounter, so names run "DYJSHandler-0", "DYJSHandler-1", and so
            // on.
            thread = new Thread(group, r, mName + "-" + mCounter++, stackSize);
        } else {
            // Uses the platform's default stack size and the caller's thread group. The daemon
            // flag and priority are inherited from the thread that calls newThread.
            thread = new Thread(r, mName + "-" + mCounter++);
        }


        return thread;
    }
}
