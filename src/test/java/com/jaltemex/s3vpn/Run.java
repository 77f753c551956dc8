package com.jaltemex.s3vpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** What every run needs: a fresh process's singletons, and waiting on the main looper. */
final class Run {
    private Run() {
    }

    /** A new process starts without the singletons of the one before. */
    static void freshProcess() {
        ReflectionHelpers.setStaticField(SettingPreferences.class, "sInstance", null);
        ReflectionHelpers.setStaticField(MyDatabaseHelper.class, "sInstance", null);
    }

    /** Runs the main looper until the condition holds; fails after timeoutMillis. */
    static void await(BooleanSupplier condition, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
