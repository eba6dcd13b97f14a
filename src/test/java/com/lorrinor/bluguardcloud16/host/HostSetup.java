package com.lorrinor.bluguardcloud16.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import com.lorrinor.bluguardcloud16.core.BluguardProtocol;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * ShadowActivity.getParent() returns a shadow field, not the real mParent that a TabActivity
 * sets on its tabs: this hands the real parent on to the shadow as each activity is created.
 */
public class HostSetup {
    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                Activity parent = ReflectionHelpers.getField(activity, "mParent");
                if (parent != null) shadowOf(activity).setParent(parent);
            }
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    /** Runs the main looper's tasks until the condition holds, for 30 seconds at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            // One task at a time, so that the condition is seen as soon as it holds.
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /**
     * Cancels the protocol's connection and waits until its reader has ended: AsyncTask runs one
     * task at a time, so a reader left running would keep the next test's connection from starting.
     * The panel is closed too.
     */
    public static void endConnection(AutoCloseable panel) throws Exception {
        BluguardProtocol protocol = ReflectionHelpers.getStaticField(BluguardProtocol.class, "instance");
        if (protocol != null) protocol.disconnect();
        if (panel != null) panel.close();
        CountDownLatch ended = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(ended::countDown);
        if (!ended.await(20, TimeUnit.SECONDS)) throw new AssertionError("connection still reading");
        shadowOf(Looper.getMainLooper()).idle();
    }
}
