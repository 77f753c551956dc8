/*
 * Tests MainActivity against a VpnServer and an AccountService built on that server's host and
 * port. Each test starts from Run.freshProcess, so settings, the database helper and any
 * established VPN from an earlier test do not leak in. The tests drive the screen through Run.main
 * and Run.connect. Sign-in and server answers arrive off the main thread, so each check waits in
 * Run.await, which keeps idling the main looper until the condition holds. The tests cover the
 * start-up server list and its latency, picking a server and reaching the VPN request, refusals,
 * stopping a sign-in in flight, and starting with no network.
 */
package com.jaltemex.s3vpn;

import static com.jaltemex.s3vpn.Run.await;
import static com.jaltemex.s3vpn.Run.connect;
import static com.jaltemex.s3vpn.Run.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import stubs.account.AccountService;
import stubs.phone.Phone;
import stubs.vpn.VpnServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private VpnServer vpn;
    private AccountService account;

    @Before
    public void start() throws Exception {
        // The singletons are cleared before the servers and the Phone are made, so the screen's
        // first read of settings builds them anew.
        Run.freshProcess();
        vpn = new VpnServer(null);
        // The account service is given the VPN server's address; the first test checks that the
        // sign-in saves exactly that host and port as the tunnel.
        account = new AccountService(vpn.host(), vpn.port(), "");
        new Phone("5f3a9c0e7b21d468");
    }

    @After
    public void stop() throws Exception {
        account.close();
        vpn.close();
    }

    /**
     * Each call clicks the server button again and returns the list of the newest dialog, so the
     * rows show the current state, such as latencies measured since the last opening.
     */
    private static ListView openServers(MainActivity main) {
        main.findViewById(R.id.dl).performClick();
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.mylistview);
    }

    @Test
    public void startUpFetchesTheServersWhoseLatencyAndPickReachTheSignIn() {
        // These values are saved before the screen opens, so the assertion below shows that
        // MainActivity fills the sign-in fields from them.
        SettingPreferences saved = SettingPreferences.getInstance(app);
        saved.setUserName("demo");
        saved.setPassword("demo123");
        saved.setPin("");
        MainActivity main = Run.main();
        assertEquals("demo demo123", text(main, R.id.editUserId) + " " + text(main, R.id.editPassword));
        assertEquals("/vpn/", saved.getMain_path());
        // A non-null responseValue means the server list request has been answered; only after
        // that does the list have its rows.
        await(() -> main.responseValue != null, 8000);

        ListView servers = openServers(main);
        assertEquals(3, servers.getAdapter().getCount());
        View row = servers.getAdapter().getView(0, null, servers);
        // Row 0 reads its name, load and latency; "~~" is what the row shows while no latency has
        // been measured yet.
        assertEquals("United States 35.5% ~~", ((TextView) row.findViewById(R.id.txt_server_name)).getText() + " "
                + ((TextView) row.findViewById(R.id.txt_connection)).getText() + " " + ((TextView) row.findViewById(R.id.txt_latency)).getText());
        assertNotNull(((ImageView) row.findViewById(R.id.flagView)).getDrawable());
        // Picking position 2 selects the third server, and the main screen shows its name padded
        // with spaces and its server number.
        servers.performItemClick(servers.getAdapter().getView(2, null, servers), 2, 2);
        assertEquals("Japan    (Server 2) ", text(main, R.id.list_country));
        assertEquals(View.VISIBLE, main.findViewById(R.id.image_con).getVisibility());

        // the first opening measured each server with ping; the second shows whole milliseconds
        await(() -> main.myList.get(2).getLatency() != null, 15000);
        ListView again = openServers(main);
        String latency = ((TextView) again.getAdapter().getView(2, null, again).findViewById(R.id.txt_latency)).getText().toString();
        // A measured latency is shown as whole milliseconds followed by ".0", for example "23.0".
        assertTrue(latency, latency.matches("\\d+\\.0"));

        main.findViewById(R.id.btnConnect).performClick();
        await(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 5000);
        // Pressing Connect after a successful sign-in starts an activity for result with request
        // code 0.
        assertEquals(0, shadowOf(main).getNextStartedActivityForResult().requestCode);
        // The pick of position 2 is saved as country Japan, server number 2 and server id 3.
        assertEquals("Japan 2 3", saved.getCountry_name() + " " + saved.getCountry_server_number() + " " + saved.getServer_id());
        assertEquals(vpn.host() + ":" + vpn.port() + " 0", saved.gettunnel_ip() + ":" + saved.gettunnel_port() + " " + saved.getProtocol());
    }

    @Test
    public void latencyStaysUnmeasuredWhenPingPrintsNoAverage() {
        Country unaddressed = new Country("9", "Nowhere", "XX", "0", 0, "", 0.0); // ping stops at once
        unaddressed.setLatency();
        assertNull(unaddressed.getLatency());
        assertNull(new MyAdapter(app, R.layout.list_item, new ArrayList<>()).getLatency(""));
    }

    @Test
    public void refusalsShowTheirTextAndResetTheButton() {
        MainActivity main = Run.main();
        // With an empty password, a toast appears and the button stays on Connect.
        connect(main, "demo", "", "");
        assertEquals("username password fill up  ", ShadowToast.getTextOfLatestToast());
        assertEquals("Connect", text(main, R.id.btnConnect));

        // Each row holds the user, password, pin and the status text the screen must show, spaces
        // included.
        String[][] refusals = {{"demo", "wrong", "", " Username|Password|DeviceID not valid "},
                {"lapsed", "lapsed123", "", " Username password or pin is  expired   "}};
        for (String[] refusal : refusals) {
            connect(main, refusal[0], refusal[1], refusal[2]);
            await(() -> text(main, R.id.txt_connect_status).equals(refusal[3]), 5000);
            assertEquals("Connect", text(main, R.id.btnConnect));
        }

        // a pin alone signs in and binds the account to this phone; another phone is refused
        connect(main, "", "", "482913");
        // The pin alone gets past sign-in to the preparing step; the button then returns to
        // Connect.
        await(() -> text(main, R.id.txt_connect_status).startsWith("Preparing"), 5000);
        await(() -> text(main, R.id.btnConnect).equals("Connect"), 5000);
        // A Phone made with a different id makes the same pin fail with the device mismatch text.
        new Phone("0a1b2c3d4e5f6789");
        connect(main, "", "", "482913");
        await(() -> text(main, R.id.txt_connect_status).equals(" Device id not match   "), 5000);
        assertEquals("Connect", text(main, R.id.btnConnect));
    }

    @Test
    public void stopConnectingResetsTheButtonStopsTheServiceAndLetsConnectSignInAgain() throws Exception {
        MainActivity main = Run.main();
        account.signInDelayMillis = 1500; // the sign-in is answered after the stop
        connect(main, "demo", "demo123", "");
        assertEquals("STOP CONNECTING", text(main, R.id.btnConnect));
        main.findViewById(R.id.btnConnect).performClick();
        // Pressing the button while connecting starts the service with the disconnect action.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(EasyVpnService.ACTION_DISCONNECT, stop.getAction());
        await(() -> text(main, R.id.btnConnect).equals("Connect"), 3000);
        // Waiting past the 1500 ms delay lets the late answer arrive; idling runs its callback,
        // which shows the failure text and starts nothing.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connection failed choose another server ", text(main, R.id.txt_connect_status));
        assertNull(shadowOf(main).peekNextStartedActivityForResult()); // the stopped sign-in asks for no VPN

        // the next press signs in again and reaches the VPN request
        account.signInDelayMillis = 0;
        // Clearing the started activities means the await below can only see the request from this
        // new press.
        shadowOf(main).clearNextStartedActivities();
        connect(main, "demo", "demo123", "");
        // The status changes as soon as the button is pressed, before the sign-in is answered.
        assertEquals(" Doing vpn authentication ", text(main, R.id.txt_connect_status));
        await(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 5000);
    }

    @Test
    public void withoutANetworkAToastAndADialogSaySo() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, opening the screen must show both the toast and the dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(" No Internet connection! Please Check Connection", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("You need a network connection"));
        assertNotNull(dialog.getWindow().getAttributes().token); // a phone refuses a dialog window with no token
    }
}
