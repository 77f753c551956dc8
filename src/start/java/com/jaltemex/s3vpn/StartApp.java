package com.jaltemex.s3vpn;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import stubs.account.AccountService;
import stubs.phone.Phone;
import stubs.vpn.VpnServer;

/**
 * The README's start command (./start) runs this: the app started as a phone starts it, under
 * Robolectric, its host here, with the account service and VPN server stand-ins on loopback. It
 * launches FlashActivity, lets it hand over to MainActivity, waits for the start-up requests,
 * prints what the main screen shows and ends.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (VpnServer vpn = new VpnServer(null); AccountService account = new AccountService(vpn.host(), vpn.port(), "")) {
            new Phone("9774d56d682e549c");
            FlashActivity flash = Robolectric.buildActivity(FlashActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent next = shadowOf(flash).getNextStartedActivity();
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            Run.await(() -> main.responseValue != null, 15000);
            main.findViewById(R.id.dl).performClick();
            ListView servers = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.mylistview);
            System.out.println("\n== main screen ==\nstatus: " + text(main, R.id.txt_connect_status)
                    + "\nserver: " + text(main, R.id.list_country)
                    + "\nservers fetched: " + servers.getAdapter().getCount()
                    + "\nbutton: " + text(main, R.id.btnConnect) + "\n");
        }
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString().trim();
    }
}
