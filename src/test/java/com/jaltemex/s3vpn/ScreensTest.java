/*
 * Tests the app's other screens under Robolectric, each after Run.freshProcess, with the settings
 * singleton fetched again afterwards. It checks the splash hand-over to MainActivity and what each
 * drawer and options menu item starts. It also covers the Setting checkbox and its saved value,
 * LogActivity's filtered and ordered rows, the ConnectionDetails timer and the ProxyApps list with
 * its saved switches. next reads what an activity started, and install registers packages with the
 * package manager shadow, so ProxyApps lists them.
 */
package com.jaltemex.s3vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.jaltemex.s3vpn.installedApp.ProxyApps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SettingPreferences preferences;

    @Before
    public void freshProcess() {
        Run.freshProcess();
        // Fetched after the reset, so values a test saves here are the ones the screens read.
        preferences = SettingPreferences.getInstance(app);
    }

    /**
     * An intent aimed at a class gives that class name; an intent without one, such as a link to
     * view, gives its data, for example the privacy page address.
     */
    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
    }

    /**
     * setup runs the activity through creation and resume, so its views and listeners are in place
     * before a test clicks.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    @Test
    public void flashOpensMainAfterOneSecondAndFinishes() {
        FlashActivity flash = open(FlashActivity.class);
        // Nothing is started until the main looper is run 1000 ms ahead.
        assertNull(shadowOf(flash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(MainActivity.class.getName(), next(flash));
        assertTrue(flash.isFinishing());
    }

    @Test
    public void mainHasItsActionBarAndEachDrawerItemStartsItsScreen() {
        MainActivity main = open(MainActivity.class);
        assertTrue(main.getSupportActionBar().isShowing());
        assertTrue((main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("Connect", ((TextView) main.findViewById(R.id.btnConnect)).getText().toString());
        // Clearing the intents started at creation lets each next call below see the intent of one
        // drawer item.
        shadowOf(main).clearNextStartedActivities();

        Menu drawer = ((NavigationView) main.findViewById(R.id.nav)).getMenu();
        drawer.performIdentifierAction(R.id.about, 0);
        assertEquals(AboutApps.class.getName(), next(main));
        drawer.performIdentifierAction(R.id.appsProtection, 0);
        assertEquals(ProxyApps.class.getName(), next(main));
        drawer.performIdentifierAction(R.id.setting, 0);
        assertEquals(Setting.class.getName(), next(main));
        drawer.performIdentifierAction(R.id.terms, 0);
        assertEquals("http://vpn-portal.example/admin/privacy.html", next(main));
        drawer.performIdentifierAction(R.id.premium, 0);
        // The premium item shows only a toast and starts nothing.
        assertEquals("App Premium ", ShadowToast.getTextOfLatestToast());
        drawer.performIdentifierAction(R.id.support, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        drawer.performIdentifierAction(R.id.rate, 0);
        // With no check on activities, the market link is started as it is.
        assertEquals("market://details?id=com.jaltemex.easyvpntwo", next(main));

        // with no market app the rating opens in the browser
        shadowOf(app).checkActivities(true);
        String web = "http://play.google.com/store/apps/details?id=com.jaltemex.easyvpntwo";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        drawer.performIdentifierAction(R.id.rate, 0);
        assertEquals(web, next(main));
    }

    @Test
    public void settingRestoresAndSavesTheSleepCheckboxAndGoesHomeOrBack() {
        // Saved as false first, so the screen must read it back unchecked; the click turns it on
        // and writes true under "check" in "userDetails".
        preferences.setSleepCheck(false);
        Setting setting = open(Setting.class);
        CheckBox sleep = setting.findViewById(R.id.simple_detect);
        assertFalse(sleep.isChecked());
        sleep.performClick();
        assertTrue(app.getSharedPreferences("userDetails", Context.MODE_PRIVATE).getBoolean("check", false));

        setting.findViewById(R.id.btn_home).performClick();
        assertEquals(MainActivity.class.getName(), next(setting));
        assertTrue(setting.isFinishing());
        // The new screen shows the box checked, so the value was both saved and restored.
        Setting again = open(Setting.class);
        assertTrue(((CheckBox) again.findViewById(R.id.simple_detect)).isChecked());
        again.findViewById(R.id.btn_setting_back).performClick();
        assertTrue(again.isFinishing());
        // Back finishes the screen without starting another.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void logListsRowsNewestFirstAndDropsThoseOlderThanThreeDays() {
        MyDatabaseHelper helper = new MyDatabaseHelper(app);
        // Each row is a type (0 or 1), a text and an SQLite datetime modifier. For example "-5
        // days" moves that row's Timestamp five days back from now.
        String[][] rows = {{"0", "old", "-5 days"}, {"0", "connected to a", "-1 hour"}, {"1", "failed: refused", "-1 minute"}};
        for (String[] row : rows) {
            ContentValues values = new ContentValues();
            values.put("time", "t");
            values.put("type", Integer.parseInt(row[0]));
            values.put("text", row[1]);
            helper.getWritableDatabase().insert("history", null, values);
            // The row is inserted first and its Timestamp is then rewritten by matching on its
            // text, so each text must be unique.
            helper.getWritableDatabase().execSQL("UPDATE history SET Timestamp = datetime('now', ?) WHERE text = ?", new Object[]{row[2], row[1]});
        }
        // Clearing the singletons makes LogActivity get its helper afresh instead of one left from
        // an earlier test.
        Run.freshProcess();
        LogActivity log = open(LogActivity.class);
        // The five-day-old row is gone. The minute-old row comes before the hour-old one, and each
        // line reads as "time Type:text" followed by CRLF, with type 1 shown as Error and 0 as
        // Info.
        assertEquals("t Error:failed: refused\r\nt Info:connected to a\r\n",
                ((TextView) log.findViewById(R.id.main_tunnel)).getText().toString());
    }

    @Test
    public void optionsMenuOpensConnectionDetailsWithTheSavedServerAndTheLog() {
        // Saved before MainActivity opens, so ConnectionDetails, opened later, reads this country,
        // code and tunnel address.
        preferences.setCountry_name("Japan");
        preferences.setCountry_code("JP");
        preferences.settunnel_ip("127.0.0.1");
        MainActivity main = open(MainActivity.class);
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).clickMenuItem(R.id.log);
        assertEquals(LogActivity.class.getName(), next(main));
        shadowOf(main).clickMenuItem(R.id.connection);
        assertEquals(ConnectionDetails.class.getName(), next(main));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connectivity shadow reports a connected VPN network before ConnectionDetails is
        // built.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_VPN, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        ActivityController<ConnectionDetails> screen = Robolectric.buildActivity(ConnectionDetails.class).setup();
        ConnectionDetails details = screen.get();
        assertEquals("Japan", ((TextView) details.findViewById(R.id.txt_server)).getText().toString());
        assertEquals("127.0.0.1", ((TextView) details.findViewById(R.id.txt_ip)).getText().toString());
        assertTrue(((ImageView) details.findViewById(R.id.flagView)).getDrawable() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After two seconds of looper time the duration reads two seconds as hours, minutes and
        // seconds.
        assertEquals("00:00:02", ((TextView) details.findViewById(R.id.txt_duration)).getText().toString());
        details.findViewById(R.id.btn_back).performClick();
        assertTrue(details.isFinishing());
        screen.pause().stop().destroy(); // the timer stops with the screen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two more seconds after destroy leave the text unchanged, so the timer no longer updates
        // it.
        assertEquals("00:00:02", ((TextView) details.findViewById(R.id.txt_duration)).getText().toString());
    }

    /**
     * The package name and label are set on both PackageInfo and its ApplicationInfo; the label
     * can be styled text.
     */
    static void install(Application app, String packageName, CharSequence label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Only the rows the RecyclerView has laid out are children, so an app scrolled out of view is
     * not in this list.
     */
    private static List<View> rows(ProxyApps screen) {
        RecyclerView list = screen.findViewById(R.id.detail_install_apps);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /**
     * Finds a laid-out row by its package name text and returns its switch; it throws an
     * AssertionError naming the package if no such row is on screen.
     */
    private static CompoundButton switchOf(ProxyApps screen, String packageName) {
        for (View row : rows(screen)) {
            if (((TextView) row.findViewById(R.id.Apk_Package_Name)).getText().toString().equals(packageName)) {
                return row.findViewById(R.id.myswitch);
            }
        }
        throw new AssertionError(packageName);
    }

    @Test
    public void proxyAppsListsInstalledAppsByLabelAndSavesEachSwitchedOff() {
        install(app, "org.zeta.mail", "Zeta Mail");
        install(app, "com.alpha.maps", "alpha Maps");
        install(app, "net.mid.chat", "Mid Chat");
        SpannableString styled = new SpannableString("Bold News"); // a label of styled text
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, 0);
        install(app, "net.bold.news", styled);
        ProxyApps screen = open(ProxyApps.class);
        List<String> labels = new ArrayList<>();
        for (View row : rows(screen)) {
            labels.add(((TextView) row.findViewById(R.id.Apk_Name)).getText().toString());
        }
        // Rows are ordered by label without regard to case, so "alpha Maps" comes before "Bold
        // News", and the app itself appears as S3VPN.
        assertEquals("[alpha Maps, Bold News, Mid Chat, S3VPN, Zeta Mail]", labels.toString());
        switchOf(screen, "org.zeta.mail").performClick();
        // Switching an app off saves its package name at once, before the save button is pressed.
        assertEquals("org.zeta.mail", preferences.getPackages());
        screen.findViewById(R.id.btn_save).performClick();
        assertTrue(screen.isFinishing());

        // opened again, the saved app stays off and stays saved when another is switched off
        ProxyApps again = open(ProxyApps.class);
        assertFalse(switchOf(again, "org.zeta.mail").isChecked());
        switchOf(again, "com.alpha.maps").performClick();
        // Both switched-off apps are kept, joined by a comma, with com.alpha.maps first.
        assertEquals("com.alpha.maps,org.zeta.mail", preferences.getPackages());
    }

    /** Scrolls as a finger does, half a screen at a time, to the end (1) or the top (-1). */
    private static void scroll(ProxyApps screen, int direction) {
        RecyclerView list = screen.findViewById(R.id.detail_install_apps);
        while (list.canScrollVertically(direction)) {
            // Each step scrolls half the list's height, so rows leave and enter the view, and
            // their views are reused for other apps.
            list.scrollBy(0, direction * list.getHeight() / 2);
        }
    }

    @Test
    public void proxyAppsKeepsASwitchOffWhenItsRowIsReusedForAnotherApp() {
        // 40 apps plus the app itself make 41 rows to show, more than fit on the screen.
        for (int i = 0; i < 40; i++) {
            install(app, String.format("org.app%02d", i), String.format("App %02d", i));
        }
        ProxyApps screen = open(ProxyApps.class);
        assertTrue(rows(screen).size() < 41); // the screen shows fewer rows than the 41 apps
        switchOf(screen, "org.app00").performClick();
        scroll(screen, 1);
        // org.app39 is only laid out after the list has been scrolled to its end.
        switchOf(screen, "org.app39").performClick();
        assertEquals("org.app00,org.app39", preferences.getPackages());
        scroll(screen, -1);
        // Back at the top, org.app00 still shows its switch off, even though its row view may have
        // served another app while scrolled.
        assertFalse(switchOf(screen, "org.app00").isChecked());

        // opened again, a switch turned back on is saved, and the saved app not yet shown stays saved
        ProxyApps again = open(ProxyApps.class);
        switchOf(again, "org.app00").performClick();
        // Turning org.app00 back on removes it, and org.app39 stays saved though its row has not
        // been shown in this screen.
        assertEquals("org.app39", preferences.getPackages());
    }
}
