/*
 * Checks SettingPreferences under Robolectric: the parsers and clear methods that manage sign-in,
 * tunnel and server settings in the "userDetails" shared preferences file. Each test resets
 * process state and then fetches the shared instance. It compares what that cached instance
 * returns with what is on disk, reading the disk either directly through stored() or through a
 * newly built SettingPreferences. The last test switches Robolectric's active network off to drive
 * the connectivity check.
 */
package com.jaltemex.s3vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class SettingPreferencesTest {
    /**
     * A complete status 1 sign-in answer; tests delete a single field from it to make an
     * incomplete answer.
     */
    private static final String SIGNED_IN = "{\"status\":1,\"expiry_date\":\"2099-12-31\",\"tunnel_ip\":\"127.0.0.2\","
            + "\"server_id\":\"3\",\"country\":\"Japan\",\"country_code\":\"JP\",\"server_number\":\"2\","
            + "\"tunnel_name\":\"Japan 3\",\"protocol\":1,\"tunnel_port\":4000,\"http_host\":\"vpn.example\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    private SettingPreferences preferences;

    @Before
    public void freshProcess() {
        // The reset runs before getInstance, so the instance this test works on is fetched after
        // the reset.
        Run.freshProcess();
        preferences = SettingPreferences.getInstance(app);
    }

    /**
     * Opens the same file directly and bypasses the instance's cache, so assertions see only what
     * was written.
     */
    private SharedPreferences stored() {
        return app.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
    }

    @Test
    public void parseFromJsonStoresTheTunnelOnlyForAWholeStatusOneAnswer() {
        // A null answer gives 8. Text that is not JSON, JSON with no status, and a status 1 answer
        // that lacks tunnel_port all give 9.
        assertEquals(8, preferences.parseFromJson(null));
        assertEquals(9, preferences.parseFromJson("not json"));
        assertEquals(9, preferences.parseFromJson("{\"tunnel_ip\":\"127.0.0.2\"}"));
        assertEquals(9, preferences.parseFromJson(SIGNED_IN.replace(",\"tunnel_port\":4000", "")));
        // The rejected answers leave no partial tunnel: no tunnel_ip key is written, and the port
        // still reads as its default of 80.
        assertFalse(stored().contains("tunnel_ip"));
        assertEquals(80, preferences.gettunnel_port());
        // Statuses 2 to 7 come back unchanged.
        for (int status = 2; status <= 7; status++) {
            assertEquals(status, preferences.parseFromJson("{\"status\":" + status + "}"));
        }
        // An unknown status returns 0 but is still stored; the read passes default 1 and gets 42.
        assertEquals(0, preferences.parseFromJson("{\"status\":42}"));
        assertEquals(42, stored().getInt("status", 1));

        assertEquals(1, preferences.parseFromJson(SIGNED_IN));
        // A second instance reads back from the file, so every field must have been written and
        // not only cached.
        SettingPreferences reread = new SettingPreferences(app);
        assertEquals("127.0.0.2:4000 1 vpn.example", reread.gettunnel_ip() + ":" + reread.gettunnel_port() + " "
                + reread.getProtocol() + " " + reread.getHttp_host());
        assertEquals("3 Japan JP 2 Japan 3 2099-12-31", reread.getServer_id() + " " + reread.getCountry_name() + " "
                + reread.getCountry_code() + " " + reread.getCountry_server_number() + " " + reread.getName() + " "
                + reread.getExpired_date());
    }

    @Test
    public void parseFromMainTunnelStoresAllThreeOrNothing() {
        // A null answer gives 0. Non-JSON, or JSON missing path, gives 2 and stores nothing. Only
        // an answer with ip, port and path returns 1.
        assertEquals(0, preferences.parseFromMainTunnel(null));
        assertEquals(2, preferences.parseFromMainTunnel("<html>"));
        assertEquals(2, preferences.parseFromMainTunnel("{\"ip\":\"127.0.0.1\",\"port\":8080}"));
        assertFalse(stored().contains("ip"));
        assertEquals(1, preferences.parseFromMainTunnel("{\"ip\":\"127.0.0.1\",\"port\":8080,\"path\":\"/vpn/\"}"));
        SettingPreferences reread = new SettingPreferences(app);
        assertEquals("127.0.0.1:8080/vpn/", reread.getMain_tunnel_ip() + ":" + reread.getMain_tunnel_port() + reread.getMain_path());
    }

    @Test
    public void clearRemovesTheServerIdAndClearTheSignInFromStorageAndCache() {
        assertEquals(1, preferences.parseFromJson(SIGNED_IN));
        preferences.setUserName("demo");
        preferences.setPassword("demo123");
        // The lowercase clear drops only server_id, both from the file and from the cached getter,
        // which then reads "".
        assertTrue(preferences.clear());
        assertFalse(stored().contains("server_id"));
        assertEquals("", preferences.getServer_id());

        // Clear, with a capital C, removes each sign-in key listed below, while the country stays
        // in the file.
        assertTrue(preferences.Clear());
        for (String key : new String[]{"status", "user", "pass", "tunnel_ip", "tunnel_port", "http_host"}) {
            assertFalse(key, stored().contains(key));
        }
        // the cache reads as a restarted process does
        Function<SettingPreferences, String> signIn = p -> p.getStatus() + " " + p.getUserName() + p.getPassword() + " "
                + p.gettunnel_ip() + ":" + p.gettunnel_port() + " " + p.getHttp_host();
        // A fresh instance built from the file must agree with the cached one, so the cache has to
        // fall back to the same defaults.
        assertEquals(signIn.apply(new SettingPreferences(app)), signIn.apply(preferences));
        assertEquals("Japan", stored().getString("country", ""));
    }

    @Test
    public void checkedOnlineIsFalseWithAToastWithoutANetwork() {
        // Robolectric starts with an active network, so this first check passes.
        assertTrue(preferences.CheckedOnline());
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, CheckedOnline returns false and shows the toast checked below.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(preferences.CheckedOnline());
        assertEquals(" No Internet connection! Please Check Connection", ShadowToast.getTextOfLatestToast());
    }
}
