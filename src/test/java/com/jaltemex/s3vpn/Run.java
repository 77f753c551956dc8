package com.jaltemex.s3vpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import stubs.phone.ShadowVpnBuilder;

import java.util.function.BooleanSupplier;

/** What the runs share: a fresh process, waiting on the main looper, and the main screen. */
final class Run {
    private Run() {
    }

    /** A new process starts without the singletons of the one before, on a phone with no VPN yet. */
    static void freshProcess() {
        ReflectionHelpers.setStaticField(SettingPreferences.class, "sInstance", null);
        ReflectionHelpers.setStaticField(MyDatabaseHelper.class, "sInstance", null);
        ShadowVpnBuilder.established = null;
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

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** MainActivity once it has stored the main tunnel that the account service named. */
    static MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities();
        await(() -> SettingPreferences.getInstance(main).getMain_tunnel_port() == 80, 5000);
        return main;
    }

    /** Types the sign-in and presses the button. */
    static void connect(MainActivity main, String user, String password, String pin) {
        ((TextView) main.findViewById(R.id.editUserId)).setText(user);
        ((TextView) main.findViewById(R.id.editPassword)).setText(password);
        ((TextView) main.findViewById(R.id.edit_pin)).setText(pin);
        main.findViewById(R.id.btnConnect).performClick();
    }
}
